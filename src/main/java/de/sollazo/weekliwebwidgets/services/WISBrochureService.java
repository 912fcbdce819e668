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
 * The class represents the command chain for the service, which handles the
 * Brochure Product.</br>
 * The command chain starts with {@link WISBrochureService#kiosk()} or
 * {@link WISBrochureService#widget()}.
 * <p>
 * After that, it follows a list of commands + attributes method. The list of
 * methods is specific to the product type, to which the service belongs. In
 * order to complete the command chain, at the end it must be called
 * {@link BrochureWebView#execute()}.
 */
public class WISBrochureService {

    /**
     * Shared by every instance and only assigned by getInstance(), so an instance made with plain
     * new before any getInstance() call sees null here.
     */
    private static WISDefinitions.ProductType productType;

    /**
     * Get an instance of the service
     *
     * @return instance of {@link WISBrochureService}
     */
    public static WISBrochureService getInstance() {
        productType = WISDefinitions.ProductType.WISProductTypeBrochure;
        return new WISBrochureService();
    }

    /**
     * Method to open a brochure. This brochure will be opened, whose position
     * within {@link WISProductServices#getProductDocument(Context, WISDefinitions.ProductType)}
     * is equal to the passed "itemPosition"
     *
     * @param activity     the host activity
     * @param webView      the host web view
     * @param itemPosition position of the document
     */
    public void documentWebView(@NonNull FragmentActivity activity, @NonNull WebView webView, int itemPosition) {
        // The cast assumes every brochure entry is a WISBrochureDocument, and the null check
        // covers only a null entry at that position.
        WISBrochureDocument brochureDocument = (WISBrochureDocument) WISProductServices.getProductDocument(activity, productType).get(itemPosition);
        if (brochureDocument == null) {
            return;
        }
        WISWebDocumentBrowser.getInstance()
                .activity(activity)
                .webView(webView)
                .url(brochureDocument.getHtmlLocation())
                .start();
    }

    /**
     * Method to start the service for the brochure kiosk mode
     *
     * @return instance of {@link BrochureWebView}
     */
    public BrochureWebView kiosk() {
        // Mode 2 is kiosk and mode 1 is widget; execute() forwards this number to getProductURL
        // and only expects a query string in mode 1.
        return new WISBrochureService.BrochureWebView(2);
    }

    /**
     * Method get offline documents that have been downloaded
     *
     * @param context the context
     * @return get the list of off line documents
     */
    public ArrayList<WISBrochureDocument> offlineDocuments(@NonNull Context context) {
        ArrayList<WISBrochureDocument> brochureDocuments = new ArrayList<>();
        // An empty source gives an empty list, and an entry of another type fails the cast with a
        // ClassCastException.
        for (Object o :
                WISProductServices.offlineDocument(context, productType)) {
            brochureDocuments.add((WISBrochureDocument) o);
        }
        return brochureDocuments;
    }

    /**
     * Method to delete an offline document which is located in a specific position
     *
     * @param context  the context
     * @param position the position
     */
    public void removeOfflineDocument(@NonNull Context context, int position) {
        // Uses the brochure constant directly rather than the static field, so this works even
        // when productType was never set.
        WISProductServices.deleteProduct(context, WISDefinitions.ProductType.WISProductTypeBrochure, position);
    }

    /**
     * Method to start the service for the brochure widget
     *
     * @return instance of {@link BrochureWebView}
     */
    public BrochureWebView widget() {
        return new WISBrochureService.BrochureWebView(1);
    }

    /**
     * This class represents the base of the command chain. This implements the
     * final methods which are invoked to complete the command chain. <b>Note</b>
     * that if you miss the {@link BrochureWebView#execute()} method, nothing will
     * happen!
     */
    public static class BrochureWebView extends WISProductServices {

        public static final String LOG = "WISBrochureProduct";
        /**
         * Reference to set the {@link WISDocumentBrowserConf}
         */
        private WISDocumentBrowserConf documentConf;
        /**
         * The product mode. An integer that defines whether the page should be
         * opened in kiosk mode or rendered as widget
         */
        private int product;

        /**
         * Constructor. Provides a default value to the product mode
         *
         * @param product the given product mode
         */
        BrochureWebView(int product) {
            // Package-private, so callers outside the package get instances only through kiosk()
            // or widget().
            this.product = product;
        }

        /**
         * Method to hand over the calling activity, which will be used as anchor
         * point for the other constructors in the command chain.
         *
         * @param activity the calling activity
         * @return instance of {@link BrochureWebView}
         */
        public BrochureWebView activity(@NonNull Activity activity) {
            this.activity = activity;
            productType = WISDefinitions.ProductType.WISProductTypeBrochure;
            return this;
        }

        /**
         * Method to hand over the given query string attribute
         *
         * @param queryStringAttr
         *            the query string attribute
         * @return instance of {@link BrochureWebView}
         */
        public BrochureWebView attrFromQueryString(@NonNull String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
            return this;
        }

        /**
         * Method to hand over the given selector config
         *
         * @param config
         *            the selector config
         * @return instance of {@link BrochureWebView}
         */
        public BrochureWebView config(String config) {
            this.config = config;
            return this;
        }

        /**
         *
         * Method to hand over a {@link WISDocumentBrowserConf} object
         *
         * @param conf
         *            reference to the instance
         * @return instance of {@link BrochureWebView}
         */
        public BrochureWebView documentBrowserConf(WISDocumentBrowserConf conf) {
            this.documentConf = conf;
            return this;
        }

        /**
         * Method triggers the building of the url and starts the communication
         * with {@link WISWebView} service
         *
         */
        public BrochureWebView execute() {

            String productURL;
            WISProductTypeDocument.Brochure brochureDocument = null;

            // The activity is the only required attribute; a missing query string, region, slot or
            // config is just logged and the chain goes on.
            if (this.activity == null) {
                Log.e(LOG, "Activity is null");
                return this;
            }

            // A missing query string is reported only in widget mode.
            if (this.queryStringAttr == null && this.product == 1)
                Log.i(LOG, "Query string attribute is null");

            if (this.region == null)
                Log.i(LOG, "Region attribute is null");

            if (this.slot == null)
                Log.i(LOG, "Slot attribute is null");

            if (this.config == null)
                Log.i(LOG, "Config attribute is null");

            // A ClassCastException is swallowed and leaves the document null, so a wrong document
            // type ends at the null check below instead of propagating.
            try {
                brochureDocument = (WISProductTypeDocument.Brochure) new WISProductTypeDocument(this.activity, productType)
                        .getDocument();
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            if (brochureDocument == null) {
                Log.e(LOG, "Document is null");
                return this;
            }

            // The query string and region are copied even when null, while slot and config below
            // are applied only when set, so the document keeps its own values for those two.
            brochureDocument.setQueryStringAttr(this.queryStringAttr);
            brochureDocument.setRegion(this.region);

            if (this.slot != null)
                brochureDocument.setSlot(this.slot);

            if (this.config != null)
                brochureDocument.setConfig(this.config);

            productURL = getProductURL(productType, brochureDocument, this.product);

            // An invalid URL stops here, before the WebView is touched.
            if(!isValidUrl(productURL)) {
                Log.e(LOG, productURL+" is not a valid URL");
                return this;
            }

            WISWebView.getInstance()
                    .productType(productType)
                    .webView(this.webView)
                    .url(productURL)
                    .setBrochureListeners(new WISWebView.OnBrochureListeners() {
                        @Override
                        public void closeBrochureViewer() {
                            // Closing the viewer finishes the whole host activity, not just the
                            // web view.
                            activity.finish();
                        }

                        @Override
                        public void openBrochureViewer(String url, int x, int y) {
                            // The conf is read when the callback fires, so it is the value held by
                            // the builder at that moment.
                            startWebDocumentActivity(BrochureWebView.this.activity, url, x, y, BrochureWebView.this.documentConf);
                        }

                        @Override
                        public void openExternalWebBrowser(String url) {
                            // A null URL is ignored rather than handed on.
                            if (url == null)
                                return;
                            WISProductServices.openExternalWebBrowser(BrochureWebView.this.activity, url);
                        }

                        @Override
                        public void openInternalWebBrowser(String url) {
                            if (url == null)
                                return;
                            WISProductServices.openInternalWebBrowser(BrochureWebView.this.activity, url);
                        }
                    })
                    .start();
            // Every path returns this, so the return value does not tell whether anything was
            // started.
            return this;
        }

        /**
         * Method to hand over the given region
         *
         * @param region
         *            the region
         * @return instance of {@link BrochureWebView}
         */
        public BrochureWebView region(String region) {
            this.region = region;
            return this;
        }

        /**
         * Method to hand over the given slot
         *
         * @param slot
         *            the slot
         * @return instance of {@link BrochureWebView}
         */
        public BrochureWebView slot(String slot) {
            this.slot = slot;
            return this;
        }

        /**
         * Method to hand over the {@link WebView} from the calling context. Used to
         * render the web page.
         *
         * @param webView
         *            the web view
         * @return instance of {@link BrochureWebView}
         */
        public BrochureWebView webView(@NonNull WebView webView) {
            this.webView = webView;
            return this;
        }
    }

}
