/*
 * Navigation container for the menu screens, with MenuMainFragment at the base of its stack. The
 * top bar holding the back button is shown only when there is something to go back to. Tapping
 * back pops a child screen, or closes the whole menu when nothing can be popped. An argument flag
 * makes back close the menu right away, without popping.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.R;
import com.obnomex.epaper.base.HideableKeyboard;
import com.obnomex.epaper.base.NavigationFragment;

import java.util.Iterator;
import java.util.List;

public class MenuFragment extends NavigationFragment implements View.OnClickListener {

	public static final String ACTION_SHOW_REGION = "showRegion";
	public static final String ACTION_SHOW_LOGIN = "showLogin";
	public static final String ACTION_SHOW_AUTO_DELETE = "showAutoDelete";
	/**
	 * Boolean argument key. When it is true, handleBackPressed reports false, so back closes the
	 * menu instead of popping screens.
	 */
	public static final String SHOULD_DISMISS_MENU_ON_BACK = "shouldDismissMenu";

	private View mTopBar;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_fragment, container, false);
		mTopBar = view.findViewById(R.id.menu_topbar);
		// mBackButton is not declared in this class. Layouts without the button leave it null and
		// get no listener.
		mBackButton = view.findViewById(R.id.menu_backBtn);
		if (mBackButton != null) {
			mBackButton.setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			// When there is nothing to pop, or the dismiss flag is set, the back tap closes the
			// menu through the main activity.
			if (!handleBackPressed()) {
				getMainActivity().hideMenu(true);
			}
		}
	}

	public boolean supportsBackPress() {
		return mBackButton != null;
	}

	@Override
	public void updateBackButton() {
		// The top bar is hidden entirely with GONE whenever back cannot be handled.
		if (canHandleBackPressed()) {
			mTopBar.setVisibility(View.VISIBLE);
		} else {
			mTopBar.setVisibility(View.GONE);
		}
	}

	@Override
	public Fragment getBaseFragment() {
		return new MenuMainFragment();
	}

	@Override
	public boolean handleBackPressed() {
		if (getArguments() != null && getArguments().getBoolean(SHOULD_DISMISS_MENU_ON_BACK, false)) {
			return false;
		}
		return super.handleBackPressed();
	}

	/**
	 * Asks every child fragment that implements HideableKeyboard to hide its keyboard. Any other
	 * child is skipped.
	 */
	public void hideKeyboard() {
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		Iterator<Fragment> it = fragments.iterator();
		while (it.hasNext()) {
			Fragment f = it.next();
			if (f instanceof HideableKeyboard) {
				((HideableKeyboard)f).hideKeyboard();
			}
		}
	}

}
