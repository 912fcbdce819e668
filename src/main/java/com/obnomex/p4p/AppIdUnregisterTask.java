package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;

/**
 * Background AsyncTask to unregister the device from an old APP ID and request a new one
 */
public class AppIdUnregisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdGetResult>
{
    public interface AppIdUnregisterTaskListener
    {
        public void appIdUnregisterCompleted(boolean success);
    }

    private String mAppIdToUnregister;
    private AppIdUnregisterTaskListener mListener;

    public AppIdUnregisterTask(String appId, AppIdUnregisterTaskListener listener) {
        mListener = listener;
        mAppIdToUnregister = appId;
    }

    @Override
    protected Platform.AppIdGetResult doInBackground(Void... params)
    {
        MainJSON main = App.get().getState().getMainJSON();
        Platform.PlatformResult res = Platform.appIdUnregisterDevice(main.getUnregisterDeviceUrl(),
                mAppIdToUnregister,
                Settings.get().getUDID()
        );

        // comStatus is checked first so the cast only runs when the call actually returned a
        // response; the result is expected to be an AppIdUnregisterDeviceResult.
        if (res.comStatus && ((Platform.AppIdUnregisterDeviceResult) res.result).status)
        {
            // success that we unregistered from the old App ID

            // unset the old app id from state
            Settings.get().setAppId(null);

            // now get a new one
            Platform.AppIdGetResult appIdGetResult = App.get().appIdGet(false);
            return appIdGetResult;
        } else {
            // fail on service level
            return null;
        }
    }

    @Override
    protected void onPostExecute(Platform.AppIdGetResult result)
    {
        // A null result means the unregister step failed, so nothing is retried here.
        if (result == null) {
            mListener.appIdUnregisterCompleted(false);
        } else {
            if (result.isComplete) {
                mListener.appIdUnregisterCompleted(true);
            } else {
                // the new app id is not complete yet, ask for the old id or unregister again
                mListener.appIdUnregisterCompleted(false);
                // The listener already has false; the follow-up runs with the appId of the
                // incomplete new result.
                App.get().appIdGetOldIdFromUserOrUnregister(result.appId);
            }
        }
    }
}
