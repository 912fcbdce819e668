package app.audience;

import android.adservices.customaudience.LeaveCustomAudienceRequest;

// Leave audience requests.
public abstract class LeaveAudienceRequests {

    // Creates a builder for leave audience request.
    public static LeaveCustomAudienceRequest.Builder createBuilder() {
        // A fresh builder each call; nothing here fills in the request fields.
        return new LeaveCustomAudienceRequest.Builder();
    }
}
