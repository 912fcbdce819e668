package com.obnomex.epaper.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;

/**
 * Container fragment with its own back stack of child fragments (menu, onboarding).
 * The layout of a subclass must hold a container view with the id navigation_container.
 */
public abstract class NavigationFragment extends Fragment {

    protected View mBackButton;

    private final FragmentManager.OnBackStackChangedListener mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // The back button only exists while the view does; stack changes without a view are
            // skipped.
            if (getView() != null) {
                updateBackButton();
            }
        }
    };

    /**
     * the first fragment of the back stack, created once when the view is created
     */
    public abstract Fragment getBaseFragment();

    public MainActivity getMainActivity() {
        return BaseFragment.mainActivityOf(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // Added here and removed in onDestroyView, so each view has one listener.
        fm.addOnBackStackChangedListener(mBackStackListener);
        // After recreation the child manager restores its fragments itself; adding the base again
        // would stack a second one.
        if (fm.findFragmentById(R.id.navigation_container) == null) {
            Fragment base = getBaseFragment();
            if (base != null) {
                // commitNow puts the base into the container before updateBackButton reads the
                // current fragment.
                fm.beginTransaction().add(R.id.navigation_container, base).commitNow();
            }
        }
        updateBackButton();
    }

    @Override
    public void onDestroyView() {
        getChildFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        super.onDestroyView();
    }

    /**
     * shows the fragment f on top of the back stack
     * @param from the fragment that asks for it; ignored when it is already gone
     */
    public void pushFragment(Fragment f, Fragment from, boolean animate) {
        // A commit after the state was saved would throw, so the request is dropped instead of
        // queued.
        if (f == null || !isAdded() || getChildFragmentManager().isStateSaved()) {
            return;
        }
        // A push asked for by a fragment that is already leaving (e.g. a late callback) is
        // ignored.
        if (from != null && (!from.isAdded() || from.isRemoving())) {
            return;
        }
        // Hide the keyboard while its fragment is still shown; once it is replaced its input view
        // is gone.
        if (from instanceof HideableKeyboard) {
            ((HideableKeyboard) from).hideKeyboard();
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.replace(R.id.navigation_container, f);
        // Each push adds one entry, so popFragment returns to the fragment that was replaced.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * goes back to the previous fragment
     * @return false if there is nothing to go back to
     */
    public boolean popFragment() {
        if (!isAdded() || getChildFragmentManager().isStateSaved()) {
            return false;
        }
        FragmentManager fm = getChildFragmentManager();
        // The base fragment is not on the back stack; with no entries there is nothing to pop.
        if (fm.getBackStackEntryCount() <= 0) {
            return false;
        }
        Fragment current = getCurrentFragment();
        if (current instanceof HideableKeyboard) {
            ((HideableKeyboard) current).hideKeyboard();
        }
        // The pop runs asynchronously; the back stack listener then updates the back button.
        fm.popBackStack();
        return true;
    }

    public Fragment getCurrentFragment() {
        if (!isAdded()) {
            return null;
        }
        return getChildFragmentManager().findFragmentById(R.id.navigation_container);
    }

    public boolean canHandleBackPressed() {
        if (!isAdded()) {
            return false;
        }
        Fragment current = getCurrentFragment();
        if (current instanceof BaseFragment && ((BaseFragment) current).canHandleBackPressed()) {
            return true;
        }
        if (current instanceof BaseDialogFragment && ((BaseDialogFragment) current).canHandleBackPressed()) {
            return true;
        }
        // Shown when the child handles back itself or there is an entry to pop.
        return getChildFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * lets the current fragment handle the back press first, then pops the back stack
     * @return false if nothing was done (the caller may close the container)
     */
    public boolean handleBackPressed() {
        // The current child gets the press first; the stack is only popped when it declines.
        Fragment current = getCurrentFragment();
        if (current instanceof BaseFragment && ((BaseFragment) current).handleBackPressed()) {
            return true;
        }
        if (current instanceof BaseDialogFragment && ((BaseDialogFragment) current).handleBackPressed()) {
            return true;
        }
        return popFragment();
    }

    public void updateBackButton() {
        if (mBackButton != null) {
            // INVISIBLE keeps the button's space, so the layout does not shift.
            mBackButton.setVisibility(canHandleBackPressed() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
