/*
 * Holds one process-wide on/off switch for tracking. The value is read from private preferences at
 * init (true when never stored) and saved on each change. Registered entities are told
 * synchronously, on the caller's thread and in registration order, only when the value actually
 * changes. get() returns null until init has run, and a second init replaces the instance along
 * with its registered entities.
 */
package com.obnomex.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app wide tracking switch (on by default, kept in the preferences). Tracking entities
 * registered here are told when it is switched on or off.
 */
public class TrackingManager {

    public interface TrackingEntity {
        void onTrackingSwitchON();

        void onTrackingSwitchOFF();
    }

    private static final String PREFS_NAME = "trackingManager";
    private static final String PREF_TRACKING_ON = "trackingOn";

    private static TrackingManager smInstance;

    protected final SharedPreferences mPrefs;
    protected volatile boolean mTrackingOn;
    protected final CopyOnWriteArrayList<TrackingEntity> mEntities = new CopyOnWriteArrayList<>();

    public static TrackingManager get() {
        return smInstance;
    }

    public static void init(Context context) {
        // The application context is kept when there is one, so the singleton doesn't hold on to
        // an activity passed in.
        smInstance = new TrackingManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    protected TrackingManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mTrackingOn = mPrefs.getBoolean(PREF_TRACKING_ON, true);
    }

    public void registerTrackingEntity(TrackingEntity entity) {
        mEntities.addIfAbsent(entity);
    }

    public void enableTracking() {
        setTracking(true);
    }

    public void disableTracking() {
        setTracking(false);
    }

    public boolean trackingIsON() {
        return mTrackingOn;
    }

    public boolean trackingIsOFF() {
        return !mTrackingOn;
    }

    protected void setTracking(boolean on) {
        // An unchanged value does nothing: no preference write and no callbacks.
        if (mTrackingOn == on) return;
        mTrackingOn = on;
        // apply() writes asynchronously, but mTrackingOn is already updated for readers.
        mPrefs.edit().putBoolean(PREF_TRACKING_ON, on).apply();
        for (TrackingEntity entity : mEntities) {
            if (on) {
                entity.onTrackingSwitchON();
            } else {
                entity.onTrackingSwitchOFF();
            }
        }
    }
}
