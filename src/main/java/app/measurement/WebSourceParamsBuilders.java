package app.measurement;

import android.adservices.measurement.WebSourceParams;
import android.net.Uri;

// Web source params builders.
public abstract class WebSourceParamsBuilders {

    // Creates a builder for web source params.
    public static WebSourceParams.Builder createBuilder(Uri sourceRegistrationUri) {
        // The registration URI is fixed when the builder is created rather than set later.
        return new WebSourceParams.Builder(sourceRegistrationUri);
    }
}
