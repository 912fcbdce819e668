// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, served by no registry here): accepts the calls and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics smInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (smInstance == null)
            smInstance = new FirebaseAnalytics();
        return smInstance;
    }

    private FirebaseAnalytics() {
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String id) {
    }

    public void logEvent(String name, Bundle params) {
    }
}
