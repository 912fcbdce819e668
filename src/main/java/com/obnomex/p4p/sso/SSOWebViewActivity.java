package com.obnomex.p4p.sso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PWebViewClient;

/**
 * Shows the login page of the SSO server. The page ends on a url with the P4P SSO id (SSO.PARAM_SSO_ID),
 * a close:// url closes the page without login.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SSOWebViewActivity extends Activity {

    public static final String EXTRA_CLEAR_COOKIES = "EXTRA_CLEAR_COOKIES";

    private WebView mWebView;

    /**
     * @param clearCookies true: forget the cookies of earlier logins
     */
    public static void showWebView_Login(Activity activity, boolean clearCookies) {
        Intent intent = new Intent(activity, SSOWebViewActivity.class);
        // The flag is read in onCreate, where cookies are removed before the login page loads, so
        // the page sees no cookies from an earlier login.
        intent.putExtra(EXTRA_CLEAR_COOKIES, clearCookies);
        activity.startActivity(intent);
    }

    class LoginWebClient extends P4PWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("close://")) {
                finish();
                return true;
            }
            // Every navigated url is checked, not only the last one; as soon as one holds the id,
            // the login ends and that url is not loaded.
            String ssoId = Uri.parse(url).getQueryParameter(SSO.PARAM_SSO_ID);
            if (ssoId != null) {
                SSO sso = App.get().sso();
                // If the SSO object is gone by now, the id is dropped but the screen still closes.
                if (sso != null)
                    sso.ssoIdReceived(ssoId, true);
                finish();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SSO sso = App.get().sso();
        // Without an SSO object there is no login url to load, so the activity closes before any
        // view is built.
        if (sso == null) {
            finish();
            return;
        }
        if (getIntent().getBooleanExtra(EXTRA_CLEAR_COOKIES, false))
            CookieManager.getInstance().removeAllCookies(null);

        mWebView = new WebView(this);
        mWebView.setWebViewClient(new LoginWebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        setContentView(mWebView);
        mWebView.loadUrl(sso.getLoginUrl());
    }

    @Override
    public void onBackPressed() {
        // mWebView stays null when onCreate returned early, hence the null check before asking for
        // history.
        if (mWebView != null && mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GlobalAppMonitor.componentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.componentStop(this);
    }
}
