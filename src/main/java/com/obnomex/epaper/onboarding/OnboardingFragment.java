/*
 * Runs the onboarding flow as a navigation container whose shared next and back buttons move
 * between child steps. The root step depends on external SSO and the cached subscription type.
 * Next then pushes login, then region (only with several region groups), then push, then tutorial
 * (only if a tutorial path exists), and close() ends the flow. A splash view covers everything
 * until refreshState runs, either at once on resume when app state exists or one second after the
 * "evAppInitDone" event. updateBackButton derives button labels and visibility, and logo
 * visibility, from the current child.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;

public class OnboardingFragment extends NavigationFragment implements View.OnClickListener, EvReceiver {

    /**
     * Written as true by close(); refreshState reads it, so on later starts the onboarding hides
     * itself instead of showing the splash-to-region path.
     */
    public static final String PREF_ONBOARDING_SHOWED = "prefOnboardingShowed";

    protected View mSplashView;
    protected View mLogoView;
    protected Button mNextButton;

    /**
     * Returning false also makes updateBackButton hide the back button on those two steps, so the
     * blocked case is never offered to the user.
     */
    @Override
    public boolean canHandleBackPressed() {
        //ohne externes SSO kann man im Onboarding aus Login- und Regionsauswahl nicht zurückgehen
        if (!BaseApp.get().hasExternalSSO() && (getCurrentFragment() instanceof OnboardingEmptyLoginFragment  || getCurrentFragment() instanceof OnboardingRegionFragment)) {
            return false;
        } else {
            return super.canHandleBackPressed();
        }
    }


    /**
     * Hides the onboarding first and then persists the flag with apply(), so the write is
     * asynchronous and does not block the UI thread.
     */
    public void close() {
        getMainActivity().hideOnboardingFragment(true);
        App.editPreferences().putBoolean(PREF_ONBOARDING_SHOWED, true).apply();
    }


    /**
     * Picks the first step: the empty login without external SSO, the web view login when the
     * cached external subscription is an ErasmoV4ExternalAbo, and the native login otherwise.
     */
    @Override
    public Fragment getBaseFragment() {
        if (!BaseApp.get().hasExternalSSO() ) {
            return new OnboardingEmptyLoginFragment();
        } else if (BaseApp.get().createExternalAboFromCache() instanceof ErasmoV4ExternalAbo) {
            return  WebViewOnboardingLoginFragment.newInstance();
        }
         else {
            return new OnboardingLoginFragment();
        }
    }



    @Override
    public void onClick(View v) {
        // When handleBackPressed reports that it did not handle the press, there is no step to go
        // back to, so the whole activity is finished.
        if (v == mBackButton) {
            if (!handleBackPressed()) {
                getMainActivity().finish();
            }
        } else if (v == mNextButton) {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment != null) {
                // Both login variants share one rule: the region step is shown only when the
                // region model and its groups exist, there are more than one group, and multiple
                // regions are supported. For example, 2 groups with support go to the region step,
                // while 1 group goes straight to the push step.
                if (currentFragment instanceof WebViewOnboardingLoginFragment || currentFragment instanceof OnboardingLoginFragment) {
                    if(BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getRegionGroups()!= null && BaseApp.get().regionModel().getRegionGroups().size() > 1 && BaseApp.get().supportsMultipleRegions()){
                        pushFragment(new OnboardingRegionFragment(), currentFragment, true);
                    }else{
                        pushFragment(new OnboardingPushFragment(), currentFragment, true);
                    }

                    // The tracked label is the button text, which updateBackButton sets to either
                    // the plain next text or the continue-without-login text.
                    BaseApp.get().getGA().trackEvent("buttonClick", "Anmeldung", mNextButton.getText().toString(), null);
                } else if (currentFragment instanceof OnboardingRegionFragment) {
                    pushFragment(new OnboardingPushFragment(), currentFragment, true);
                } else if (currentFragment instanceof OnboardingPushFragment) {
                    // The tutorial is shown only if every link from app state through the main
                    // JSON and the hello message down to the tutorial path is non-null; otherwise
                    // the flow ends after the push step.
                    if (App.get().getState() != null && App.get().getState().getMainJSON() != null && App.get().getState().getMainJSON().getHelloMessageObject()!=null && BaseApp.get().getState().getMainJSON().getHelloMessageObject().getTutorialMessagePath() != null) {
                        pushFragment(new OnboardingTutorialFragment(), currentFragment, true);
                    } else {
                        close();
                    }
                } else if (currentFragment instanceof OnboardingTutorialFragment) {
                    close();
                }
            }
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.onboarding_fragment, container, false);
        // The back button is assigned here, so supportsBackPress reports true only once the view
        // has been created.
        mBackButton = view.findViewById(R.id.onboarding_backBtn);
        mBackButton.setOnClickListener(this);
        mNextButton = view.findViewById(R.id.onboarding_nextBtn);
        mNextButton.setOnClickListener(this);
        mSplashView = view.findViewById(R.id.onboarding_splash);
        // The splash starts visible on every view creation and stays up until refreshState hides
        // it or hides the whole onboarding.
        mSplashView.setVisibility(View.VISIBLE);
        mLogoView = view.findViewById(R.id.onboarding_logo);
        //Layouts ohne Logo nutzen den Header
        if(mLogoView == null) {
            // mLogoView can still be null if the layout has neither view, which is why
            // updateBackButton checks it before use.
            mLogoView = view.findViewById(R.id.onboarding_headerLayout);
        }
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // When app state is already loaded, refresh without delay; otherwise the splash stays
        // until uiEvent receives the init event.
        if (App.get().getState() != null && getView() != null) {
            refreshState(false);
        }
        // The registration lets uiEvent receive the init-done event and hand it to refreshState
        // with the one-second delay.
        EV.register("evAppInitDone", this);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                // Only the bottom padding follows the system-bar inset, so the bottom buttons sit
                // above the navigation bar, and the other padding is kept as it is.
                int bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
                return insets;
            }
        });

        // Asks for an inset pass so the listener runs for the newly created view.
        ViewCompat.requestApplyInsets(view);
    }


    /**
     * If onboarding was already completed, the whole onboarding is hidden; otherwise only the
     * splash is hidden. With waitForAppinit the action is posted to the view with a 1000 ms delay,
     * and that path needs getView() to be non-null.
     */
    protected void refreshState(boolean waitForAppinit) {
        if (App.getPreferences().getBoolean(PREF_ONBOARDING_SHOWED, false)) {
            if (waitForAppinit) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After the delay the fragment may no longer have an activity, so the hide
                        // is skipped in that case.
                        if (getMainActivity() != null) {
                            getMainActivity().hideOnboardingFragment(true);
                        }
                    }
                }, 1000);
            } else {
                getMainActivity().hideOnboardingFragment(true);
            }
        } else {
            if (waitForAppinit) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screen is tracked only while the splash is still visible, so a
                        // second refresh does not log it twice.
                        if (mSplashView.getVisibility() == View.VISIBLE) {
                            BaseApp.get().getGA().trackScreen("Zeitung auswa\u0308hlen");
                        }
                        mSplashView.setVisibility(View.INVISIBLE);
                    }
                }, 1000);
            } else {
                if (mSplashView.getVisibility() == View.VISIBLE) {
                    BaseApp.get().getGA().trackScreen("Zeitung auswa\u0308hlen");
                }
                mSplashView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * This is true once onCreateView has assigned a back button.
     */
    public boolean supportsBackPress() {
        return (mBackButton != null);
    }


    @Override
    public boolean uiEvent(String type, Object e) {
        // Events that arrive while the fragment is detached are ignored and reported as unhandled.
        if (!isAdded() || isDetached()) {
            return false;
        }

        if (type != null && type.equalsIgnoreCase("evAppInitDone")) {
            // A delay of one second is used here, as opposed to the immediate refresh in onResume.
            refreshState(true);
        }
        return true;
    }


    @Override
    public void updateBackButton() {
        if (canHandleBackPressed()) {
            mBackButton.setVisibility(View.VISIBLE);
        } else {
            mBackButton.setVisibility(View.INVISIBLE);
        }
        Fragment currentFragment = getCurrentFragment();
        // By precedence this reads as (child non-null and not a login step) or no external SSO. So
        // the plain next text appears on every later step and whenever SSO is absent, and the
        // without-login text appears only on a login step when SSO exists.
        if (currentFragment != null && !(currentFragment instanceof WebViewOnboardingLoginFragment) && !(currentFragment instanceof OnboardingLoginFragment) || !BaseApp.get().hasExternalSSO()) {
            mNextButton.setText(R.string.next);
        } else {
            mNextButton.setText(R.string.onboarding_next_without_login);
        }

        // On the region step, next stays hidden until a region PDF group is selected;
        // OnboardingRegionFragment calls this method again on every region change.
        if (currentFragment instanceof OnboardingRegionFragment && BaseApp.get().regionModel().getSelectedRegionPdfGroup() == null) {
            mNextButton.setVisibility(View.INVISIBLE);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
        }

        if (mLogoView != null) {
            // The logo or header is hidden only on the tutorial step, which gives that step more
            // room.
            if (currentFragment instanceof OnboardingTutorialFragment) {
                mLogoView.setVisibility(View.GONE);
            } else {
                mLogoView.setVisibility(View.VISIBLE);
            }
        }
    }

}
