package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import java.util.ArrayList;

/**
 * Entry point for publications: widget and kiosk web views, opening documents and managing offline
 * copies.
 */
public class WISPublicationService {

    /**
     * Static and shared by all instances. It is set only in getInstance, so documentWebView and
     * offlineDocuments rely on getInstance having run first.
     */
    static private WISDefinitions.ProductType productType;

    static public WISPublicationService getInstance() {
        productType = WISDefinitions.ProductType.WISProductTypePublication;
        // Not a singleton: every call returns a new object.
        return new WISPublicationService();
    }

    /**
     * Open the document at the given position in a document web view.
     *
     * @param activity FragmentActivity
     * @param webView WebView
     * @param postsPerPage Position of the document
     */
    public void documentWebView(@NonNull FragmentActivity activity, @NonNull WebView webView, int postsPerPage) {
        // postsPerPage is the index into the product document list; a null entry returns without
        // opening anything.
        WISPublicationDocument doc = (WISPublicationDocument) WISProductServices.getProductDocument(activity, productType).get(postsPerPage);
        if (doc == null) { return; }

        WISWebDocumentBrowser.getInstance().activity(activity).webView(webView).url(doc.getHtmlLocation()).start();
    }

    /**
     * Provide Publication API to display a web view with a Kiosk view.
     *
     * @return PublicationWebView
     */
    public PublicationWebView kiosk ()
    {
        // The int selects the view when the URL is built: 2 for kiosk, 1 for widget.
        return new PublicationWebView(2);
    }

    /**
     * Provide Publications offline ArrayList.
     *
     * @param context Context
     * @return list of all available offline publication documents
     */
    public ArrayList<WISPublicationDocument> offlineDocuments (@NonNull Context context)
    {
        ArrayList<WISPublicationDocument> offlineDocuments = new ArrayList<>();
        ArrayList<Object> list = WISProductServices.offlineDocument(context, productType);

        for (Object obj : list)
        {
            // Each entry is cast, so the offline list for the publication type must hold only
            // WISPublicationDocument, otherwise a ClassCastException is thrown.
            offlineDocuments.add((WISPublicationDocument) obj);
        }

        return offlineDocuments;
    }

    /**
     * Remove the offline document.
     *
     * @param context Context
     * @param postsPerPage Position of the document
     */
    public void removeOfflineDocument (@NonNull Context context, int postsPerPage)
    {
        // Passes the publication type directly, so removal does not depend on getInstance having
        // set the static field.
        WISProductServices.deleteProduct(context, WISDefinitions.ProductType.WISProductTypePublication, postsPerPage);
    }

    /**
     * Provide Publications API to display a web view with a Widget view.
     *
     * @return PublicationWebView
     */
    public PublicationWebView widget ()
    {
        return new PublicationWebView(1);
    }

    /**
     * Provide Publications API to display a web view.
     */
    static public class PublicationWebView extends WISProductServices {

        public static final String LOG = "WISPublicationProduct";
        private WISDocumentBrowserConf documentConf;
        private int product;

        PublicationWebView(int product) {
            this.product = product;
        }

        /**
         * Set activity, required.
         *
         * @param activity Activity
         */
        public PublicationWebView activity(@NonNull Activity activity) {
            this.activity = activity;
            // Setting the activity also fixes the product type that execute uses to read the asset
            // and build the URL.
            productType = WISDefinitions.ProductType.WISProductTypePublication;
            return this;
        }

        /**
         * Set query string attribute, optional.
         *
         * @param queryStringAttr Query string attribute
         */
        public PublicationWebView attrFromQueryString(@NonNull String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
            return this;
        }

        /**
         * Set config, optional.
         *
         * @param config String
         */
        public PublicationWebView config(String config) {
            this.config = config;
            return this;
        }

        /**
         * Set the {@link WISDocumentBrowserConf} passed on when a publication viewer is opened.
         *
         * @param configuration WISDocumentBrowserConf
         */
        public PublicationWebView documentBrowserConf(WISDocumentBrowserConf configuration) {
            this.documentConf = configuration;
            return this;
        }

        /**
         * Build the product URL from the configuration and load it into the web view.
         */
        public PublicationWebView execute () {
            // Without an activity neither the asset nor the web view can be used, so execute only
            // logs and returns.
            if (activity == null) {
                Log.e(LOG, "Activity is null");
                return this;
            }

            // These attributes are optional; a null only produces an info log.
            if (queryStringAttr == null) {
                Log.i(LOG, "Query string attribute is null");
            }
            if (region == null) {
                Log.i(LOG, "Region attribute is null");
            }
            if (slot == null) {
                Log.i(LOG, "Slot attribute is null");
            }
            if (config == null) {
                Log.i(LOG, "Config attribute is null");
            }

            WISProductTypeDocument productDoc = new WISProductTypeDocument(activity, productType);
            Object document = productDoc.getDocument();
            // getDocument returns a bare Object on failure, so this instanceof check is what
            // detects a missing or unreadable configuration.
            WISProductTypeDocument.Publication publicationData = document instanceof WISProductTypeDocument.Publication
                    ? (WISProductTypeDocument.Publication) document : null;

            if (publicationData == null) {
                Log.e(LOG, "Document is null");
                return this;
            }

            // queryStringAttr and region always overwrite the loaded values, even with null. slot
            // and config overwrite only when set, otherwise the asset's values stay.
            publicationData.setQueryStringAttr(queryStringAttr);
            publicationData.setRegion(region);
            // option args
            if (slot != null) {
                publicationData.setSlot(slot);
            }
            if (config != null) {
                publicationData.setConfig(config);
            }
            String productURL = WISProductServices.getProductURL(productType, publicationData, this.product);
            // The URL is checked before anything is loaded into the web view.
            if ( !WISProductServices.isValidUrl(productURL) ) {
                Log.e(LOG, productURL + " is not a valid URL");
                return this;
            }

            WISWebView.getInstance().productType(productType).webView(webView).url(productURL)
                    .setPublicationListeners(new WISWebView.OnPublicationListeners() {
                        // The callbacks use the activity: closing the viewer finishes it, and
                        // links and documents open from it.
                        @Override
                        public void closePublicationViewer() {
                            activity.finish();
                        }

                        @Override
                        public void openExternalWebBrowser(String url) {
                            WISProductServices.openExternalWebBrowser(activity, url);
                        }

                        @Override
                        public void openInternalWebBrowser(String url) {
                            WISProductServices.openInternalWebBrowser(activity, url);
                        }

                        @Override
                        public void openPublicationViewer(String url, int contentDuration, int pause) {
                            // documentConf is null unless documentBrowserConf was called, and it
                            // is passed on as it is.
                            WISProductServices.startWebDocumentActivity(activity, url, contentDuration, pause, documentConf);
                        }

                    }).start();

            // Returns this on every path, so the return value does not tell whether loading
            // started.
            return this;
        }

        /**
         * Set region.
         *
         * @param region Region
         */
        public PublicationWebView region(String region) {
            this.region = region;
            return this;
        }

        /**
         * Sets slot, optional.
         *
         * @param slot String
         */
        public PublicationWebView slot(String slot) {
            this.slot = slot;
            return this;
        }

        /**
         * Sets WebView, required.
         *
         * @param webView WebView
         */
        public PublicationWebView webView(@NonNull WebView webView) {
            this.webView = webView;
            return this;
        }
    }
}
