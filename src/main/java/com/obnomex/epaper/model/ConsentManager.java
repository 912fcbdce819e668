package com.obnomex.epaper.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obnomex.p4p.App;

/**
 * Tells whether a consent management platform (CMP) governs tracking and ads. A CMP following the
 * IAB TCF v2 stores its state in the default shared preferences; when it says that the GDPR
 * applies, GA, IVW and the ad tags only track after the user agreed (their *CmpEnabled prefs).
 */
public class ConsentManager {

    public static final String IABTCF_GDPR_APPLIES = "IABTCF_gdprApplies";

    private static ConsentManager mInstance;

    /**
     * Lazily created once; synchronized so concurrent first calls share one instance.
     */
    public static synchronized ConsentManager get() {
        if (mInstance == null) {
            mInstance = new ConsentManager();
        }
        return mInstance;
    }

    private ConsentManager() {
    }

    public boolean isConsentEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.get());
        // A missing key and any value other than 1 count as the GDPR not applying.
        return prefs.getInt(IABTCF_GDPR_APPLIES, 0) == 1;
    }
}
