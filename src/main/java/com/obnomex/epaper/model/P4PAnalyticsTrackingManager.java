/*
 * Forwards enable and disable requests and the enabled query to the TrackingManager singleton; the
 * constructor keeps nothing, so every instance acts on that shared state.
 */
package com.obnomex.epaper.model;

import android.app.Application;

import com.obnomex.analytics.TrackingManager;

public class P4PAnalyticsTrackingManager {

    public P4PAnalyticsTrackingManager(Application application) {
    }

    public void setTrackingEnabled(boolean enabled) {
        if (enabled) {
            TrackingManager.get().enableTracking();
        } else {
            TrackingManager.get().disableTracking();
        }
    }

    public boolean trackingEnabled() {
       return TrackingManager.get().trackingIsON();
    }
}
