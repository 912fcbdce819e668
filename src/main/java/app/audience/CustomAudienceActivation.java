package app.audience;

import android.adservices.customaudience.CustomAudience;

import java.time.Instant;

// Custom audience activation adapters.
public abstract class CustomAudienceActivation {

    // Sets the activation time.
    public static CustomAudience.Builder withActivationTime(CustomAudience.Builder builder, Instant activationTime) {
        // Returns the setter's result, so calls can be chained; expiration is set separately.
        return builder.setActivationTime(activationTime);
    }
}
