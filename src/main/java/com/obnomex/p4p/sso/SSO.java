package com.obnomex.p4p.sso;

import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.P4PAppSettings;

/**
 * P4P single sign on: the login and logout pages of the SSO server (main JSON settings, group "sso",
 * keys loginUrl and logoutUrl) and the P4P SSO id of the device (Settings).
 * The constructor throws if the main JSON has no SSO.
 */
public class SSO {

    public static final String SETTINGS_GROUP = "sso";
    public static final String SETTING_LOGIN_URL = "loginUrl";
    public static final String SETTING_LOGOUT_URL = "logoutUrl";

    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_UDID = "udid";
    // the login page ends on a page with the P4P SSO id in this query parameter
    public static final String PARAM_SSO_ID = "p4pssoId";

    private final String mLoginUrl;
    private final String mLogoutUrl;

    public SSO(AppState state) {
        // Throws if there are no app settings or no loginUrl; logoutUrl is optional.
        P4PAppSettings settings = state.getMainJSON().getAppSettings();
        if (settings == null)
            throw new IllegalStateException("no app settings");
        mLoginUrl = settings.findSetting(SETTINGS_GROUP, SETTING_LOGIN_URL, null);
        mLogoutUrl = settings.findSetting(SETTINGS_GROUP, SETTING_LOGOUT_URL, null);
        if (mLoginUrl == null)
            throw new IllegalStateException("no SSO");
    }

    public boolean isLoggedIn() {
        return Settings.get() != null && Settings.get().getP4PSsoId() != null;
    }

    /**
     * @return the login page for this device
     */
    public String getLoginUrl() {
        return withDeviceParams(mLoginUrl);
    }

    /**
     * The P4P SSO id of the App ID: from the login page or from the App ID server.
     *
     * @param ssoId     null or empty: not logged in
     * @param fromLogin true if the user just logged in: the rights of the account are loaded
     */
    public void ssoIdReceived(String ssoId, boolean fromLogin) {
        // The event is posted only when the logged-in state flips; a new id while already logged
        // in posts nothing.
        boolean wasLoggedIn = isLoggedIn();
        Settings.get().setP4PSsoId(ssoId);
        if (wasLoggedIn != isLoggedIn())
            EV.post("evSsoStateChanged", isLoggedIn());
        // The app is initialised again only after a login that gave an id.
        if (fromLogin && isLoggedIn())
            App.get().initApp(true);
    }

    /**
     * Forgets the SSO id and logs the App ID out at the SSO server.
     */
    public void logout() {
        // The logout request is sent asynchronously. The local id is cleared whatever its result.
        if (mLogoutUrl != null)
            App.get().p4pHttp().GET(withDeviceParams(mLogoutUrl)).build().execAsync();
        boolean wasLoggedIn = isLoggedIn();
        Settings.get().setP4PSsoId(null);
        if (wasLoggedIn)
            EV.post("evSsoStateChanged", false);
    }

    private static String withDeviceParams(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // appId is added only when known; udid is always added.
        String appId = Settings.get().getAppId();
        if (appId != null)
            builder.appendQueryParameter(PARAM_APP_ID, appId);
        builder.appendQueryParameter(PARAM_UDID, Settings.get().getUDID());
        return builder.build().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SSO other = (SSO) o;
        // mLoginUrl is never null after the constructor, so it is compared directly.
        return mLoginUrl.equals(other.mLoginUrl)
                && (mLogoutUrl == null ? other.mLogoutUrl == null : mLogoutUrl.equals(other.mLogoutUrl));
    }

    @Override
    public int hashCode() {
        return 31 * mLoginUrl.hashCode() + (mLogoutUrl != null ? mLogoutUrl.hashCode() : 0);
    }
}
