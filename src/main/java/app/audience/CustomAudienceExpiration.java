package app.audience;

import android.adservices.customaudience.CustomAudience;

import j$.time.Instant;
import j$.time.TimeConversions;

// Custom audience expiration adapters.
public abstract class CustomAudienceExpiration {

    // Sets the expiration time.
    public static CustomAudience.Builder withExpirationTime(CustomAudience.Builder builder, Instant expirationTime) {
        return builder.setExpirationTime(TimeConversions.convert(expirationTime));
    }
}
