package app.audience;

import android.adservices.customaudience.CustomAudience;

// Custom audience builders.
public abstract class CustomAudienceBuilders {

    // Creates a builder for custom audience.
    public static CustomAudience.Builder createBuilder() {
        // Each call yields a fresh builder with no fields set yet.
        return new CustomAudience.Builder();
    }
}
