package app.audience;

import android.adservices.customaudience.TrustedBiddingData;

// Trusted bidding data builders.
public abstract class TrustedBiddingDataBuilders {

    // Creates a builder for trusted bidding data.
    public static TrustedBiddingData.Builder createBuilder() {
        // Returns a new builder, so each caller sets its own bidding fields.
        return new TrustedBiddingData.Builder();
    }
}
