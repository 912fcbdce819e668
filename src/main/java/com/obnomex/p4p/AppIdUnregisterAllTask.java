package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;

/**
 * Background AsyncTask to reset an APP ID (unregisters all devices from it) and request a new one
 */
public class AppIdUnregisterAllTask extends P4PAsyncTask<Void, Void, Platform.AppIdGetResult>
{
    public interface AppIdUnregisterAllTaskListener
    {
        public void appIdUnregisterAllCompleted(boolean success);
    }

    private String mAppIdToReset;
    private AppIdUnregisterAllTaskListener mListener;

    public AppIdUnregisterAllTask(String appId, AppIdUnregisterAllTaskListener listener) {
        mListener = listener;
        mAppIdToReset = appId;
    }

    @Override
    protected Platform.AppIdGetResult doInBackground(Void... params)
    {
        MainJSON main = App.get().getState().getMainJSON();
        String udid = Settings.get().getUDID();
        String address = main.getResetAppIdUrl();
        // Adds to an existing query with "&", else starts one with "?". For example "reset?v=2"
        // becomes "reset?v=2&udid=<udid>&appid=<id>". The values are appended as they are, without
        // URL encoding.
        address += (address.contains("?") ? "&" : "?") + "udid=" + udid + "&appid=" + mAppIdToReset;

        Platform.PlatformResult<Platform.AppIdResetResult> res = Platform.appIdReset(address, mAppIdToReset, udid);

        // Only a reached service with a true status counts as a reset. Any other outcome keeps the
        // stored App ID and returns null.
        if (res.comStatus && res.result != null && res.result.status)
        {
            // all devices are unregistered from the App ID

            // unset the old app id from state
            Settings.get().setAppId(null);

            // now get a new one
            return App.get().appIdGet(false);
        } else {
            // fail on service level
            return null;
        }
    }

    @Override
    protected void onPostExecute(Platform.AppIdGetResult result)
    {
        // Null covers both a failed reset and a null result from appIdGet.
        if (result == null) {
            mListener.appIdUnregisterAllCompleted(false);
        } else {
            // Success needs a complete new ID. For an incomplete one the listener hears false
            // first, then the user is asked for the old ID.
            if (result.isComplete) {
                App.get().fireOnAppIdChanged(mAppIdToReset, result.appId);
                mListener.appIdUnregisterAllCompleted(true);
            } else {
                // the new app id is not complete yet, ask for the old id or unregister again
                mListener.appIdUnregisterAllCompleted(false);
                App.get().appIdGetOldIdFromUserOrUnregister(result.appId);
            }
        }
    }
}
