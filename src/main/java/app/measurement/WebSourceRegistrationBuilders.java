package app.measurement;

import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.net.Uri;

import java.util.List;

// Web source registration builders.
public abstract class WebSourceRegistrationBuilders {

    // Creates a builder for web source registration.
    public static WebSourceRegistrationRequest.Builder createBuilder(List<WebSourceParams> webSourceParams, Uri topOriginUri) {
        // Both the params list and the top origin URI are required up front by this constructor.
        return new WebSourceRegistrationRequest.Builder(webSourceParams, topOriginUri);
    }
}
