package app.measurement;

import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.net.Uri;

import java.util.List;

// Web trigger registration builders.
public abstract class WebTriggerRegistrationBuilders {

    // Creates a builder for web trigger registration.
    public static WebTriggerRegistrationRequest.Builder createBuilder(List<WebTriggerParams> webTriggerParams, Uri destination) {
        // The trigger params list and destination URI must both be given when the builder is
        // created.
        return new WebTriggerRegistrationRequest.Builder(webTriggerParams, destination);
    }
}
