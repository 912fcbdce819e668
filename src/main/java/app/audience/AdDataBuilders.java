package app.audience;

import android.adservices.common.AdData;

// Ad data builders.
public abstract class AdDataBuilders {

    // Creates a builder for ad data.
    public static AdData.Builder createBuilder() {
        // Returns a new builder on each call, so callers never share state.
        return new AdData.Builder();
    }
}
