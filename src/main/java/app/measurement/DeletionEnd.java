package app.measurement;

import android.adservices.measurement.DeletionRequest;

import java.time.Instant;

// Deletion end adapters.
public abstract class DeletionEnd {

    // Sets the end time.
    public static DeletionRequest.Builder withEnd(DeletionRequest.Builder builder, Instant end) {
        // Returns the setter's result for chaining; the start is set separately.
        return builder.setEnd(end);
    }
}
