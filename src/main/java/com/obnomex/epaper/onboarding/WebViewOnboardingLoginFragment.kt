/*
 * Once web login succeeds during onboarding, this pushes region selection when the app supports
 * several regions and more than one region group exists, and otherwise pushes the
 * push-notification step.
 */
package com.obnomex.epaper.onboarding

import com.obnomex.epaper.BaseApp
import com.obnomex.epaper.menu.WebLoginFragment

class WebViewOnboardingLoginFragment : WebLoginFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): WebViewOnboardingLoginFragment {
            return WebViewOnboardingLoginFragment()
        }
    }

    private val dbgTag = WebViewOnboardingLoginFragment::class.simpleName

    override fun onLoggedIn() {
        // A null region model or a null group list falls through to the push step.
        if(BaseApp.get().regionModel() != null && BaseApp.get().regionModel().regionGroups != null
                && BaseApp.get().regionModel().regionGroups.size > 1 && BaseApp.get().supportsMultipleRegions()) {
            navigationFragment.pushFragment(OnboardingRegionFragment(), this, true)
        } else {
            navigationFragment.pushFragment(OnboardingPushFragment(), this, true)
        }
    }
}
