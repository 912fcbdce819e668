// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, served by no registry here): sends nothing; keeps the
// events logged while collection is enabled, so a run can read them (getLoggedEvents).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics smInstance;

    private final List<String> mEvents = new CopyOnWriteArrayList<String>();
    private boolean mCollectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (smInstance == null)
            smInstance = new FirebaseAnalytics();
        return smInstance;
    }

    private FirebaseAnalytics() {
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void setUserId(String id) {
    }

    public void logEvent(String name, Bundle params) {
        if (!mCollectionEnabled)
            return;
        StringBuilder event = new StringBuilder(name);
        if (params != null)
            for (String key : new TreeSet<String>(params.keySet()))
                event.append(' ').append(key).append('=').append(params.get(key));
        mEvents.add(event.toString());
    }

    /** the events logged, oldest first, each as "name key=value ..." (keys sorted) */
    public List<String> getLoggedEvents() {
        return new ArrayList<String>(mEvents);
    }
}
