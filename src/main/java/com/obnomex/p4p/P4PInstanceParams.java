package com.obnomex.p4p;

import android.net.Uri;

import java.util.Map;

/**
 * Parameters of this app instance sent to the P4P servers: the UDID, the user agent and the standard
 * parameters of every P4P request.
 */
public class P4PInstanceParams {

    public static final String PARAM_UDID = "udid";
    public static final String PARAM_APP_VERSION = "appVersion";
    public static final String PARAM_OS = "os";

    /**
     * @return the UDID, null before the settings are initialized
     */
    public String getUDID() {
        Settings settings = Settings.get();
        return settings == null ? null : settings.getUDID();
    }

    public String getUserAgent() {
        String udid = getUDID();
        return C.get.APP_NAME + ' ' + C.get.APP_VERSION + " (" + C.get.getShortHardwareString() + ") - "
                + (udid != null ? udid : "unknown udid");
    }

    /**
     * Adds the standard parameters the uri has not got yet.
     */
    public Uri setupP4PHttpStdParams(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        String udid = getUDID();
        if (udid != null && uri.getQueryParameter(PARAM_UDID) == null)
            builder.appendQueryParameter(PARAM_UDID, udid);
        if (uri.getQueryParameter(PARAM_APP_VERSION) == null)
            builder.appendQueryParameter(PARAM_APP_VERSION, C.get.APP_VERSION);
        if (uri.getQueryParameter(PARAM_OS) == null)
            builder.appendQueryParameter(PARAM_OS, C.get.getOsName());
        return builder.build();
    }

    /**
     * Adds the standard parameters the map has not got yet.
     *
     * @return the given map
     */
    public Map<String, String> setupP4PHttpStdParams(Map<String, String> params) {
        String udid = getUDID();
        if (udid != null && !params.containsKey(PARAM_UDID))
            params.put(PARAM_UDID, udid);
        if (!params.containsKey(PARAM_APP_VERSION))
            params.put(PARAM_APP_VERSION, C.get.APP_VERSION);
        if (!params.containsKey(PARAM_OS))
            params.put(PARAM_OS, C.get.getOsName());
        return params;
    }
}
