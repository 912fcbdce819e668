/*
 * Shows the topic monitor: a horizontal bar of topic folders, a filter controller, a result list
 * and a search box for adding topics. onResume registers for three events, restores the last topic
 * monitor query from TMGSManager and asks for a reload. reloadContent builds a TOPIC_MONITOR_GET
 * query from the current filter and the adapter's topics, and records its timestamp. Results come
 * back through uiEvent, which swaps the adapter's data source, syncs the filter controller and
 * re-evaluates the empty state. setEmptyState switches between three layouts: no topics, topics
 * without hits, and hits.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

import java.util.List;

public class TMGSTopicMonitorFragment extends TMGSFragment implements TMGSFilterController.Callback, CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, EvReceiver {

    public static final String FRAGMENT_TAG = "TMGSTopicMonitorFragment";
    /**
     * Bundle key under which onSaveInstanceState stores the timestamp of the shown query.
     */
    public static final String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";

    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected TMGSFilterController mFilterController;
    protected SwitchCompat mHeadersOnlySwitch;

    protected RecyclerView mTopicsRecycler;
    protected TMGSTopicsControllerAdapter mTopicsControllerAdapter;

    protected View mSearchActionBtn, mClearEditBtn;
    protected AppCompatEditText mSearchEdit;
    protected View mSmSwitchBar;
    protected View mNoResultsInfoText;

    protected AppBarLayoutScrollLock mAppBarScrollLock;

    /**
     * Query whose response the result adapter shows. It stays null until a query is restored in
     * onResume or received in uiEvent.
     */
    protected TMGSQuery mCurrQuery;
    protected View mRootView;
    protected boolean mSmartphoneLayout = false;

    /**
     * Timestamp of the latest reload request. EV_TOPIC_FOLDERS_UPDATED events from older queries
     * are ignored.
     */
    protected long mLastReloadRequestTimestampMillis = 0L;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);

        mSmartphoneLayout = getResources().getBoolean(R.bool.tmgs_smartphone_layout);

        //create adapter
        mAdapter = new TMGSAdapter(this);

        mRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        mFilterController = new TMGSFilterController((ViewGroup) mRootView, this);

        mHeadersOnlySwitch = (SwitchCompat) mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);

        // The headers-only switch may be missing from the layout. Compact mode then starts off and
        // cannot be toggled.
        if (mHeadersOnlySwitch != null) {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        } else {
            mAdapter.setCompactItemsMode(false);
        }

        // May be null in some layouts; setEmptyState checks it before use.
        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);

        mTopicsRecycler = (RecyclerView) mRootView.findViewById(R.id.tmgsTopicsRecyclerView);
        LinearLayoutManager topicsLm = new LinearLayoutManager(getContext());
        topicsLm.setOrientation(RecyclerView.HORIZONTAL);
        mTopicsRecycler.setLayoutManager(topicsLm);
        mTopicsControllerAdapter = new TMGSTopicsControllerAdapter(this);
        mTopicsRecycler.setAdapter(mTopicsControllerAdapter);

        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        mSearchActionBtn = mRootView.findViewById(R.id.tmgsSearchActionBtn);
        mSearchActionBtn.setOnClickListener(this);
        mSearchEdit = (AppCompatEditText) mRootView.findViewById(R.id.tmgsSearchEdit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.addTextChangedListener(this);

        mClearEditBtn = mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
        mClearEditBtn.setOnClickListener(this);
        // Setting empty text after the watcher is attached runs onTextChanged, which hides the
        // clear button.
        mSearchEdit.setText("");

        return mRootView;
    }


    @Override
    public Fragment getFragment() {
        return this;
    }


    @Override
    public void onFiltersChanged(TMGSFilter newFilter) {

        // When offline, the filter change is undone by restoring the previous filter, if any, and
        // no reload is requested.
        if (TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) {

            if (mFilterController.getPreviousFilter() != null) {

                mFilterController.setFilter(mFilterController.getPreviousFilter(), false);

            }

            return;

        }

        reloadContent();

    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == mHeadersOnlySwitch) mAdapter.setCompactItemsMode(isChecked);

    }


    @Override
    public void onLoadMoreTriggered(int currentDataSourceSize) {

        if (mCurrQuery == null) return;

        // the result is not used here; loading the next subset goes on either way
        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();

    }


    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered on every resume, so events only reach this fragment after it
        // has resumed.
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED", this);
        EV.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);

        //apply last result
        TMGSQuery lastResults = TMGSManager.get().getLastTmQuery();
        // The restored query is kept even if it failed, but it is only shown below when it
        // succeeded and has a response.
        mCurrQuery = lastResults;

        if (lastResults != null && lastResults.isSuccess() && lastResults.getReponse() != null) {

            mAdapter.setDataSource(mCurrQuery);

            TMGSFilter prevQueryFilter = lastResults.getReponse().getFilter();

            if (prevQueryFilter != null) {
                mFilterController.setFilter(prevQueryFilter, false);
            }

        }

        List<com.obnomex.p4p.tmgs.TMGSTopicFolder> topics = TMGSManager.get().getTopicFolders();

        if (topics != null) {

            mTopicsControllerAdapter.setData(topics);
        }

        // A reload is always requested after restoring. reloadContent returns at once if the app
        // session has not started.
        reloadContent();

        if (TMGSManager.get().getAppCallback().isSmartphone()) {
            // The scroll lock exists only on smartphones. Elsewhere it stays null and
            // setEmptyState skips locking.
            mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout) mRootView.findViewById(R.id.tmgsOptionsHeader));
        }

        updateEmptyState();

    }



    /**
     * Reads the search box and opens the search screen to add the term as a topic. An invalid term
     * or no network returns silently, leaving the keyboard open.
     */
    protected void executeSearch(){

        String searchTerm = mSearchEdit.getText().toString();

        if(!TMGSManager.get().isValidSearchTerm(searchTerm)) return;

        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) return;

        TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(searchTerm);

        hideKeyboard(mSearchEdit);

    }


    @Override
    public void hideKeyboard() {

        hideKeyboard(mSearchEdit);

    }


    @Override
    public void onClick(View view) {

        if(view == mSearchActionBtn) {

            executeSearch();

        } else if(view == mClearEditBtn){

            mSearchEdit.setText("");
            mSearchEdit.
            performClick();

        }

    }


    @Override
    public void afterTextChanged(Editable s) {


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {


    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (s != null && s.length() > 0) mClearEditBtn.setVisibility(View.VISIBLE);
        else mClearEditBtn.setVisibility(View.GONE);

    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only the keyboard's search action is consumed; any other action returns false so the
        // default handling applies.
        if(actionId == EditorInfo.IME_ACTION_SEARCH){

            executeSearch();
            return true;

        } else {

            return false;

        }

    }


    /**
     * "Empty" means no topic folders: the manager's list is null or has size 0. Whether results
     * exist is decided inside setEmptyState.
     */
    protected void updateEmptyState(){

        List<TMGSTopicFolder> tFolders = TMGSManager.get().getTopicFolders();

        if(tFolders != null && tFolders.size()!= 0){

            setEmptyState(false);

        } else{

            setEmptyState(true);
        }

    }


    /**
     * Nothing is sent when the session has not started or the topics adapter has no list. An empty
     * list still sends a query.
     */
    private void reloadContent(){

        if(!TMGSManager.get().getAppCallback().isAppSessionStarted()) return;

        List<TMGSTopicFolder> topics = mTopicsControllerAdapter.getTopics();

        if(topics != null){

            TMGSQuery q = TMGSManager.get().getTopicMonitor(mFilterController.getCurrentFilter(), topics);
            // The timestamp is recorded before loading, so folder updates from this query or newer
            // ones pass the check in uiEvent.
            mLastReloadRequestTimestampMillis = q.getTimestampMillis();
            q.loadFromServerAndCache("TOPIC_MONITOR_GET");

            // Refreshes the new-hits indicator alongside every reload request.
            TMGSManager.get().refreshTopicMonitorNewHitsIndicator();

        }

    }


    @Override
    public boolean uiEvent(String ev, Object data) {

        // Returning false reports the event as unhandled while the fragment cannot handle UI
        // events.
        if (!canHandleUIEvent()) return false;

        if (ev.equals("EV_QUERY_RESULT_SET_UPDATED")) {

            TMGSQuery newQuery = (TMGSQuery) data;

            // Results of other query types are acknowledged but ignored.
            if(newQuery.getType() != TMGSQuery.TYPE.TOPIC_MONITOR_GET) return true;

            if(newQuery.isSuccess() && newQuery.getReponse() != null) {

                mCurrQuery = newQuery;
                mAdapter.setDataSource(newQuery);
                // setEmptyState(false) lays out the result views first. updateEmptyState below can
                // still switch to the no-topics layout if the manager has no folders.
                setEmptyState(false);

                if(mCurrQuery.getReponse().isDisplayingSecondSearchResults())
                    mRecycler.smoothScrollToPosition(0);

                TMGSFilter prevQueryFilter = mCurrQuery.getReponse().getFilter();

                // The response's filter is only copied into the controller when the query does not
                // persist its own filters.
                if(!mCurrQuery.isPersistFilters() && prevQueryFilter != null)
                    mFilterController.setFilter(prevQueryFilter, false);

                updateEmptyState();

            } else {

                // Failure path: the topics bar is refreshed from the manager, and the filter falls
                // back to the last successful response's filter, if one exists.
                List<com.obnomex.p4p.tmgs.TMGSTopicFolder> topics = TMGSManager.get().getTopicFolders();

                mTopicsControllerAdapter.setData(topics);

                TMGSFilter prevQueryFilter = (mCurrQuery != null && mCurrQuery.getReponse() != null)
                        ? mCurrQuery.getReponse().getFilter() : null;

                if(prevQueryFilter != null)
                    mFilterController.setFilter(prevQueryFilter, false);

                updateEmptyState();

            }

        } else if(ev.equals("EV_TOPIC_FOLDERS_UPDATED")){

            TMGSQuery q = (TMGSQuery) data;

            // Example: with a reload requested at 1000, an event whose query is stamped 999 is
            // dropped, while one stamped 1000 or later updates the topics bar.
            long t = q.getTimestampMillis();

            if(t >= mLastReloadRequestTimestampMillis) {

                List<com.obnomex.p4p.tmgs.TMGSTopicFolder> topics = TMGSManager.get().getTopicFolders();

                mTopicsControllerAdapter.setData(topics);

                updateEmptyState();

            }

        } else  if (ev.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")){

            // Raised when a topic is toggled active or inactive, so results are fetched again for
            // the new topic selection.
            reloadContent();

        }
        return true;
    }



    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {

        if (mCurrQuery != null) {
            outState.putLong(EXTRA_LAST_RESULT_TS, mCurrQuery.getTimestampMillis());
        }

    }



    /**
     * true shows the "add first topic" container, hides results and filter bars, and locks app bar
     * scrolling. false shows either the no-results text, when there is no response or it has zero
     * articles, or the result list. Only the result-list case unlocks scrolling.
     */
    public void setEmptyState(boolean empty){

        if(empty) {

            mNoResultsInfoText.setVisibility(View.GONE);

            mRecycler.setVisibility(View.INVISIBLE);

            if (mSmSwitchBar != null) {

                mSmSwitchBar.setVisibility(View.INVISIBLE);

            }

            viewINVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});

            viewVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

            if(mAppBarScrollLock != null){

                mAppBarScrollLock.lockScrolling(true, true);

            }

        } else {

            // In this branch the recycler's visibility is left as it was.
            if (mCurrQuery == null || mCurrQuery.getReponse() == null || mCurrQuery.getReponse().getArticleItems().size() <= 0) {


                mNoResultsInfoText.setVisibility(View.VISIBLE);

                if(mSmSwitchBar != null) {

                    mSmSwitchBar.setVisibility(View.GONE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);

                }

                viewVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});

                viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

                if(mAppBarScrollLock != null){

                    mAppBarScrollLock.lockScrolling(true, true);

                }

            } else {

                mNoResultsInfoText.setVisibility(View.GONE);

                mRecycler.setVisibility(View.VISIBLE);

                if (mSmSwitchBar != null) {

                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);

                }

                viewVISIBLE(getView(), new int[]{R.id.tmgs_filter_opts_container, R.id.tmgs_tm_topics_bar, R.id.p4p_tmgs_filters_separator});

                viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);


                if(mAppBarScrollLock != null){

                    mAppBarScrollLock.lockScrolling(false, true);

                }


            }

        }

    }

}
