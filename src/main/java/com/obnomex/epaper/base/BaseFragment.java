package com.obnomex.epaper.base;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;

/**
 * Base of the screens shown inside a NavigationFragment (menu, onboarding)
 */
public class BaseFragment extends Fragment {

    public MainActivity getMainActivity() {
        return mainActivityOf(this);
    }

    /**
     * the NavigationFragment holding this fragment in its back stack, or null
     */
    public NavigationFragment getNavigationFragment() {
        return navigationFragmentOf(this);
    }

    /**
     * Returns null when the fragment is detached or hosted by another activity.
     */
    static MainActivity mainActivityOf(Fragment fragment) {
        if (fragment.getActivity() instanceof MainActivity) {
            return (MainActivity) fragment.getActivity();
        }
        return null;
    }

    /**
     * Walks up through nested child fragments to the nearest NavigationFragment. Returns null when
     * none holds the fragment.
     */
    static NavigationFragment navigationFragmentOf(Fragment fragment) {
        Fragment parent = fragment.getParentFragment();
        while (parent != null) {
            if (parent instanceof NavigationFragment) {
                return (NavigationFragment) parent;
            }
            parent = parent.getParentFragment();
        }
        return null;
    }

    /**
     * true if the fragment itself consumes a back press (see handleBackPressed())
     */
    public boolean canHandleBackPressed() {
        return false;
    }

    /**
     * @return true if the back press was consumed by the fragment
     */
    public boolean handleBackPressed() {
        return false;
    }

    public boolean isSmartphone() {
        return !App.get().ANDROID_TABLET();
    }

    protected void hideKeyboard(View view) {
        // A view is needed for its window token. Returns without action when the view is null or
        // the fragment is detached.
        if (view == null || getContext() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
