/*
 * Maps content sections ("ressorts") to ad tags and keeps the user's ad-tracking choice. The
 * mapping is a JSON object from tag to an array of section names; it is read from the main JSON's
 * "adsMapping" parameter, or else from a text asset, and is reloaded when the evAppInitDone event
 * arrives. getAdTagForRessort searches the loaded map, and trackingEnabled and setTrackingEnabled
 * read and write one preference, used only when ConsentManager reports consent as enabled.
 */
package com.obnomex.epaper.model;

import android.content.SharedPreferences;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.util.UpdateableTextAssets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTagManager implements EvReceiver {

    public static final boolean DBG = false;
    public static final String DBG_TAG = "AdTagManager";

    public static final String HOMEPAGE_RESSORT = "HOME";
    public static final String DEFAULT_RESSORT = "DEFAULT";

    public static final String KIOSK_AD_TYPE = "inlist-banner";
    public static final String PDF_AD_TYPE = "inlist-rectangle";
    public static final String AV_AD_TYPE = "rectangle";

    private static AdTagManager mInstance;

    /**
     * Tag to section names, which are trimmed and lower-cased with the default locale at load
     * time; lookups normalise their input the same way.
     */
    private Map<String, List<String>> mAdTags = new HashMap<>();

    /**
     * The single instance is created on the first call; its constructor registers for
     * evAppInitDone and loads the mapping at once.
     */
    public static AdTagManager get() {
        if (mInstance == null) {
            mInstance = new AdTagManager();
        }
        return mInstance;
    }

    private AdTagManager() {
        EV.register("evAppInitDone", this);

        reloadAdTags();
    }

    /**
     * A reload adds or replaces tags but never removes any, so a tag missing from a newer mapping
     * stays in the map.
     */
    private void reloadAdTags() {
        String str = null;
        if(BaseApp.get() != null
                && BaseApp.get().getState() != null
                && BaseApp.get().getState().getMainJSON() != null
                && BaseApp.get().getState().getMainJSON().getParameter("adsMapping") != null) {
            str = BaseApp.get().getState().getMainJSON().getParameter("adsMapping");
        }

        // The asset is used only when the main JSON or its "adsMapping" value is not there; with
        // no asset name, str stays null.
        if(str == null) {
            UpdateableTextAssets textAssets = new UpdateableTextAssets(BaseApp.get());
            String assetName = BaseApp.get().getAdTagsFilename();
            if (assetName != null) {
                str = textAssets.getText(assetName);
            }
        }
        try {
            JSONObject json = new JSONObject(str);
            Iterator<String> iter = json.keys();
            while(iter.hasNext()) {
                String k = iter.next();
                if(k == null) {
                    continue;
                }
                JSONArray jsonRessorts = json.optJSONArray(k);
                // Tags whose value is not an array or is an empty array are skipped.
                if(jsonRessorts == null || jsonRessorts.length() <= 0) {
                    continue;
                }
                List<String> ressorts = new ArrayList<>();
                for(int i = 0; i < jsonRessorts.length(); ++i) {
                    String ressort = jsonRessorts.optString(i);
                    if(ressort == null) {
                        continue;
                    }
                    ressorts.add(ressort.trim().toLowerCase(Locale.getDefault()));
                }
                mAdTags.put(k, ressorts);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the tag whose list holds the normalised section, or else a tag whose list holds
     * "default". E.g. with {"a":["Sport","DEFAULT"],"b":["Politik"]}, " Politik " gives "b",
     * "Kultur" gives "a", and null also gives "a". HashMap order decides the result when several
     * lists match.
     */
    public String getAdTagForRessort(String ressort) {
        String defaultKey = null;
        for(String key : mAdTags.keySet()) {
            List<String> ressorts = mAdTags.get(key);
            if(ressort != null && ressorts.contains(ressort.trim().toLowerCase(Locale.getDefault()))) {
                return key;
            }
            if(ressorts.contains(DEFAULT_RESSORT.toLowerCase(Locale.getDefault()))) {
                defaultKey = key;
            }
        }
        return defaultKey;
    }

    /**
     * Writes only when consent is enabled, and only if no value is stored yet or the stored value
     * differs.
     */
    public void setTrackingEnabled(boolean enabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.getPreferences();
            SharedPreferences.Editor edit = prefs.edit();
            if (!prefs.contains(PREF_NAME_ADS_CMP_OPT)) {

                edit.putBoolean(PREF_NAME_ADS_CMP_OPT, enabled).apply();
            } else if (enabled != prefs.getBoolean(PREF_NAME_ADS_CMP_OPT, false)) {
                edit.putBoolean(PREF_NAME_ADS_CMP_OPT, enabled).apply();
            }
        }
    }

    /**
     * With consent enabled, tracking is off until a value has been stored; with consent disabled
     * it is always on.
     */
    public boolean trackingEnabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.getPreferences();

            if (prefs.contains(PREF_NAME_ADS_CMP_OPT)) {
                return prefs.getBoolean(PREF_NAME_ADS_CMP_OPT, false);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    private static final String PREF_NAME_ADS_CMP_OPT = "adsCmpEnabled";

    @Override
    public boolean uiEvent(String code, Object origin) {
        if(code != null) {
            switch(code) {
                case "evAppInitDone": {
                    reloadAdTags();
                    break;
                }
            }
        }
        // Returns true for every code, including ones that are not handled.
        return true;
    }
}
