package app.audience;

import android.adservices.customaudience.CustomAudience;

import java.time.Instant;

// Custom audience expiration adapters.
public abstract class CustomAudienceExpiration {

    // Sets the expiration time.
    public static CustomAudience.Builder withExpirationTime(CustomAudience.Builder builder, Instant expirationTime) {
        // Returns the setter's result for chaining; activation time is set separately.
        return builder.setExpirationTime(expirationTime);
    }
}
