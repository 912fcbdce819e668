/*
 * Hosts a web view in a dialog-style fragment that shows a URL, raw HTML, or plain text wrapped
 * into a themed HTML page, chosen from its arguments. onCreateView inflates the layout and wires
 * the optional history buttons, and onViewCreated configures the web view and attaches both
 * clients. onResume then loads the content once, tracked by mContentLoaded, which onDestroyView
 * resets. The web view client toggles the progress indicator, fills an empty title, refreshes the
 * navigation buttons around each page load and closes the fragment for close-scheme links.
 * handleBackPressed steps back through web history while it can.
 */
package com.obnomex.epaper;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.base.BaseDialogFragment;
import com.obnomex.epaper.base.BaseWebViewClient;

public class WebViewFragment extends BaseDialogFragment implements View.OnClickListener{
    protected View mLoadingProgressBar;
    private View mNavigationBackButton;
    private View mNavigationForwardButton;
    protected View mRootView;
    protected WebView mContentWebView;
    /**
     * True once loadContent has issued a load; it is cleared when the view is destroyed so that a
     * recreated view loads again.
     */
    protected boolean mContentLoaded = false;

    /**
     * Formats a color as six hex digits after the mask drops the alpha byte, so 0xFF336699 becomes
     * #336699.
     */
    public static final String HEX_COLOR_FORMAT = "#%06X";
    public static final int HEX_COLOR_MASK = 0xFFFFFF;

    public static final String EXTRA_TITLE = "extraTitle";
    public static final String EXTRA_DATA = "extraData";
    public static final String EXTRA_DATA_PLAIN = "extraDataPlain";
    public static final String EXTRA_URL = "extraUrl";

    /**
     * Extends the base client by supplying the hosting activity it asks for, and updates this
     * fragment's views around page loads.
     */
    private WebViewClient mWebViewClient  = new BaseWebViewClient() {

        @Override
        public FragmentActivity getActivity() {
            return WebViewFragment.this.getActivity();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(mLoadingProgressBar  != null){
                mLoadingProgressBar.setVisibility(View.INVISIBLE);
            }
            // The title is set only while the text view reports null text, so an existing title is
            // not overwritten.
            if(mTitleTextView != null && mTitleTextView.getText() == null){
                mTitleTextView.setText(getTitle());
            }

            // Refreshes the navigation buttons, because the finished load may have changed the
            // back and forward history.
            updateBackButton();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if(mLoadingProgressBar != null){
                mLoadingProgressBar.setVisibility(View.VISIBLE);
            }

            updateBackButton();

        }



        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url != null){
                Uri uri = Uri.parse(url);
                if(uri.getScheme() != null
                        && uri.getScheme().equalsIgnoreCase("close")){
                    //"close://something"
                    //-> closes this layer like the back button does
                    onBackButtonClicked();
                    return true;
                }
            }

            // The close scheme takes priority over the base client's handling, which takes
            // priority over the subclass hook; returning false lets the web view load the URL
            // itself.
            if(super.shouldOverrideUrlLoading(view,url)){
                return true;
            }

            return handleOverrideUrlLoading(url);

        }



    };

    /**
     * Hook for subclasses to claim URLs the base client left alone; returning true stops the web
     * view from loading the URL.
     */
    protected boolean handleOverrideUrlLoading(String url){
        return false;
    }


    /**
     * Fills an empty title during loading as well, not only when the page finishes, using the same
     * null-text rule.
     */
    private WebChromeClient mWebViewChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                if(mTitleTextView != null && mTitleTextView.getText() == null){
                    mTitleTextView.setText(getTitle());
                }
                
            }

        };

    /**
     * A subclass may return another layout, but it must still contain the content web view and the
     * main container, because those two are used without null checks.
     */
    protected int getLayoutId(){
        return R.layout.webview_fragment;
    }

    /**
     * Wraps plain text in a single paragraph with a fixed, non-zoomable viewport and paints the
     * body with the theme background color.
     */
    private String createHtml(String html){
        return "<!DOCTYPE html><html><head>"
                + "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=0;\"/>"
                + "</head><body style=\"background-color:" + String.format(HEX_COLOR_FORMAT, (ContextCompat.getColor(getContext(), R.color.colorBackground) & HEX_COLOR_MASK) )+ ";\"><p>" + html + "</p></body></html>";
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment framework adds the
        // returned view itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);

        mLoadingProgressBar = mRootView.findViewById(R.id.webview_ProgressView);
        mContentWebView = mRootView.findViewById(R.id.webview_ContentWebView);


        mNavigationBackButton = mRootView.findViewById(R.id.webview_navigationBackButton);
        // The navigation buttons are optional in the layout; when present, both send their clicks
        // to onClick.
        if(mNavigationBackButton != null){
           mNavigationBackButton.setOnClickListener(this);
        }
        mNavigationForwardButton = mRootView.findViewById(R.id.webview_navigationForwardButton);
        if(mNavigationForwardButton != null){
           mNavigationForwardButton.setOnClickListener(this);
        }

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets onResume load the arguments again into the new web view after the view is
        // recreated.
        mContentLoaded = false;
    }



    @Override
    public void onPause() {
        super.onPause();
        mContentWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mContentWebView.onResume();
        // Content is loaded only after onViewCreated has attached the clients, and only once per
        // view.
        if (!mContentLoaded) {
            loadContent();
        }

    }

    /**
     * Picks the first argument present, in the order URL, raw HTML, plain text. With no arguments
     * or none of these keys, nothing loads and mContentLoaded stays false, so every resume tries
     * again.
     */
    protected void loadContent() {
        if (getArguments() != null) {
            if (getArguments().getString(EXTRA_URL) != null) {
                String url = getArguments().getString(EXTRA_URL);
                mContentWebView.loadUrl(url);
                mContentLoaded = true;
            } else if (getArguments().getString(EXTRA_DATA) != null) {
                mContentWebView.loadDataWithBaseURL(null, getArguments().getString(EXTRA_DATA), "text/html",
                        "utf-8", null);
                mContentLoaded = true;
            } else if (getArguments().getString(EXTRA_DATA_PLAIN) != null) {
                mContentWebView.loadDataWithBaseURL("", createHtml(getArguments().getString(EXTRA_DATA_PLAIN)),
                        "text/html; charset=utf-8", "utf-8", null);
                mContentLoaded = true;
            }
        }

    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Apply the system bar insets as top and bottom padding
        View rootView = view.findViewById(R.id.main_container);
        // Keeps the existing left and right padding and returns the insets unconsumed, so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            int bottomInsetHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
            int topInsetHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(v.getPaddingLeft(), topInsetHeight, v.getPaddingRight(), bottomInsetHeight);
            return insets;
        });

        // Requests a new inset pass so the listener runs even if insets were already dispatched
        // before it was set.
        ViewCompat.requestApplyInsets(rootView);

       
        // Each newly created view starts with cleared cache, form data and history.
        mContentWebView.clearCache(true);
        mContentWebView.clearFormData();
        mContentWebView.clearHistory();
        mContentWebView.getSettings().setJavaScriptEnabled(true);
        mContentWebView.getSettings().setDomStorageEnabled(true);
        mContentWebView.getSettings().setAllowFileAccess(true);
        mContentWebView.getSettings().setBuiltInZoomControls(true);
        mContentWebView.getSettings().setUseWideViewPort(true);
        // Scale 1 is the smallest, so with the wide viewport the page opens fitted to the width.
        // Pinch zoom stays on while the on-screen zoom controls are hidden.
        mContentWebView.setInitialScale(1);
        mContentWebView.getSettings().setDisplayZoomControls(false);
        mContentWebView.setWebViewClient(mWebViewClient);
        mContentWebView.setWebChromeClient(mWebViewChromeClient);
        // A transparent background lets the layout behind the web view show through until the
        // content paints.
        mContentWebView.setBackgroundColor(Color.TRANSPARENT);
        mContentWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


    }


    @Override
    protected void onBackButtonClicked() {
        // Inside a navigation stack the fragment pops itself; shown on its own, it dismisses as a
        // dialog.
        if (getNavigationFragment() != null) {
            getNavigationFragment().popFragment();
        } else {
            dismiss();
        }
    }

    @Override
    public boolean canHandleBackPressed() {
        // Returns true only while web history has an earlier page, which is exactly when
        // handleBackPressed consumes the press.
        return mContentWebView.canGoBack();
    }

    @Override
    public boolean handleBackPressed() {
        if (mContentWebView.canGoBack()) {
            mContentWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by view identity, and each button does nothing when its direction has
        // no history.
        if(v == mNavigationBackButton){
            if(mContentWebView.canGoBack()){
                mContentWebView.goBack();
            }
        }else if(v == mNavigationForwardButton){
            if(mContentWebView.canGoForward()){
                mContentWebView.goForward();
            }
        }
    }

    @Override
    protected void updateBackButton() {
        // The inherited back button is made visible on every update, regardless of web history.
        if (mBackButton != null) {
            mBackButton.setVisibility(View.VISIBLE);
        }

        if (mNavigationBackButton != null) {
            // Back is shown whenever any history exists, but it is disabled and dimmed to half
            // opacity when only forward is possible. Example: with pages 1 and 2 visited and then
            // one step back, canGoBack is false and canGoForward is true, so back is visible,
            // disabled and at 0.5 alpha, and forward is visible.
            mNavigationBackButton.setVisibility((mContentWebView.canGoBack()||mContentWebView.canGoForward())?View.VISIBLE:View.INVISIBLE);
            mNavigationBackButton.setEnabled(mContentWebView.canGoBack());
            mNavigationBackButton.setAlpha(mContentWebView.canGoBack()?1.0f:0.5f);
        }
        if (mNavigationForwardButton != null) {
            mNavigationForwardButton.setVisibility((mContentWebView.canGoForward())?View.VISIBLE:View.INVISIBLE);
        }
    }

    @Override
    protected String getTitle() {
        // The argument title wins; otherwise the page's own title is used, or null before the web
        // view exists.
        if (getArguments() != null && getArguments().getString(EXTRA_TITLE) != null) {
            return getArguments().getString(EXTRA_TITLE);
        }

        if (mContentWebView != null) {
            return mContentWebView.getTitle();
        }
        return null;
    }
}
