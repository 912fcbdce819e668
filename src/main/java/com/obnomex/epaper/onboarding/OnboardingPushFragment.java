package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.R;
import com.obnomex.epaper.menu.MenuPushFragment;

/**
 * onboarding page with the push switches of the menu
 */
public class OnboardingPushFragment extends MenuPushFragment {

    @Override
    protected int getLayoutId() {
        // Same switches and behaviour as the menu page, in the onboarding layout.
        return R.layout.onboarding_push_fragment;
    }
}
