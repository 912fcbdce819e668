/*
 * Sets up a WebView that shows a page from a URL or raw HTML and exchanges calls with it through a
 * JavaScript object named SollazoWebInterface. The chained setters must run before start().
 * start() checks for an activity, a web view and some content, installs the bridge with a
 * BrochureViewHandler, sets clients and settings, and then either loads the content or shows the
 * offline error views. Download outcomes and token requests come back through the package-private
 * methods, which answer the page with javascript: URLs. Navigations outside the start URL's origin
 * are handed to other apps.
 */
package de.sollazo.weekliwebwidgets.webViews;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISSollazoService;

public class WISWebDocumentBrowser {

    private static final String LOG = "WISDocumentBrowser";

    FragmentActivity activity;
    WebView webView;
    WISDocumentBrowserConf documentConf;
    private String url;
    private String html;
    /**
     * Download-outcome toasts appear only when this is true, and it starts false.
     */
    boolean showToastMessage  = false;
    /**
     * When true and there is no network at start(), the error views are shown instead of loading
     * anything.
     */
    private boolean catchOffline = false;

    public static WISWebDocumentBrowser getInstance(){
        // Each call returns a separate, unconfigured browser.
        return new WISWebDocumentBrowser();
    }

    public WISWebDocumentBrowser activity(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    public WISWebDocumentBrowser catchOffline(boolean value) {
        this.catchOffline = value;
        return this;
    }

    private void offlineActions(){
        String errorText = null;
        // When a conf is present, its failed text is used, and it may be null, which keeps the
        // layout's own text. The resource message is used only without a conf.
        if (documentConf != null){
            errorText = documentConf.getWebContentFailedText() != null?
                    documentConf.getWebContentFailedText() : null;
        } else {
            errorText = activity.getString(R.string.offline_message);
        }
        setOfflineViews(errorText);
    }

    public WISWebDocumentBrowser documentBrowserConf(WISDocumentBrowserConf conf) {
        this.documentConf = conf;
        return this;
    }

    public WISWebDocumentBrowser html(String html) {
        this.html = html;
        return this;
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void start() {
        if (activity ==  null) {
            Log.e(LOG, "Activity is null");
            return;
        }
        if (webView == null) {
            Log.e(LOG, "WebView is null");
            return;
        }
        // If both are set, the URL is loaded and the HTML is ignored.
        if (url == null && html == null) {
            Log.e(LOG, "URL or HTML is null");
            return;
        }
        BrochureViewInterfaces interfaces = new BrochureViewInterfaces();
        interfaces.setBrochureViewListener(new BrochureViewHandler(this));
        // This name must match the object the page script calls and the one used in every
        // javascript: URL here.
        webView.addJavascriptInterface(interfaces, "SollazoWebInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error hides the web view and keeps the error layout's existing text.
                setOfflineViews(null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // Returning false lets the web view load same-origin targets itself.
                if (isSameOrigin(target)) {
                    return false;
                }
                try {
                    // Other targets open in an app for ACTION_VIEW. If no app can handle it, the
                    // failure is logged and the navigation is still blocked.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
                } catch (RuntimeException e) {
                    Log.e(LOG, "No activity for " + target);
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i(LOG, consoleMessage.message());
                // Page console output goes to logcat, and returning true marks it handled.
                return true;
            }
        });

        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        String userAgent = "Mozilla/5.0 (Linux; Android 4.1.2; C1905 BuildRecyclerView/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";
        mWebSettings.setUserAgentString(userAgent);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAllowFileAccess(true);

        // The check runs only when catchOffline is set. Otherwise loading proceeds, and failures
        // reach onReceivedError.
        if (!WISProductServices.isInternetOn(webView.getContext()) && catchOffline) {
            offlineActions();
            return;
        }

        if (this.url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // With HTML content the url field stays null, so isSameOrigin is false for every link
            // and each navigation goes to another app.
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }
    }

    final void onDownloadError(WISDefinitions.ProductType type, int id, int error) {
        // The partly stored product is deleted before the page is told, so a failed document is
        // not left behind.
        WISProductServices.deleteProduct(activity, type, id);
        if (webView != null) {
            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" + id + ",'" +
                    activity.getResources().getText(R.string.download_error) +"')");
        }
        // Codes 1 and 3 show the failed text, which the conf can override. Code 2 shows the
        // storage message. Any other code only notifies the page.
        switch (error) {
            case 1:
            case 3: {
                String message = (String) activity.getResources().getText(R.string.download_error);
                if (documentConf != null  && documentConf.getDownloadFailedText() != null) {
                    message = documentConf.getDownloadFailedText();
                }
                if (showToastMessage){
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
            break;
            case 2: {
                if (showToastMessage){
                    Toast.makeText(activity, activity.getResources().getText(R.string.download_storage_error), Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    final void onDownloadCancel(WISDefinitions.ProductType type, int id) {
        // The page receives the same error call and download_error text as a failure, while the
        // toast shows the cancel text.
        WISProductServices.deleteProduct(activity, type, id);
       if (webView != null){
           webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError(" + id + ",'" +
                   activity.getResources().getText(R.string.download_error) +"')");
       }
        String message = (String) activity.getResources().getText(R.string.download_cancel);
        if (documentConf != null && documentConf.getDownloadCancelledText() != null) {
            message = documentConf.getDownloadCancelledText();
        }
        if (showToastMessage){
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    final void setAccessToken(){
        if (webView == null){
            return;
        }
        // The token is wrapped in single quotes so it reaches the page as a JavaScript string. The
        // call is posted because requests arrive on the bridge thread.
        String secret  = "'" + WISSollazoService.getInstance().createAccessToken(activity) + "'";
        webView.post(() -> webView.loadUrl("javascript:SollazoWebInterface.setAccessToken("+secret+")"));
    }

    public WISWebDocumentBrowser url(String url) {
        this.url = url;
        return this;
    }

    private boolean isSameOrigin(String target) {
        if (url == null || target == null) {
            return false;
        }
        Uri start = Uri.parse(url);
        Uri next = Uri.parse(target);
        String scheme = next.getScheme();
        if ("file".equalsIgnoreCase(start.getScheme())) {
            return "file".equalsIgnoreCase(scheme);
        }
        return start.getHost() != null && start.getHost().equalsIgnoreCase(next.getHost())
                && scheme != null && (scheme.equalsIgnoreCase(start.getScheme()) || scheme.equalsIgnoreCase("https"));
    }

    /**
     * This needs the layouts lyErrorCnt and tvErrorText in the activity. Without them only the web
     * view is hidden. Tapping the error area finishes the activity.
     */
    private void setOfflineViews(String errorText) {
        webView.setVisibility(View.GONE);
        LinearLayout contentLy = activity.findViewById(R.id.lyErrorCnt);
        if (contentLy != null){
            contentLy.setVisibility(View.VISIBLE);
            contentLy.setOnClickListener(v -> activity.finish());
            TextView textView = activity.findViewById(R.id.tvErrorText);
            if (errorText != null){
                textView.setText(errorText);
            }
        }
    }

    public WISWebDocumentBrowser webView(WebView webView) {
        this.webView = webView;
        return this;
    }


    /**
     * The annotated methods can be called from page script. Each one forwards to the listener when
     * it is set and does nothing otherwise.
     */
    public static class BrochureViewInterfaces {
        public interface OnBrochureViewListener {
            void onExternalWebBrowser(String url);
            void onInternalWebBrowser(String url);
            void onShareLink(String link, String title, String message);
            void onClose();
            void onDownloadDocument(String url, int type);
            void onOfflineDocument(int id, int type);
            void onRequestAccessToken();
            void onSetAccessTokenFailedWithError(int error, String message);
        }

        public void setBrochureViewListener(OnBrochureViewListener listener) {
            this.onBrochureViewListener = listener;
        }

        public OnBrochureViewListener onBrochureViewListener;
        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onExternalWebBrowser(url);
            }
        }

        @JavascriptInterface
        public void shareLink(String link, String title, String message, float x, float y) {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onShareLink(link, title, message);
            }
        }

        @JavascriptInterface
        public void  requestAccessToken() {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onRequestAccessToken();
            }
        }

        @JavascriptInterface
        public void  closeBrochureViewer() {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onClose();
            }
        }

        @JavascriptInterface
        public void  downloadDocument(String url, int type) {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onDownloadDocument(url, type);
            }
        }

        @JavascriptInterface
        public void  offlineDocumentForIdentifier(int id, int type) {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onOfflineDocument(id, type);
            }
        }

        @JavascriptInterface
        public  void openInternalWebBrowser(String url)
        {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onInternalWebBrowser(url);
            }
        }

        @JavascriptInterface
        public  void setAccessTokenFailedWithError(int error, String message)
        {
            if (onBrochureViewListener != null){
                onBrochureViewListener.onSetAccessTokenFailedWithError(error, message);
            }
        }
    }
}
