package com.obnomex;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PConsts;

import okhttp3.OkHttpClient;

/**
 * Settings of the build type (release): the P4P constants, no extra network interceptors.
 */
public class BuildTypeSettings {

    /**
     * First call of App.onCreate().
     */
    public static void appOnCreate(App app) {
        // Creates the P4P constants only once; a later call finds P4PConsts.get set and keeps the
        // existing instance.
        if (P4PConsts.get == null)
            P4PConsts.create(app);
    }

    /**
     * Debug builds add their network interceptors (http logging) here, release builds none.
     */
    public static void addNetworkInterceptor(OkHttpClient.Builder builder) {
    }
}
