package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;

/**
 * Background AsyncTask to register the device to an existing APP ID (entered by the user)
 * and restore the purchases of that APP ID
 */
public class AppIdRegisterTask extends P4PAsyncTask<Void, Void, Platform.AppIdRegisterDeviceResult>
{
    public interface AppIdRegisterTaskListener
    {
        public void appIdRegisterCompleted(Platform.AppIdRegisterDeviceResult result);
    }

    private String mAppIdToRegister;
    /**
     * Taken just before the App ID is replaced, so onPostExecute can report the ID the device
     * left.
     */
    private String mOldAppId;
    private AppIdRegisterTaskListener mListener;

    public AppIdRegisterTask(String appId, AppIdRegisterTaskListener listener) {
        mListener = listener;
        mAppIdToRegister = appId;
    }

    @Override
    protected Platform.AppIdRegisterDeviceResult doInBackground(Void... params)
    {
        AppState state = App.get().getState();
        MainJSON main = state.getMainJSON();
        Platform.PlatformResult<Platform.AppIdRegisterDeviceResult> res = Platform.appIdRegisterDevice(main.getRegisterDeviceUrl(),
                mAppIdToRegister,
                Settings.get().getUDID()
        );

        // Null means the service was not reached. The stored App ID stays as it is, no change
        // event fires and the listener gets null.
        if (!res.comStatus || res.result == null) {
            // no connection
            return null;
        }

        // A false status leaves the App ID and purchases untouched, but the result still goes to
        // the listener.
        if (res.result.status) {
            // the device belongs to the new App ID now
            mOldAppId = Settings.get().getAppId();
            Settings.get().setAppId(mAppIdToRegister);

            // take over the purchases of the App ID
            App.get().restoreAbosFromList(res.result.appIdPayments, state, App.get().abo(), App.get().archive(), false, true);
            App.get().abo().checkPrintAbos(state);
        }
        return res.result;
    }

    @Override
    protected void onPostExecute(Platform.AppIdRegisterDeviceResult result)
    {
        if (result != null && result.status) {
            App.get().fireOnAppIdChanged(mOldAppId, mAppIdToRegister);
        }
        // Called on every outcome, including a null result.
        mListener.appIdRegisterCompleted(result);
    }
}
