package app.measurement;

import android.adservices.measurement.DeletionRequest;

import j$.time.Instant;
import j$.time.TimeConversions;

// Deletion end adapters.
public abstract class DeletionEnd {

    // Sets the end time.
    public static DeletionRequest.Builder withEnd(DeletionRequest.Builder builder, Instant end) {
        return builder.setEnd(TimeConversions.convert(end));
    }
}
