package com.obnomex.p4p;

import android.content.Context;

import com.obnomex.util.CryptedStorage;
import com.obnomex.util.NetworkMonitor;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * The settings of the app for the current user (PayLib user id): UDID, App ID and P4P SSO id, kept
 * encrypted (key C.SS_SETTINGS_SK of the user). Slots 8 and 14 are used by HelloMessage.
 */
public class Settings extends CryptedStorage {

    public static final String DEFAULT_COUNTRY_CODE = "DE";

    private static final int SET_UDID = 1;
    private static final int SET_APP_ID = 2;
    private static final int SET_P4P_SSO_ID = 3;
    private static final int SET_OLD_UDID = 4;

    private static Settings smSingleton = null;

    private final String mUserId;

    public final String UDID;

    public static Settings get() {
        return smSingleton;
    }

    /**
     * Makes the settings of the user the current ones.
     *
     * @return true if the settings were (re)initialized, false if they are the user's already
     */
    public static synchronized boolean initForUser(Context ctx, String userId) {
        if (smSingleton != null && smSingleton.mUserId.equals(userId))
            return false;

        smSingleton = new Settings(ctx.getApplicationContext(), userId);
        C.get.clearUDID_Dependent();
        return true;
    }

    /**
     * Loads the settings of the user, a new UDID on the first start.
     */
    protected Settings(Context ctx, String userId) {
        super(ctx, calculateMD5("settings." + userId), C.get.SS_SETTINGS_SK(userId));
        mUserId = userId;

        load();
        String udid = getString(SET_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().toUpperCase(Locale.US);
            setString(SET_UDID, udid);
            save();
        }
        UDID = udid;
    }

    public String getUDID() {
        return UDID;
    }

    /**
     * @return the UDID the device had before the storage change of 2016-09-14, null if none
     */
    public String getOldUDID() {
        return getString(SET_OLD_UDID, null);
    }

    public String getAppId() {
        return getString(SET_APP_ID, null);
    }

    public void setAppId(String appId) {
        if (appId == null || appId.length() == 0)
            unsetString(SET_APP_ID);
        else
            setString(SET_APP_ID, appId);
        save();
    }

    public String getP4PSsoId() {
        return getString(SET_P4P_SSO_ID, null);
    }

    public void setP4PSsoId(String ssoId) {
        if (ssoId != null && ssoId.length() == 0)
            ssoId = null;
        String oldSsoId = getP4PSsoId();
        if (ssoId == null)
            unsetString(SET_P4P_SSO_ID);
        else
            setString(SET_P4P_SSO_ID, ssoId);
        save();

        if (ssoId == null ? oldSsoId != null : !ssoId.equals(oldSsoId))
            App.get().fireOnSsoIdChanged(ssoId);
    }

    /**
     * @return the country of the device, upper case (DE, AT, CH ..)
     */
    public String getCountryCode() {
        String country = Locale.getDefault().getCountry();
        if (country == null || country.length() == 0)
            return DEFAULT_COUNTRY_CODE;
        return country.toUpperCase(Locale.US);
    }

    public String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return language and country, like de_DE
     */
    public String getLocaleForCountryCode() {
        return getCurrentLanguage() + "_" + getCountryCode();
    }

    public Date getTime() {
        return App.get().getTime();
    }

    ///////////////////////////////

    public static boolean hasNetwork() {
        NetworkMonitor monitor = NetworkMonitor.get();
        return monitor != null && monitor.isNetworkActive();
    }

    /**
     * @return the version name of the installed app
     */
    public static String getAppVersion(Context ctx) {
        return C.get.getAppVersionInManifest(ctx);
    }

    /**
     * @return the Android id of the device
     */
    public static String getDeviceIdentifier() {
        String id = android.provider.Settings.Secure.getString(App.get().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return id == null || id.length() == 0 ? "unknown" : id;
    }

    /**
     * @return a file name that differs per device, so a store restored on another device is not used
     */
    public static String genDeviceSpecificFileName(String prefix, String name) {
        return calculateMD5(prefix + "." + name + "." + getDeviceIdentifier()) + "." + name;
    }

    /**
     * @return the MD5 of the text as lower case hex
     */
    public static String calculateMD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
