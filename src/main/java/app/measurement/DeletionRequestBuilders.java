package app.measurement;

import android.adservices.measurement.DeletionRequest;

// Deletion request builders.
public abstract class DeletionRequestBuilders {

    // Creates a builder for deletion request.
    public static DeletionRequest.Builder createBuilder() {
        // A fresh builder on every call; no fields are set here.
        return new DeletionRequest.Builder();
    }
}
