package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.epaper.R;

/**
 * first onboarding page of apps without external subscription: a welcome page without login form,
 * the Next button goes on like after a login
 */
public class OnboardingEmptyLoginFragment extends OnboardingLoginFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called: only this welcome layout is inflated, and the fragment
        // holds no input views.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_empty_login_fragment;
    }

    @Override
    public void hideKeyboard() {
        // no input fields
    }
}
