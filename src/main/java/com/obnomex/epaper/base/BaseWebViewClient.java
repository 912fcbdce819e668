/*
 * Decides, for each link a WebView is about to follow, whether it loads in the WebView or goes to
 * another app. Web-like schemes and URLs without a scheme stay in the WebView. Every other scheme
 * is turned into an intent and started from the activity that subclasses supply through
 * getActivity.
 */
package com.obnomex.epaper.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

/**
 * WebViewClient of the app's web layers: links that are no web pages (mailto:, tel:, market: ...)
 * are handed to the system; web pages stay in the WebView.
 */
public abstract class BaseWebViewClient extends WebViewClient {

    public abstract FragmentActivity getActivity();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("file") || scheme.equalsIgnoreCase("about")
                || scheme.equalsIgnoreCase("data") || scheme.equalsIgnoreCase("javascript")) {
            // Returning false lets the WebView load these URLs itself.
            return false;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Without an activity the link is still consumed, so the WebView never tries to load a
            // non-web scheme.
            return true;
        }
        try {
            Intent intent;
            if (scheme.equalsIgnoreCase("mailto")) {
                intent = new Intent(Intent.ACTION_SENDTO, uri);
            } else if (scheme.equalsIgnoreCase("intent")) {
                // An intent: URL is parsed into its intent and limited to browsable activities;
                // its component and selector are cleared so the link cannot name an activity
                // directly.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A failure to start the intent is only logged; the link counts as handled either way.
        return true;
    }
}
