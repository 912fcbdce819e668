/*
 * A login step for the onboarding that reuses the menu login screen with its own layout and no
 * autofocus. After a successful login it advances the container itself, using the same
 * region-or-push rule as the onboarding next button. Back presses are never handled by this step.
 */
package com.obnomex.epaper.onboarding;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.menu.MenuLoginFragment;

public class OnboardingLoginFragment extends MenuLoginFragment {

    @Override
    public boolean handleBackPressed() {
        return false;
    }


    @Override
    protected void onLoggedIn() {
        hideKeyboard();

        // Same condition as the container's next button: the region step only for more than one
        // region group with multi-region support, and the push step otherwise.
        if(BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups()!= null && BaseApp.get().regionModel().getRegionGroups().size() > 1 && BaseApp.get().supportsMultipleRegions()){
            getNavigationFragment().pushFragment(new OnboardingRegionFragment(), this, true);
        }else{
            getNavigationFragment().pushFragment(new OnboardingPushFragment(), this, true);
        }
    }

    @Override
    protected boolean shouldAutoFocus() {
        return false;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_login_fragment;
    }
}
