/*
 * Builds the menu's main list from the app's current features and login state, and opens the
 * chosen screen on the back stack of the enclosing navigation fragment. mActions and mTitles are
 * parallel lists that updateEntries refills on every resume and after an in-place logout, so one
 * list position indexes both. On the first resume only, a boolean argument of the navigation
 * fragment opens the region, login or auto-delete screen directly and without animation. The
 * mActionHandled flag survives recreation through the saved state, so a restored fragment does not
 * open that screen again. Clicks either log out in place or go through createFragment, which
 * subclasses may override to map more actions.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.base.NavigationFragment;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.util.ArrayList;
import java.util.List;

/**
 * main list of the menu; the arguments of the MenuFragment may ask to open one of the screens directly
 * (boolean MenuFragment.ACTION_SHOW_REGION, ACTION_SHOW_LOGIN, ACTION_SHOW_AUTO_DELETE)
 */
public class MenuMainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Key under which mActionHandled is kept in the saved state.
	 */
	private static final String STATE_ACTION_HANDLED = "menuActionHandled";

	/**
	 * Action keys of entries that only the list opens; the region, login and auto-delete rows
	 * reuse the MenuFragment argument keys, so one key serves both the arguments and the list.
	 */
	private static final String ENTRY_PUSH = "showPush";
	private static final String ENTRY_AUTO_DOWNLOAD = "showAutoDownload";
	private static final String ENTRY_STORE_FILTER = "showStoreFilter";
	private static final String ENTRY_COUPON = "showCoupon";
	private static final String ENTRY_APP_ID = "showAppId";
	private static final String ENTRY_LOGOUT = "logout";
	private static final String ENTRY_SSO_LOGIN = "ssoLogin";
	private static final String ENTRY_SSO_LOGOUT = "ssoLogout";

	private ListView mListView;
	/**
	 * Row i of the list is described by index i of both mActions and mTitles; the two are always
	 * cleared and filled together by addEntry.
	 */
	private final List<String> mActions = new ArrayList<>();
	private final List<String> mTitles = new ArrayList<>();
	/**
	 * True once the direct-open arguments were looked at, whether or not any of them asked for a
	 * screen.
	 */
	private boolean mActionHandled = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restoring the flag keeps a recreated fragment from pushing the requested screen a
			// second time.
			mActionHandled = savedInstanceState.getBoolean(STATE_ACTION_HANDLED, false);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_main_fragment, container, false);
		mListView = (ListView)view.findViewById(R.id.menu_main_listView);
		mListView.setOnItemClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on each resume so the rows reflect a login or logout done on a pushed screen.
		updateEntries();

		if (!mActionHandled) {
			// Set before pushing, so the arguments act once even though onResume runs again when
			// the user comes back to this list.
			mActionHandled = true;
			NavigationFragment nav = getNavigationFragment();
			// The direct-open flags are read from the container's arguments, not from this
			// fragment's own.
			Bundle args = (nav != null) ? nav.getArguments() : null;
			if (args != null) {
				// Only the first true flag in this order is applied; with both region and login
				// set, only the region screen opens.
				if (args.getBoolean(MenuFragment.ACTION_SHOW_REGION, false)) {
					showEntry(MenuFragment.ACTION_SHOW_REGION, false);
				} else if (args.getBoolean(MenuFragment.ACTION_SHOW_LOGIN, false)) {
					showEntry(MenuFragment.ACTION_SHOW_LOGIN, false);
				} else if (args.getBoolean(MenuFragment.ACTION_SHOW_AUTO_DELETE, false)) {
					showEntry(MenuFragment.ACTION_SHOW_AUTO_DELETE, false);
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_ACTION_HANDLED, mActionHandled);
	}

	private void updateEntries() {
		mActions.clear();
		mTitles.clear();

		BaseRegionModel regionModel = BaseApp.get().regionModel();
		// The region row appears only when there are at least two region groups; with one or none
		// there is nothing to choose.
		if (BaseApp.get().supportsMultipleRegions() && regionModel != null && regionModel.getRegionGroups() != null
			&& regionModel.getRegionGroups().size() > 1) {
			addEntry(MenuFragment.ACTION_SHOW_REGION, R.string.menu_region);
		}
		// With external SSO the row is logout when logged in and login otherwise; without it
		// neither row is added.
		if (BaseApp.get().hasExternalSSO() && BaseApp.get().isExternalAboLoggedIn()) {
			addEntry(ENTRY_LOGOUT, R.string.menu_logout);
		} else if (BaseApp.get().hasExternalSSO()) {
			addEntry(MenuFragment.ACTION_SHOW_LOGIN, R.string.menu_login);
		}
		if (App.get().ssoEnabled()) {
			// One row whose action and title both follow the SSO login state at the time of the
			// rebuild.
			addEntry(App.get().ssoLoggedIn() ? ENTRY_SSO_LOGOUT : ENTRY_SSO_LOGIN,
					App.get().ssoLoggedIn() ? R.string.menu_sso_logout : R.string.menu_sso_login);
		}
		addEntry(ENTRY_PUSH, R.string.menu_push);
		addEntry(ENTRY_AUTO_DOWNLOAD, R.string.menu_autodownload);
		addEntry(MenuFragment.ACTION_SHOW_AUTO_DELETE, R.string.menu_autodelete);
		addEntry(ENTRY_STORE_FILTER, R.string.menu_store_filter);
		addEntry(ENTRY_COUPON, R.string.menu_coupon);
		if (C.USE_APPID) {
			addEntry(ENTRY_APP_ID, R.string.menu_appid);
		}

		mListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, mTitles));
	}

	private void addEntry(String action, int titleResId) {
		mActions.add(action);
		// The title is resolved now, so the adapter gets plain strings in the same order as the
		// actions.
		mTitles.add(getString(titleResId));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions outside the current rows are ignored.
		if (position < 0 || position >= mActions.size()) {
			return;
		}
		BaseApp.get().getGA().trackEvent("buttonClick", "Men\u00fc", mTitles.get(position), null);
		String action = mActions.get(position);
		// Logout rows change state in place and rebuild the list so the row turns into a login
		// row; the SSO login row only opens the form, and the list is refreshed at the next
		// onResume.
		if (ENTRY_LOGOUT.equals(action)) {
			BaseApp.get().logoutExternalAbo();
			updateEntries();
		} else if (ENTRY_SSO_LOGIN.equals(action)) {
			App.get().ssoLoginForm(getActivity());
		} else if (ENTRY_SSO_LOGOUT.equals(action)) {
			App.get().ssoLogout();
			updateEntries();
		} else {
			// Every other action pushes a screen with animation.
			showEntry(action, true);
		}
	}

	private void showEntry(String action, boolean animate) {
		Fragment f = createFragment(action);
		// Nothing happens for an action without a screen or when there is no navigation fragment.
		if (f != null && getNavigationFragment() != null) {
			// Passing this as the requesting fragment lets pushFragment skip the push when this
			// list is already being removed.
			getNavigationFragment().pushFragment(f, this, animate);
		}
	}

	/**
	 * Maps an action to a new screen instance; the logout and SSO actions and unknown keys give
	 * null.
	 */
	protected Fragment createFragment(String action) {
		if (MenuFragment.ACTION_SHOW_REGION.equals(action)) {
			return new MenuRegionFragment();
		} else if (MenuFragment.ACTION_SHOW_LOGIN.equals(action)) {
			// The kind of login screen depends on the type of the cached abo: the web login for
			// ErasmoV4ExternalAbo, the form otherwise.
			if (BaseApp.get().createExternalAboFromCache() instanceof ErasmoV4ExternalAbo) {
				return WebLoginFragment.newInstance();
			}
			return new MenuLoginFragment();
		} else if (MenuFragment.ACTION_SHOW_AUTO_DELETE.equals(action)) {
			return new MenuAutoDeleteFragment();
		} else if (ENTRY_PUSH.equals(action)) {
			return new MenuPushFragment();
		} else if (ENTRY_AUTO_DOWNLOAD.equals(action)) {
			return new MenuAutoDownloadFragment();
		} else if (ENTRY_STORE_FILTER.equals(action)) {
			return new MenuStoreFilterFragment();
		} else if (ENTRY_COUPON.equals(action)) {
			return new MenuCouponFragment();
		} else if (ENTRY_APP_ID.equals(action)) {
			return new MenuAppIdFragment();
		}
		return null;
	}
}
