package app.audience;

import android.adservices.customaudience.CustomAudience;

import j$.time.Instant;
import j$.time.TimeConversions;

// Custom audience activation adapters.
public abstract class CustomAudienceActivation {

    // Sets the activation time.
    public static CustomAudience.Builder withActivationTime(CustomAudience.Builder builder, Instant activationTime) {
        return builder.setActivationTime(TimeConversions.convert(activationTime));
    }
}
