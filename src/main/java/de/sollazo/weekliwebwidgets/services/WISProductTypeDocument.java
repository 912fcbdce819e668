/*
 * Loads the bundled asset sollazoServices.json, picks its "brochure" or "publication" object
 * according to the product type given at construction, and copies the connection settings into a
 * Brochure or Publication holder. getDocument is the entry point: it calls getJSONFromAsset for
 * the raw text, parses it, then hands the chosen section to setBrochuresData or
 * setPublicationsData. Every failure is printed and swallowed, so getDocument returns a bare
 * Object instead of throwing, and callers must check the returned type before casting.
 */
package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class WISProductTypeDocument {

    /**
     * Brochure data class.
     */
    public class Brochure {
        /**
         * apiKey, hostName, widgetUrl and kioskUrl are filled from the JSON, slot and config only
         * when present and non-empty, and region and queryStringAttr are left null here for the
         * caller to set.
         */
        private String apiKey;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;
        private String queryStringAttr;
        private String region;
        private String slot;
        private String config;


        public String getApiKey() {
            return apiKey;
        }
        public String getConfig() {
            return config;
        }
        public String getHostName() {
            return hostName;
        }
        public String getKioskUrl() {
            return kioskUrl;
        }
        public String getQueryStringAttr() {
            return queryStringAttr;
        }
        public String getRegion() {
            return region;
        }
        public String getSlot() {
            return slot;
        }
        public String getWidgetUrl() {
            return widgetUrl;
        }
        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
        public void setConfig(String config) {
            this.config = config;
        }
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }
        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }
        public void setRegion(String region) {
            this.region = region;
        }
        public void setSlot(String slot) {
            this.slot = slot;
        }
        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }

    /**
     * Publication data class.
     */
    public class Publication {
        /**
         * Same field set and filling rules as Brochure, used when the product type is the
         * publication type.
         */
        private String apiKey;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;
        private String queryStringAttr;
        private String region;
        private String slot;
        private String config;


        public String getApiKey() {
            return apiKey;
        }
        public String getConfig() {
            return config;
        }
        public String getHostName() {
            return hostName;
        }
        public String getKioskUrl() {
            return kioskUrl;
        }
        public String getQueryStringAttr() {
            return queryStringAttr;
        }
        public String getRegion() {
            return region;
        }
        public String getSlot() {
            return slot;
        }
        public String getWidgetUrl() {
            return widgetUrl;
        }
        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }
        public void setConfig(String config) {
            this.config = config;
        }
        public void setHostName(String hostName) {
            this.hostName = hostName;
        }
        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }
        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }
        public void setRegion(String region) {
            this.region = region;
        }
        public void setSlot(String slot) {
            this.slot = slot;
        }
        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }

    /**
     * Used only to reach the app's asset manager when the file is read.
     */
    Activity activity;
    /**
     * Chooses which top-level JSON section getDocument reads and which holder type it builds.
     */
    private WISDefinitions.ProductType productType;

    public WISProductTypeDocument(@NonNull Activity activity, @NonNull WISDefinitions.ProductType productType) {
        this.activity = activity;
        this.productType = productType;
    }

    /**
     * Get the JSON file.
     *
     * @return String
     */
    private String getJSONFromAsset() {
        String json;

        try {
            // A missing asset throws IOException, which is caught below and turns into a null
            // result.
            InputStream is = activity.getAssets().open("sollazoServices.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The raw bytes are decoded as UTF-8 before JSON parsing.
            json = new String(buffer, StandardCharsets.UTF_8 );

        } catch (IOException ex) {
            ex.printStackTrace();
            // Null signals a read failure, and getDocument skips parsing when it sees it.
            return null;
        }

        return json;
    }

    /**
     * Set Brochure data to its object.
     *
     * @param object JSONObject
     */
    private Brochure setBrochuresData(JSONObject object) throws JSONException {
        String value;
        // Brochure is a non-static inner class, so this instance method supplies the enclosing
        // document implicitly.
        Brochure brochure = new WISProductTypeDocument.Brochure();

        // getString throws JSONException when any of these four keys is absent, which aborts the
        // whole build, and getDocument then returns its placeholder Object.
        brochure.setApiKey(object.getString("apiKey"));
        brochure.setHostName(object.getString("hostName"));
        brochure.setWidgetUrl(object.getString("widgetUrl"));
        brochure.setKioskUrl(object.getString("kioskUrl"));

        // optString yields an empty string for a missing key, so {"hostName": ...} without "slot"
        // or with "slot": "" leaves slot null rather than empty.
        if ( !(value = object.optString("slot")).isEmpty() ) {
            brochure.setSlot(value);
        }
        if( !(value = object.optString("config")).isEmpty() ) {
            brochure.setConfig(value);
        }
        return brochure;
    }

    /**
     * Set Publications data to its object.
     *
     * @param object JSONObject
     */
    private Publication setPublicationsData(JSONObject object) throws JSONException {
        String value;
        Publication publication = new WISProductTypeDocument.Publication();

        // Same required and optional key rules as setBrochuresData, applied to the publication
        // section.
        publication.setApiKey(object.getString("apiKey"));
        publication.setHostName(object.getString("hostName"));
        publication.setWidgetUrl(object.getString("widgetUrl"));
        publication.setKioskUrl(object.getString("kioskUrl"));

        if ( !(value = object.optString("slot")).isEmpty() ) {
            publication.setSlot(value);
        }
        if( !(value = object.optString("config")).isEmpty() ) {
            publication.setConfig(value);
        }
        return publication;
    }

    /**
     * Get a product document based on its type.
     *
     * @return Object.
     */
    public Object getDocument()
    {
        // Placeholder result that is returned when the asset cannot be read, parsing fails, or
        // productType matches neither case.
        Object product = new Object();

        try {
            String json = this.getJSONFromAsset();
            if(json != null) {
                JSONObject jsonObject = new JSONObject(json);

                // Only the brochure and publication types are handled; any other value leaves the
                // placeholder in place.
                switch (productType) {
                    case WISProductTypeBrochure:
                        // getJSONObject throws JSONException if the "brochure" section is missing
                        // or is not an object.
                        jsonObject = jsonObject.getJSONObject("brochure");
                        product = this.setBrochuresData(jsonObject);
                        break;

                    case WISProductTypePublication:
                        jsonObject = jsonObject.getJSONObject("publication");
                        product = this.setPublicationsData(jsonObject);
                        break;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e2){
            e2.printStackTrace();
        }

        // Either a populated Brochure or Publication, or the plain placeholder, so an instanceof
        // check tells success from failure.
        return product;
    }
}
