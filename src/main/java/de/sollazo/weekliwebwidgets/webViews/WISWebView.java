/*
 * Wires a caller-supplied WebView to a web page whose JavaScript can ask the app to open or close
 * a brochure or publication viewer, or to open a URL in an internal or external browser. Callers
 * set a product type, WebView, URL and a matching listener through chained setters, then call
 * start(), which checks the inputs, builds a bridge object and then configures and loads the
 * WebView. JavaScript calls reach that bridge, go through an inner listener created in
 * initBrochure or initPublication, and end at the outer listener the caller registered.
 */
package de.sollazo.weekliwebwidgets.webViews;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;

public class WISWebView {

    /**
     * Returns a fresh object on every call, so separate callers never share configuration.
     */
    public static WISWebView getInstance() {
        return new WISWebView();
    }

    /**
     * Outer callback set by setBrochureListeners; the inner relay built in initBrochure reads this
     * field at each call, so a later replacement is used by later JavaScript calls.
     */
    private OnBrochureListeners onBrochureListeners;
    private OnPublicationListeners onPublicationListeners;


    /**
     * Callbacks the host app implements for brochure pages; each method matches one JavaScript
     * bridge method in BrochureInterfaces.
     */
    public interface OnBrochureListeners {
        void closeBrochureViewer();

        void openExternalWebBrowser(String url);

        void openInternalWebBrowser(String url);

        void openBrochureViewer(String url, int brochureId, int page);
    }

    public interface OnPublicationListeners {
        void closePublicationViewer();

        void openExternalWebBrowser(String url);

        void openInternalWebBrowser(String url);

        void openPublicationViewer(String url, int brochureId, int page);
    }


    // Interfaces
    public static class PublicationInterfaces {

        public interface OnPublicationListener {
            void closePublicationViewer();

            void openExternalWebBrowser(String url);

            void openInternalWebBrowser(String url);

            void openPublicationViewer(String url, int brochurId, int page);
        }

        public OnPublicationListener onPublicationListener;

        /**
         * Package-private, so only WISWebView itself installs the relay listener, from
         * initPublication.
         */
        void setOnPublicationListener(OnPublicationListener onPublicationListener) {
            this.onPublicationListener = onPublicationListener;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void closeDocumentViewer() {
            if (onPublicationListener != null) onPublicationListener.closePublicationViewer();
        }

        // Open document viewer
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openDocumentViewer(String url, int brochurId, int page) {
            if (onPublicationListener != null)
                onPublicationListener.openPublicationViewer(url, brochurId, page);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (onPublicationListener != null)
                onPublicationListener.openExternalWebBrowser(url);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (onPublicationListener != null)
                onPublicationListener.openInternalWebBrowser(url);
        }
    }

    /**
     * Bridge object handed to the WebView for brochure pages, with the same method names as
     * PublicationInterfaces so one page script can call either under the same JavaScript name.
     */
    public static class BrochureInterfaces {

        public interface OnBrochureListener {
            void closeBrochureViewer();

            void openExternalWebBrowser(String url);

            void openInternalWebBrowser(String url);

            void openBrochureViewer(String url, int brochurId, int page);
        }

        public OnBrochureListener onBrochureListener;

        void setOnBrochureListener(OnBrochureListener onBrochureListener) {
            this.onBrochureListener = onBrochureListener;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void closeDocumentViewer() {
            if (onBrochureListener != null) onBrochureListener.closeBrochureViewer();
        }

        // Open document viewer
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openDocumentViewer(String url, int brochurId, int page) {
            if (onBrochureListener != null)
                onBrochureListener.openBrochureViewer(url, brochurId, page);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (onBrochureListener != null)
                onBrochureListener.openExternalWebBrowser(url);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            if (onBrochureListener != null)
                onBrochureListener.openInternalWebBrowser(url);
        }
    }

    // private Variables
    private String url;
    private WebView webView;
    private WISDefinitions.ProductType productType;
    private BrochureInterfaces brochureInterfaces;
    private PublicationInterfaces publicationInterfaces;

    /**
     * Logs and returns without creating brochureInterfaces when no brochure listener was set, so
     * start() must follow setBrochureListeners for the bridge to exist.
     */
    private void initBrochure() {
        if (onBrochureListeners == null) {
            Log.e("WISBrochureProduct", "Listener is null");
            return;
        }
        brochureInterfaces = new BrochureInterfaces();
        // The anonymous listener relays each bridge call to the outer onBrochureListeners,
        // checking it for null again at call time.
        brochureInterfaces.setOnBrochureListener(new BrochureInterfaces.OnBrochureListener() {

            @Override
            public void closeBrochureViewer() {
                if (onBrochureListeners != null) {
                    onBrochureListeners.closeBrochureViewer();
                }
            }

            @Override
            public void openExternalWebBrowser(String url) {
                if (onBrochureListeners != null) {
                    onBrochureListeners.openExternalWebBrowser(url);
                }
            }

            @Override
            public void openInternalWebBrowser(String url) {
                if (onBrochureListeners != null) {
                    onBrochureListeners.openInternalWebBrowser(url);
                }
            }

            @Override
            public void openBrochureViewer(String url, int brochurId, int page) {
                if (onBrochureListeners != null) {
                    onBrochureListeners.openBrochureViewer(url, brochurId, page);
                }
            }
        });
    }

    /**
     * Publication counterpart of initBrochure: logs and returns early without a publication
     * listener, otherwise builds publicationInterfaces and relays its calls to
     * onPublicationListeners.
     */
    private void initPublication() {
        if (onPublicationListeners == null) {
            Log.e("WISPublicationProduct", "Listener is null");
            return;
        }
        publicationInterfaces = new PublicationInterfaces();
        publicationInterfaces.setOnPublicationListener(new PublicationInterfaces.OnPublicationListener() {

            @Override
            public void closePublicationViewer() {
                if (onPublicationListeners != null) {
                    onPublicationListeners.closePublicationViewer();
                }
            }

            @Override
            public void openExternalWebBrowser(String url) {
                if (onPublicationListeners != null) {
                    onPublicationListeners.openExternalWebBrowser(url);
                }
            }

            @Override
            public void openInternalWebBrowser(String url) {
                if (onPublicationListeners != null) {
                    onPublicationListeners.openInternalWebBrowser(url);
                }
            }
            @Override
            public void openPublicationViewer(String url, int brochurId, int page) {
                if (onPublicationListeners != null) {
                    onPublicationListeners.openPublicationViewer(url, brochurId, page);
                }
            }
        });
    }

    /**
     * Must run after initBrochure or initPublication, because it registers whichever bridge object
     * those created under the JavaScript name the page uses.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {

        // Only the bridge matching productType is registered, so a brochure page never reaches the
        // publication callbacks and the reverse.
        switch (this.productType) {
            case WISProductTypeBrochure:
                webView.addJavascriptInterface(brochureInterfaces, "SollazoWebInterface");
                break;
            case WISProductTypePublication:
                webView.addJavascriptInterface(publicationInterfaces, "SollazoWebInterface");
                break;
        }

        // Replaces any WebViewClient the caller had already set on this WebView.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView v, int errorCode, String description, String url) {
                webView.loadUrl("");
            }
        });

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to reach the bridge registered above.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 4.1.2; C1905 BuildRecyclerView/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0."
                        + 1847
                        + ".114 Mobile Safari/537.36"
        );
        // DOM storage is enabled so the page can use browser local and session storage.
        webSettings.setDomStorageEnabled(true);

        // With no connection the WebView is configured but nothing is loaded, and no retry happens
        // here.
        if (WISProductServices.isInternetOn(webView.getContext())) {
            webView.loadUrl(url);
        }
    }

    // Public Methods
    public WISWebView productType(@NonNull WISDefinitions.ProductType productType) {
        this.productType = productType;
        return this;
    }

    public WISWebView setBrochureListeners(@NonNull OnBrochureListeners onBrochureListeners) {
        this.onBrochureListeners = onBrochureListeners;
        return this;
    }

    public WISWebView setPublicationListeners(@NonNull OnPublicationListeners onPublicationListeners) {
        this.onPublicationListeners = onPublicationListeners;
        return this;
    }

    /**
     * Entry point after the chained setters; validates productType, webView and url in that order,
     * logging and returning at the first null one.
     */
    public void start() {

        if (productType == null) {
            Log.e("WISWebView", "Product type is null");
            return;
        }

        // The log tag follows the product type; a type matching neither case leaves it null and
        // also skips both init calls below.
        String tag = null;
        switch (productType) {
            case WISProductTypeBrochure:
                tag = "WISBrochureProduct";
                break;
            case WISProductTypePublication:
                tag = "WISPublicationProduct";
                break;
        }

        if (webView == null) {
            Log.e(tag, "WebView is null");
            return;
        }

        if (url == null) {
            Log.e(tag, "URL is null");
            return;
        }

        // The bridge must exist before initWebView registers it, so this initialisation comes
        // first.
        switch (productType) {
            case WISProductTypeBrochure:
                initBrochure();
                break;
            case WISProductTypePublication:
                initPublication();
                break;
        }
        initWebView();
    }

    /**
     * Stores the URL only; nothing loads until start() runs initWebView.
     */
    public WISWebView url(@NonNull String url) {
        this.url = url;
        return this;
    }

    public WISWebView webView(@NonNull WebView webView) {
        this.webView = webView;
        return this;
    }
}
