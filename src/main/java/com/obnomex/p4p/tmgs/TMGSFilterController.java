/*
 * Runs the date, PDF-group and options filter buttons inside a host fragment's layout. Each button
 * opens a positioned dialog-fragment popup, and the edited filter comes back through a one-off
 * named event. The constructor wires the buttons, reads the tablet popup size and hides buttons
 * the app callback disables. A click leads to showPopup, which packs a fresh event name, the
 * current filter and popup-specific data into the arguments. When that event fires, uiEvent stores
 * the result, refreshes the button highlights and notifies the host. setFilter is the programmatic
 * way to replace the filter.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

public class TMGSFilterController implements View.OnClickListener, EvReceiver {

    /**
     * Supplies the host fragment (for resources and its child fragment manager) and keyboard
     * hiding, and receives every accepted filter.
     */
    public interface Callback {

        void onFiltersChanged(TMGSFilter newFilter);

        Fragment getFragment();

        void hideKeyboard();
    }

    /**
     * Says which popup to open in showPopup, and is also passed to the app callback to ask whether
     * that button is disabled.
     */
    public enum FILTER_POPUP {
        DATE,
        PDFPLACES,
        OPTIONS
    }

    protected View mDateFilterBtn, mIssuesFilterBtn, mOptionsFilterBtn;

    /**
     * Argument keys read by the popups: the event name to fire on close, and the filter to edit.
     */
    public static final String ARG_FILTER_POPUP_CLOSE_EVENT = "FILTER_POPUP_CLOSE_EVENT";
    public static final String ARG_FILTER_OBJ = "FILTER_OBJ";

    protected View mOptionsContainer;
    protected ViewGroup mRootView;
    /**
     * Pixel sizes from dimension resources, used only when the layout is not the smartphone one.
     */
    protected int mPopupWidthTab, mPopupYOffsTab;

    protected TMGSFilter mPrevFilter;
    protected TMGSFilter mCurrFilter;

    protected AppCompatDialogFragment mCurrPopup;
    /**
     * Name of the most recently registered close event; uiEvent ignores every other action.
     */
    protected String mCurrPopupEvent = null;
    public static final String EV_FILTER_POPUP_CLOSED_PREFFIX = "EV_FILTER_POPUP_CLOSED-";

    protected Callback mHostFragmentCallback;

    protected TMGSFilterControllerDataProvider mTMGSFilterControllerDataProvider;

    /**
     * The date and options buttons must exist in rootView, since listeners are set on them
     * unchecked; the issues button is optional and null-checked everywhere.
     */
    public TMGSFilterController(ViewGroup rootView, Callback pCallback) {
        mRootView = rootView;
        mHostFragmentCallback = pCallback;

        mDateFilterBtn = rootView.findViewById(R.id.tmgsFilterBtnDates);
        mDateFilterBtn.setOnClickListener(this);
        mIssuesFilterBtn = rootView.findViewById(R.id.tmgsFilterBtnIssues);
        if (mIssuesFilterBtn != null) {
            mIssuesFilterBtn.setOnClickListener(this);
        }

        mOptionsFilterBtn = rootView.findViewById(R.id.tmgsFilterBtnOptions);
        mOptionsFilterBtn.setOnClickListener(this);

        mOptionsContainer = rootView.findViewById(R.id.tmgs_filter_opts_container);

        // The host fragment must already be attached here, because Fragment.getResources needs a
        // context.
        mPopupWidthTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
        mPopupYOffsTab = mHostFragmentCallback.getFragment().getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);

        //hide the filter buttons the app disables
        if (TMGSManager.get() != null && TMGSManager.get().getAppCallback() != null
                && mHostFragmentCallback != null) {
            // INVISIBLE rather than GONE keeps the button's space, so the remaining buttons do not
            // shift.
            if (mIssuesFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.PDFPLACES)) {
                mIssuesFilterBtn.setVisibility(View.INVISIBLE);
            }

            if (mOptionsFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.OPTIONS)) {
                mOptionsFilterBtn.setVisibility(View.INVISIBLE);
            }

            if (mDateFilterBtn != null && TMGSManager.get().getAppCallback().disableIssuesFilter(mHostFragmentCallback.getFragment(), FILTER_POPUP.DATE)) {
                mDateFilterBtn.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Never returns null: an unset filter is lazily replaced by a default one built with
     * TMGSFilter.Builder.
     */
    public TMGSFilter getCurrentFilter() {
        if (mCurrFilter == null) {
            mCurrFilter = new TMGSFilter.Builder().build();
        }
        return mCurrFilter;
    }

    /**
     * Null until the first setFilter call or popup result.
     */
    public TMGSFilter getPreviousFilter() {
        return mPrevFilter;
    }

    /**
     * Falls back to DefaultTMGSFilterControllerDataProvider unless one was set through the setter.
     */
    public TMGSFilterControllerDataProvider getTMGSFilterControllerDataProvider() {
        if (mTMGSFilterControllerDataProvider == null) {
            mTMGSFilterControllerDataProvider = new DefaultTMGSFilterControllerDataProvider();
        }
        return mTMGSFilterControllerDataProvider;
    }

    public void hidePopup() {
        if (mCurrPopup != null) {
            mCurrPopup.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // The button is highlighted at once while its popup is open; updateFilterButtonsState
        // later resets it to reflect the filter.
        if (view == mDateFilterBtn) {
            mDateFilterBtn.setActivated(true);
            showPopup(FILTER_POPUP.DATE);
        } else if (view == mIssuesFilterBtn) {
            mIssuesFilterBtn.setActivated(true);
            showPopup(FILTER_POPUP.PDFPLACES);
        } else if (view == mOptionsFilterBtn) {
            mOptionsFilterBtn.setActivated(true);
            showPopup(FILTER_POPUP.OPTIONS);
        }
    }

    /**
     * The event name is the prefix plus the current time in milliseconds. Overwriting
     * mCurrPopupEvent means only the latest popup's close event is acted on.
     */
    protected void registerForPopupCloseEvent(Fragment pFragment, Bundle pArgs) {
        String evName = EV_FILTER_POPUP_CLOSED_PREFFIX + System.currentTimeMillis();
        pArgs.putString(ARG_FILTER_POPUP_CLOSE_EVENT, evName);
        EV.register(evName, this);

        mCurrPopupEvent = evName;
    }

    public void setFilter(TMGSFilter pFilter, boolean pNotify) {
        // Same reference gives false. A null current with a non-null new filter gives true. Two
        // distinct but equal filters give false.
        boolean changed = mCurrFilter != pFilter && (mCurrFilter == null || !mCurrFilter.equals(pFilter));

        // The previous filter is recorded even when nothing changed.
        mPrevFilter = mCurrFilter;
        mCurrFilter = pFilter;

        updateFilterButtonsState();

        // The host hears only about real changes, and only when the caller asks for it.
        if (pNotify && changed) {
            mHostFragmentCallback.onFiltersChanged(mCurrFilter);
        }
    }

    public void setTMGSFilterControllerDataProvider(TMGSFilterControllerDataProvider mTMGSFilterControllerDataProvider) {
        this.mTMGSFilterControllerDataProvider = mTMGSFilterControllerDataProvider;
    }

    protected void showPopup(FILTER_POPUP pFilter) {
        FragmentManager manager;

        // Hides the keyboard first so it does not cover the popup or distort the visible frame
        // measured below.
        mHostFragmentCallback.hideKeyboard();

        switch (pFilter) {

            case DATE: {
                manager = mHostFragmentCallback.getFragment().getChildFragmentManager();
                // All three popup kinds share this tag, so an existing popup is reused instead of
                // stacking a second one.
                TMGSFilterDatesFragment f = (TMGSFilterDatesFragment) manager.findFragmentByTag("TMGSFilterOptionsFragment");

                if (f == null) {
                    f = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterDatesFragment();
                }

                // Arguments are rebuilt on each open, so a reused fragment still gets a new event
                // name and the current filter.
                Bundle args = new Bundle();
                registerForPopupCloseEvent(f, args);
                args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                args.putString("PREDEF_OPTIONS_STR", TMGSManager.get().getAppCallback().getFilterDateSetParam());
                // The search bounds from the data provider are passed as epoch milliseconds.
                args.putLong("MIN_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMinSearchDate().getTime());
                args.putLong("MAX_SEARCH_DATE_LONG", getTMGSFilterControllerDataProvider().getMaxSearchDate().getTime());

                String limitSelectedDateRangeDaysParamStr = getTMGSFilterControllerDataProvider().getSelectableDateRangeLimitParam();
                // The range-limit key is left out entirely when the provider returns null.
                if (limitSelectedDateRangeDaysParamStr != null) {
                    args.putString("SELECTED_DATES_RANGE_LIMIT", limitSelectedDateRangeDaysParamStr);
                }
                f.setArguments(args);
                f.setGravity(Gravity.LEFT | Gravity.TOP);

                Rect btnBounds0 = new Rect();
                Rect vis0 = new Rect();
                mOptionsContainer.getGlobalVisibleRect(btnBounds0);
                mRootView.getWindowVisibleDisplayFrame(vis0);
                // On the smartphone layout the popup hangs from the bottom of the options
                // container, starts at the visible frame's left edge and spans the whole visible
                // width.
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    f.setPositionX(btnBounds0.left - vis0.left, mOptionsContainer);
                    f.setPositionY(btnBounds0.bottom, mOptionsContainer);
                    f.setWidth(vis0.width());

                } else {
                    // On tablets the popup is raised by mPopupYOffsTab so it overlaps the
                    // container bottom.
                    f.setPositionY(btnBounds0.bottom - mPopupYOffsTab, mOptionsContainer);
                    // center the popup below the button
                    Rect btnBounds1 = new Rect();
                    mDateFilterBtn.getGlobalVisibleRect(btnBounds1);
                    // Centers the popup under the button. For example, with button left 400, frame
                    // left 0, popup width 600 and button width 120: 400 − 300 + 60 = 160, so the
                    // popup's center at 460 matches the button's center.
                    f.setPositionX(btnBounds1.left - vis0.left - (mPopupWidthTab >> 1) + (mDateFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
                    f.setWidth(mPopupWidthTab);
                }

                // An already-added popup is not shown again; it keeps the new arguments and
                // position set above.
                if (!f.isAdded()) {
                    f.show(manager, "TMGSFilterOptionsFragment");
                }

                break;
            }

            case PDFPLACES: {
                // Without an issues button there is nothing to anchor to, so no popup opens.
                if (mIssuesFilterBtn == null) {
                    break;
                }
                manager = mHostFragmentCallback.getFragment().getChildFragmentManager();


                TMGSFilterPdfGroupsFragment f = (TMGSFilterPdfGroupsFragment) manager.findFragmentByTag("TMGSFilterOptionsFragment");

                if (f == null) {
                    f = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterGroupsFragment();
                }


                Bundle args = new Bundle();
                registerForPopupCloseEvent(f, args);
                args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                // The searchable groups are sent as a list of ids rather than objects.
                args.putIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST", PdfGroup.convertToIdsArrayList(getTMGSFilterControllerDataProvider().getSearchablePdfGroups()));
                f.setArguments(args);
                f.setGravity(Gravity.LEFT | Gravity.TOP);
                Rect btnBounds1 = new Rect();
                Rect vis1 = new Rect();
                mOptionsContainer.getGlobalVisibleRect(btnBounds1);
                mRootView.getWindowVisibleDisplayFrame(vis1);
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    f.setPositionY(btnBounds1.bottom, mOptionsContainer);

                    f.setPositionX(btnBounds1.left - vis1.left, mOptionsContainer);
                    f.setWidth(vis1.width());
                } else {
                    f.setPositionY(btnBounds1.bottom - mPopupYOffsTab, mOptionsContainer);
                    Rect btnBounds3 = new Rect();
                    mIssuesFilterBtn.getGlobalVisibleRect(btnBounds3);
                    f.setPositionX(btnBounds3.left - vis1.left - (mPopupWidthTab >> 1) + (mIssuesFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
                    f.setWidth(mPopupWidthTab);
                }

                if (!f.isAdded()) {
                    f.show(manager, "TMGSFilterOptionsFragment");
                }
                break;
            }

            case OPTIONS: {
                manager = mHostFragmentCallback.getFragment().getChildFragmentManager();


                TMGSFilterOptionsFragment f = (TMGSFilterOptionsFragment) manager.findFragmentByTag("TMGSFilterOptionsFragment");

                if (f == null) {
                    f = TMGSManager.get().getAppCallback().getFragmentFactory().createFilterOptionsFragment();
                }

                Bundle args = new Bundle();
                registerForPopupCloseEvent(f, args);
                args.putParcelable(ARG_FILTER_OBJ, getCurrentFilter());
                // These two flags are read from the current filter and passed alongside it as
                // separate booleans.
                args.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getCurrentFilter().hideBoughtIssuesOption());
                args.putBoolean("SHOW_MODE_ISSUES_OPTTION", getCurrentFilter().showIssuesTypeOption());
                f.setArguments(args);
                f.setGravity(Gravity.LEFT | Gravity.TOP);
                Rect btnBounds3 = new Rect();
                Rect vis3 = new Rect();
                mOptionsContainer.getGlobalVisibleRect(btnBounds3);
                mRootView.getWindowVisibleDisplayFrame(vis3);
                if (mHostFragmentCallback.getFragment().getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {
                    f.setPositionY(btnBounds3.bottom, mOptionsContainer);

                    f.setPositionX(btnBounds3.left - vis3.left, mOptionsContainer);
                    f.setWidth(vis3.width());
                } else {
                    f.setPositionY(btnBounds3.bottom - mPopupYOffsTab, mOptionsContainer);
                    Rect btnBounds2 = new Rect();
                    mOptionsFilterBtn.getGlobalVisibleRect(btnBounds2);
                    f.setPositionX(btnBounds2.left - vis3.left - (mPopupWidthTab >> 1) + (mOptionsFilterBtn.getMeasuredWidth() >> 1), mOptionsContainer);
                    f.setWidth(mPopupWidthTab);
                }

                if (!f.isAdded()) {
                    f.show(manager, "TMGSFilterOptionsFragment");
                }
                break;
            }
        }
    }

    /**
     * A null extra means the popup closed without a result. A non-null extra replaces the filter
     * and always notifies the host, even if it equals the old one, unlike setFilter.
     */
    @Override
    public boolean uiEvent(String action, Object extra) {
        if (action.equals(mCurrPopupEvent)) {
            if (extra != null) {
                TMGSFilter f = (TMGSFilter) extra;

                mPrevFilter = getCurrentFilter();
                mCurrFilter = f;
                updateFilterButtonsState();
                mHostFragmentCallback.onFiltersChanged(mCurrFilter);
            }
            // Runs on every matching close, so the highlight set in onClick is cleared when the
            // filter stayed default.
            updateFilterButtonsState();
        }
        return false;
    }

    /**
     * Each button stays highlighted only while its part of the filter differs from the default; a
     * null filter clears all of them.
     */
    public void updateFilterButtonsState() {
        mDateFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultDateSetup());
        if (mIssuesFilterBtn != null)
            mIssuesFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultSelectedGroupsSetup());
        mOptionsFilterBtn.setActivated(mCurrFilter != null && mCurrFilter.isNonDefaultOptionsSetup());
    }
}
