/*
 * Shows the user's bookmarked items as a filterable list that can switch to compact headers-only
 * rows and can bulk-delete selected items. onCreateView wires up the adapter, the filter
 * controller and the delete-mode buttons. onResume registers for query-result events and restores
 * the last bookmarks query and its filter from TMGSManager. A filter change starts a
 * BOOKMARKS_ORGANIZE load in reloadContent, and the finished query comes back through uiEvent,
 * which swaps the adapter's data source and recomputes which empty, no-results or list views are
 * visible.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.Date;
import java.util.List;

public class TMGSBookmarksFragment extends TMGSFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EvReceiver, TMGSFilterController.Callback
{
    public static final String FRAGMENT_TAG = "TMGSBookmarksFragment";

    /**
     * Static, so the chosen filter outlives any single fragment instance for as long as the
     * process runs. It is set from the app's default, from a restored query's response filter, or
     * by onFiltersChanged.
     */
    protected static TMGSFilter mRunPersistedFilter;

    protected View mRootView;
    protected TMGSFilterController mFilterController;
    protected AppBarLayoutScrollLock mAppBarScrollLock;

    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected View mEmptyInfoText;
    protected View mNoResultsInfoText;
    protected SwitchCompat mHeadersOnlySwitch;
    protected TextView mDeleteMarkAll;
    protected View mDeleteCancel;
    protected View mDeleteConfirm;
    protected View mDeleteActivate;
    protected View mSmSwitchBar;
    protected View mTopSeparator;

    protected TMGSQuery mCurrQuery;

    /**
     * Only reloadContent writes this, with the timestamp of the query it just started.
     */
    protected long mLastReloadRequestTimestampMillis = 0;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);

        mAdapter = new TMGSAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(this.getContext()));
        mRecycler.setAdapter(mAdapter);

        // The controller gets the root view to find its controls and this fragment as its
        // callback, so user edits to the filter come back through onFiltersChanged.
        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);
        mFilterController.setTMGSFilterControllerDataProvider(createDataProvider());

        // Only the first instance in a process takes the app default; later instances keep
        // whatever filter was last stored. If TMGSManager is not available yet, the field stays
        // null and null is handed to setFilter.
        if (mRunPersistedFilter == null)
        {
            // fall back to the app's default bookmarks filter
            if (TMGSManager.get() != null)
            {
                mRunPersistedFilter = TMGSManager.get().getAppCallback().getDefaultBookmarksFilter();
            }
        }

        mFilterController.setFilter(mRunPersistedFilter, false);

        mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        // The headers-only switch is optional in the layout; without it, items always use the
        // full, non-compact mode.
        if(mHeadersOnlySwitch != null)
        {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        }
        else
        {
            mAdapter.setCompactItemsMode(false);
        }

        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // The delete-mode controls start INVISIBLE rather than GONE, so they keep their layout
        // space and can take the place of the filter buttons when delete mode is switched on.
        mDeleteActivate = mRootView.findViewById(R.id.tmgsFilterBtnDelete);
        mDeleteActivate.setOnClickListener(this);

        mDeleteMarkAll = (TextView) mRootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        mDeleteMarkAll.setOnClickListener(this);
        mDeleteMarkAll.setVisibility(View.INVISIBLE);
        mDeleteCancel = mRootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        mDeleteCancel.setOnClickListener(this);
        mDeleteCancel.setVisibility(View.INVISIBLE);
        mDeleteConfirm = mRootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        mDeleteConfirm.setOnClickListener(this);
        mDeleteConfirm.setVisibility(View.INVISIBLE);

        return mRootView;
    }

    protected TMGSFilterControllerDataProvider createDataProvider()
    {
        return new BookmarksDataProvider();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);

        // Restoring the manager's last bookmarks query lets the list reappear on resume without
        // issuing a new load.
        mCurrQuery = TMGSManager.get() != null ? TMGSManager.get().getLastBookmarksQuery() : null;
        if (mCurrQuery != null && mCurrQuery.getReponse() != null)
        {
            // The empty state depends on whether the bookmark store itself is empty, not on how
            // many items the query returned; setEmptyState(false) then tells "has results" apart
            // from "filter matched nothing".
            setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
            mAdapter.setDataSource(mCurrQuery);

            // The response's filter overrides the stored one, so the filter controls show the
            // filter the displayed data was actually loaded with.
            if (mCurrQuery.getReponse().getFilter() != null)
            {
                mRunPersistedFilter = mCurrQuery.getReponse().getFilter();
                mFilterController.setFilter(mRunPersistedFilter, false);
            }
        }
        else
        {
            setEmptyState(true);
        }

        if (TMGSManager.get() != null)
        {
            // Bookmarks are saved and synced on every resume, whether or not a query was restored.
            TMGSManager.get().getAppCallback().getBookmarksIO().saveAndSync();

            if(TMGSManager.get().getAppCallback().isSmartphone())
            {
                // The scroll lock exists only on smartphone layouts; elsewhere it stays null and
                // setEmptyState skips locking. It is obtained after the setEmptyState calls above,
                // so those calls on the first resume run before any lock exists.
                mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
            }
        }
    }

    /**
     * Chooses between three states. true means there are no bookmarks at all: the no-bookmarks
     * text shows, the options and list are hidden, and the app bar is locked. false with items
     * shows the list and options and unlocks the app bar. false with zero items shows the
     * no-results text while keeping the options visible so the filter can still be changed.
     */
    public void setEmptyState(boolean empty)
    {
        if (empty)
        {
            viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
            viewVISIBLE(mRootView,R.id.p4p_tmgs_no_bookmarks_text);
            viewGONE(mRootView,R.id.p4p_tmgs_options_container);
            viewINVISIBLE (mRootView, R.id.tmgs_no_results_tm_hint);
            mEmptyInfoText.setVisibility(View.GONE);
            mRecycler.setVisibility(View.INVISIBLE);
            if (mSmSwitchBar != null) {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            if (mTopSeparator != null) {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }

            if(mAppBarScrollLock != null)
            {
                mAppBarScrollLock.lockScrolling(true, true);
            }
        }
        else
        {
            // Example: the user has 5 bookmarks, but the filter's date range excludes all of them.
            // The response then has 0 items, and the else branch shows the no-results state.
            if (mCurrQuery != null && mCurrQuery.getReponse() != null
                    && mCurrQuery.getReponse().getArticleItems().size() > 0)
            {
                viewVISIBLE(mRootView,R.id.p4p_tmgs_options_container);
                viewGONE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView,R.id.p4p_tmgs_no_bookmarks_text);
                mEmptyInfoText.setVisibility(View.INVISIBLE);
                mRecycler.setVisibility(View.VISIBLE);

                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                if (mTopSeparator != null) {
                    mTopSeparator.setVisibility(View.VISIBLE);
                }
                if(mAppBarScrollLock != null)
                {
                    mAppBarScrollLock.lockScrolling(false, true);
                }
            }
            else
            {
                mEmptyInfoText.setVisibility(View.GONE);
                if (mSmSwitchBar != null) {
                    mSmSwitchBar.setVisibility(View.GONE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }
                viewINVISIBLE (mRootView, R.id.tmgs_no_results_tm_hint);
                viewVISIBLE(mRootView, R.id.p4p_tmgs_no_results_text);
                viewGONE(mRootView,R.id.p4p_tmgs_no_bookmarks_text);
                viewVISIBLE(mRootView,R.id.p4p_tmgs_options_container);
                viewINVISIBLE (mRootView, R.id.tmgs_no_results_tm_hint);

                if(mAppBarScrollLock != null)
                {
                    mAppBarScrollLock.lockScrolling(true, true);
                }
            }
        }
    }

    /**
     * Clears the selection and brings the filter buttons back. notifyDataSetChanged makes every
     * row re-bind against the cleared delete state. The method is synchronized on the fragment
     * instance.
     */
    protected synchronized void deactivateDeleteMode()
    {
        mDeleteModeActive = false;

        mMarkedForDelete.clear();

        viewINVISIBLE(new View[]{mDeleteMarkAll, mDeleteConfirm, mDeleteCancel});
        viewVISIBLE(mRootView,new int[]{R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete});

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView == mHeadersOnlySwitch)
        {
            mAdapter.setCompactItemsMode(isChecked);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == mDeleteActivate)
        {
            // Entering delete mode replaces the filter buttons with the mark-all, confirm and
            // cancel controls. Confirm stays disabled until updateDeleteModeBtns sees at least one
            // marked item.
            mDeleteModeActive = true;

            viewINVISIBLE(mRootView, new int[]{R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete});
            viewVISIBLE(new View[]{mDeleteMarkAll, mDeleteConfirm, mDeleteCancel});

            mDeleteConfirm.setEnabled(false);
            mMarkedForDelete.clear();

            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        }
        else if (v == mDeleteMarkAll)
        {
            // Mark-all works as a toggle. If the marked count already reaches the item count,
            // everything is unmarked; otherwise every item is added. Example: 3 items with 3
            // marked clears the selection, while 3 items with 1 marked adds all of them.
            if (mCurrQuery != null
                    && mCurrQuery.getReponse() != null
                    && mCurrQuery.getReponse().getArticleItems() != null
                    && mCurrQuery.getReponse().getArticleItems().size() <= mMarkedForDelete.size())
            {
                mMarkedForDelete.clear(); //unmark all
            }
            else
            {
                mMarkedForDelete.addAll(mCurrQuery.getReponse().getArticleItems());
            }

            mAdapter.notifyDataSetChanged();
            updateDeleteModeBtns();
        }
        else if (v == mDeleteCancel)
        {
            deactivateDeleteMode();
        }
        else if (v == mDeleteConfirm)
        {
            // Deletion happens only on the positive answer. The negative button has no listener,
            // so it just closes the dialog and delete mode stays active.
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
            b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    TMGSManager.get().removeBookmarksForItems(mMarkedForDelete);
                    deactivateDeleteMode();
                }
            });
            b.setNegativeButton(R.string.no, null);
            b.create().show();
        }
    }

    @Override
    public void setItemMarkedForDelete(TMGSItem item, boolean markedForDelete)
    {
        // The parent records the mark; this override then redraws the rows and refreshes the
        // confirm and mark-all buttons to match the new count.
        super.setItemMarkedForDelete(item, markedForDelete);
        mAdapter.notifyDataSetChanged();
        updateDeleteModeBtns();
    }

    @Override
    public boolean uiEvent(String type, Object o)
    {
        // Returns false only when the fragment cannot handle UI events right now; any other event,
        // even an ignored type, returns true.
        if (!canHandleUIEvent())
        {
            return false;
        }

        if (type.equals("EV_QUERY_RESULT_SET_UPDATED"))
        {
            TMGSQuery query = (TMGSQuery) o;
            // Only BOOKMARKS_ORGANIZE queries are handled; result updates for any other query type
            // are ignored here.
            if (query.getType() == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
            {
                if (query.isSuccess() && query.getReponse() != null)
                {
                    mCurrQuery = query;
                    mAdapter.setDataSource(mCurrQuery);
                    // The delete buttons are refreshed only when updateMarkedItems returns true
                    // for the new item list.
                    if (updateMarkedItems(mCurrQuery.getReponse().getArticleItems()))
                    {
                        updateDeleteModeBtns();
                    }

                    setEmptyState(TMGSManager.get().getAppCallback().getBookmarksIO().getBookmarks().isEmpty());
                }
                else if (mCurrQuery != null)
                {
                    // When the load fails or has no response, the list keeps showing the previous
                    // result. The filter controls are reset to the last displayed query's filter,
                    // using the query's own filter first and its response's filter as the
                    // fallback.
                    TMGSFilter filter = mCurrQuery.getFilter();
                    if (filter == null && mCurrQuery.getReponse() != null)
                    {
                        filter = mCurrQuery.getReponse().getFilter();
                    }

                    if (filter != null)
                    {
                        mFilterController.setFilter(filter, false);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Confirm is enabled only when at least one item is marked. The label reads "select all" while
     * fewer items are marked than exist and "unselect all" otherwise, matching the toggle in
     * onClick. Example: 4 items with 4 marked shows the unselect label. Without any data, confirm
     * is disabled and the label reads "select all".
     */
    protected void updateDeleteModeBtns()
    {
        if (mCurrQuery != null
                && mCurrQuery.getReponse() != null
                && mCurrQuery.getReponse().getArticleItems() != null)
        {
            mDeleteConfirm.setEnabled(mMarkedForDelete.size() > 0);
            if (mMarkedForDelete.size() < mCurrQuery.getReponse().getArticleItems().size())
            {
                mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
            }
            else
            {
                mDeleteMarkAll.setText(R.string.p4p_tmgs_unselect_all_issues);
            }
        }
        else
        {
            mDeleteConfirm.setEnabled(false);
            mDeleteMarkAll.setText(R.string.p4p_tmgs_select_all_issues);
        }
    }

    @Override
    public void onFiltersChanged(TMGSFilter filter)
    {
        // When noNetworkForTMGSAction reports true, the user's change is undone by restoring the
        // controller's previous filter, and neither the stored filter nor the content changes.
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
        {
            if (mFilterController.getPreviousFilter() != null)
            {
                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);
            }
            return;
        }

        mRunPersistedFilter = filter;

        reloadContent();
    }

    private void reloadContent()
    {
        // The query is built from the controller's current filter, not from the argument passed to
        // onFiltersChanged.
        TMGSQuery query = TMGSManager.get().getBookmarks(mFilterController.getCurrentFilter());
        mLastReloadRequestTimestampMillis = query.getTimestampMillis();
        // The tag passed here has the same name as the TYPE.BOOKMARKS_ORGANIZE constant that
        // uiEvent checks for.
        query.loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    @Override
    public void hideKeyboard()
    {
        // we have no keyboard usually - but if we do ->override
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    @Override
    public void onLoadMoreTriggered(int numItemsLeft)
    {
        // Paging does nothing until a query exists; otherwise it asks the current query for its
        // next subset, and numItemsLeft is not used.
        if (mCurrQuery == null)
        {
            return;
        }

        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();
        mCurrQuery.loadNextSubset();
    }

    /**
     * Takes the minimum search date and the searchable PDF groups from the app's default bookmarks
     * filter, so the filter controls are bounded by that default filter rather than by the user's
     * current one.
     */
    class BookmarksDataProvider extends DefaultTMGSFilterControllerDataProvider
    {

        @Override
        public Date getMinSearchDate()
        {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getStartDate();
        }

        @Override
        public List getSearchablePdfGroups()
        {
            return TMGSManager.get().getAppCallback().getDefaultBookmarksFilter().getAllPdfGroupsInFilter();
        }
    }
}
