package app.measurement;

import android.adservices.measurement.DeletionRequest;

import j$.time.Instant;
import j$.time.TimeConversions;

// Deletion start adapters.
public abstract class DeletionStart {

    // Sets the start time.
    public static DeletionRequest.Builder withStart(DeletionRequest.Builder builder, Instant start) {
        return builder.setStart(TimeConversions.convert(start));
    }
}
