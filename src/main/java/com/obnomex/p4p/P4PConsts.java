package com.obnomex.p4p;

import android.content.Context;

import com.obnomex.p4plib.R;

/**
 * Constants of the P4P platform: product id prefixes, the payment validation words of the payment server
 * and the P4P life tracking config URLs (below the P4P base URL of the app).
 */
public class P4PConsts {

    public static P4PConsts get = null;

    /**
     * Creates the constants for the app, needs App.get().
     */
    public static void create() {
        create(App.get());
    }

    public static void create(Context context) {
        get = new P4PConsts(context.getString(R.string.p4p_base_url));
    }

    public final String FREE_ISSUE_PRODUCT_PREFFIX = "freeIssue.";

    // key and values of the payment validation in the paymentsBuy reply
    public final String VERIFY_WORD = "verify";
    public final String VERIFY_OK = "ok";
    public final String VERIFY_DISABLED = "disabled";

    // the tracking config is <url><applicationId>.config.json
    public final String PROD_P4PLIFE_TRACKING_MAIN_URL;
    public final String STA_P4PLIFE_TRACKING_MAIN_URL;

    private P4PConsts(String baseUrl) {
        PROD_P4PLIFE_TRACKING_MAIN_URL = baseUrl + "/api/p4plife/tracking/";
        STA_P4PLIFE_TRACKING_MAIN_URL = baseUrl + "/api/p4plife/sta/tracking/";
    }
}
