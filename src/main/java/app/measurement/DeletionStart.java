package app.measurement;

import android.adservices.measurement.DeletionRequest;

import java.time.Instant;

// Deletion start adapters.
public abstract class DeletionStart {

    // Sets the start time.
    public static DeletionRequest.Builder withStart(DeletionRequest.Builder builder, Instant start) {
        // Returns the setter's result for chaining; the end is set separately.
        return builder.setStart(start);
    }
}
