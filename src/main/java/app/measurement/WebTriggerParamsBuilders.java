package app.measurement;

import android.adservices.measurement.WebTriggerParams;
import android.net.Uri;

// Web trigger params builders.
public abstract class WebTriggerParamsBuilders {

    // Creates a builder for web trigger params.
    public static WebTriggerParams.Builder createBuilder(Uri triggerRegistrationUri) {
        // The trigger registration URI is supplied at construction, not through a setter.
        return new WebTriggerParams.Builder(triggerRegistrationUri);
    }
}
