package app.audience;

import android.adservices.customaudience.JoinCustomAudienceRequest;

// Join audience requests.
public abstract class JoinAudienceRequests {

    // Creates a builder for join audience request.
    public static JoinCustomAudienceRequest.Builder createBuilder() {
        // A new builder on every call; the request is only built by the caller.
        return new JoinCustomAudienceRequest.Builder();
    }
}
