package com.obnomex.analytics;

import java.util.Map;

/**
 * Supplies the app instance data the P4PLife tracker sends with its events.
 */
public interface AppInstanceDataProvider {

    /** the device id the events are sent for */
    String getUDID();

    /** fills in the custom params sent (as JSON "cp") with every events request */
    void setupP4PLifeTrackingCustomParams(Map<String, Object> props);
}
