package com.obnomex.p4p;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the P4P web views: the app may handle a link first (App.webViewShouldOverrideUrlLoading).
 */
public class P4PWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        App app = App.get();
        if (app != null && app.webViewShouldOverrideUrlLoading(view, url))
            return true;
        return super.shouldOverrideUrlLoading(view, url);
    }
}
