/*
 * Shows the tutorial page of the main JSON's hello message in a web view and marks that message as
 * shown. Pause and resume are passed on to the web view. Back first goes through the web view's
 * history before the host handles it.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.BaseWebViewClient;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.HelloMessage;

/**
 * last onboarding page: the tutorial of the main JSON's hello messages (Tutorial)
 */
public class OnboardingTutorialFragment extends BaseFragment {

    private WebView mWebView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_tutorial_fragment, container, false);
        mWebView = view.findViewById(R.id.onboarding_tutorial_webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // File access lets loadUrl open file: paths as well as web pages.
        mWebView.getSettings().setAllowFileAccess(true);
        // The client gets its activity from this fragment, so it follows the fragment's current
        // host.
        mWebView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public FragmentActivity getActivity() {
                return OnboardingTutorialFragment.this.getActivity();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no state or main JSON the hello message is null, nothing is loaded and the page
        // stays empty.
        HelloMessage helloMessage = getHelloMessage();
        String path = (helloMessage != null) ? helloMessage.getTutorialMessagePath() : null;
        if (path != null) {
            mWebView.loadUrl(path);
            try {
                // the tutorial was shown, no need to show it again as hello message
                helloMessage.setTutorialMessageShowed();
            } catch (Throwable e) {
                // A failure here is only printed; the tutorial stays loaded.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mWebView is set in onCreateView, so it is present whenever the view exists.
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public boolean canHandleBackPressed() {
        // Uses the same test as handleBackPressed, so the host knows in advance whether back will
        // move through the web history.
        return mWebView != null && mWebView.canGoBack();
    }

    @Override
    public boolean handleBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // Without history, false leaves back handling to the caller.
        return false;
    }

    private HelloMessage getHelloMessage() {
        if (App.get().getState() != null && App.get().getState().getMainJSON() != null) {
            return App.get().getState().getMainJSON().getHelloMessageObject();
        }
        return null;
    }
}
