package com.obnomex.ads;

import android.util.Log;

/**
 * Das Log der Werbung: eine Zeile (mit dem Fehler, falls einer da ist) ins Android-Log.
 */
public final class L {

    public static final String TAG = "P4PAds";

    private L() {
    }

    public static void add(String message, Throwable throwable) {
        // Logs at debug level under the tag P4PAds; with a null throwable only the message is
        // logged.
        Log.d(TAG, message, throwable);
    }
}
