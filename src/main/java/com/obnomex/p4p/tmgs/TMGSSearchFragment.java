/*
 * Builds and drives a search screen made of a text field, a result list fed by a query object, a
 * headers-only switch, a switch that follows or unfollows the typed phrase as a topic, and a
 * filter bar. A search starts from the keyboard's search action, the search button, a filter
 * change or a phrase passed in the arguments, and each of these paths goes through executeSearch,
 * which asks the manager for a new query and loads its first subset. Results arrive later as
 * events, registered in onResume, and uiEvent binds them to the adapter only when they belong to
 * the current query, then recomputes the empty, no-results or list state. The chosen filter lives
 * in a static field, so later instances in the same process start with it.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.uilib.AppBarLayoutScrollLock;

public class TMGSSearchFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EvReceiver, TextView.OnEditorActionListener, TextWatcher, TMGSFilterController.Callback {

    public final static String FRAGMENT_TAG = "TMGSSearchFragment";

    /**
     * Saved-state key under which the current query's timestamp in milliseconds is stored.
     */
    public final static String EXTRA_LAST_RESULT_TS = "tmgsLastResultTs";

    /**
     * When this argument holds a phrase the manager accepts as a search term, onCreateView puts it
     * in the field and searches at once.
     */
    public final static String ARG_PHRASE_TO_FILL_IN = "PHRASE_TO_FILL_IN";          // fragment argument
    /**
     * When true, the field starts empty, the empty state shows the adding-topic text instead of
     * the filter options, a successful topic add closes the screen, and leaving resets the
     * manager's last query.
     */
    public final static String ARG_CALLED_TO_ADD_TOPIC = "CALLED_TO_ADD_TOPIC";      // fragment argument

    protected RecyclerView mRecycler;
    protected TMGSAdapter mAdapter;
    protected AppBarLayoutScrollLock mAppBarScrollLock;
    protected SwitchCompat mHeadersOnlySwitch;
    protected SwitchCompat mSetTopicSwitch;
    protected View mRootView;
    protected AppCompatEditText mSearchEdit;
    protected View mBackBtn, mSearchActionBtn, mClearEditBtn;
    protected TMGSFilterController mFilterController;

    protected View mEmptyInfoText, mNoResultsInfoText, mTopSeparator;         // visual replacements for mRecycler
    protected View mSmSwitchBar;                                              // the line with the switches

    protected TMGSQuery mCurrQuery;                                           // current seach query
    /**
     * Static, so it is shared by every instance; it stays null until a view is created while a
     * manager exists, and is then replaced on each accepted filter change.
     */
    protected static TMGSFilter mRunPersistedFilter;                          // selected filters for future searches

    @Override @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.p4p_tmgs_search_fragment,container,false);
        mAdapter = new TMGSAdapter(this);
        mRecycler = mRootView.findViewById(R.id.tmgsRecyclerView);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecycler.setAdapter(mAdapter);

        // topic filter controller
        mFilterController = new TMGSFilterController((ViewGroup)mRootView,this);
        // The default filter is built once per process and only when a manager exists; without
        // one, setFilter receives null.
        if (mRunPersistedFilter == null && TMGSManager.get()!=null)
        {
            mRunPersistedFilter = createDefaultFilter();
        }
        mFilterController.setFilter(mRunPersistedFilter,false);

        // headers only switch
        mHeadersOnlySwitch = mRootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if(mHeadersOnlySwitch!=null)
        {
            mHeadersOnlySwitch.setOnCheckedChangeListener(this);
            // Compact mode starts from the switch's initial state in the layout, so the adapter
            // matches what is shown.
            mAdapter.setCompactItemsMode(mHeadersOnlySwitch.isChecked());
        }
        else
        {
            mAdapter.setCompactItemsMode(false);
        }

        // topic folder switch
        mSetTopicSwitch = mRootView.findViewById(R.id.tmgsSetThemeSwitch);
        if(mSetTopicSwitch!=null && TMGSManager.get()!=null)
        {
            // When the monitor is inactive the switch is hidden and the field nulled; most later
            // topic-switch code checks for null and then skips its work.
            if(!TMGSManager.get().getAppCallback().isThemenMonitorActive())
            {
                mSetTopicSwitch.setVisibility(View.GONE);
                mSetTopicSwitch = null;
            }
            else
            {
                mSetTopicSwitch.setOnCheckedChangeListener(this);
            }
        }


        // search bar
        mBackBtn = mRootView.findViewById(R.id.tmgsSearchBackArrowBtn);
        mBackBtn.setOnClickListener(this);

        mSearchActionBtn = mRootView.findViewById(R.id.tmgsSearchActionBtn);
        mSearchActionBtn.setOnClickListener(this);

        mSearchEdit = mRootView.findViewById(R.id.tmgsSearchEdit);
        mSearchEdit.setOnEditorActionListener(this);
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The text watcher is attached before any setText below, so restoring or filling in a
        // phrase also syncs the topic switch and the clear button through onTextChanged.
        mSearchEdit.addTextChangedListener(this);

        mClearEditBtn = mRootView.findViewById(R.id.tmgsSearchClearEditBtn);
        mClearEditBtn.setOnClickListener(this);

        // views for empty states
        mSmSwitchBar = mRootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        mTopSeparator = mRootView.findViewById(R.id.tmgs_search_top_separator);
        mEmptyInfoText = mRootView.findViewById(R.id.p4p_tmgs_search_info_text);
        mNoResultsInfoText = mRootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // set empty state, restore last query and text in search field
        if (shouldClearSearchField() || TMGSManager.get() == null || TMGSManager.get().getLastSearchQuery() == null)
        {
            setEmptyState(true);
            mSearchEdit.setText("");
            mSearchEdit.requestFocus();
        }
        else
        {
            mCurrQuery = TMGSManager.get().getLastSearchQuery();
            mSearchEdit.setText(mCurrQuery.getPhrase());
            setEmptyState(false);
        }

        // if we got a phrase to search and the search is valid: execute the search
        String phrase = getArguments().getString(ARG_PHRASE_TO_FILL_IN);
        // An invalid or missing phrase leaves the restored or empty state as set above.
        if (TMGSManager.get() != null && TMGSManager.get().isValidSearchTerm(phrase))
        {
            mSearchEdit.setText(phrase);
            executeSearch();
            hideKeyboard(mSearchEdit);
        }

        // Runs after any search above so the switch reflects the phrase of whatever query is now
        // current.
        updateSetTopicSwitch();

        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // From here on both events are delivered to uiEvent.
        EV.register("EV_QUERY_RESULT_SET_UPDATED",this);
        EV.register("EV_TOPIC_FOLDERS_UPDATED",this);

        if(mCurrQuery!=null)
        {
            // Rebinds the adapter to the current query on each resume, so the list shows that
            // query's data after returning to the screen.
            mAdapter.setDataSource(mCurrQuery);
        }

        if (TMGSManager.get() != null && TMGSManager.get().getAppCallback().isSmartphone())
        {
            // Only smartphones get a scroll lock; setEmptyState checks it for null. Because this
            // runs after onCreateView, the state set during view creation has no lock yet.
            mAppBarScrollLock = AppBarLayoutScrollLock.obtain((AppBarLayout)mRootView.findViewById(R.id.tmgsOptionsHeader));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        if(mCurrQuery!=null)
        {
            outState.putLong(EXTRA_LAST_RESULT_TS,mCurrQuery.getTimestampMillis());
        }
    }

    protected boolean shouldClearSearchField()
    {
        return getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC);
    }

    /**
     * The listener is detached while setting the state, so programmatic changes never reach
     * onCheckedChanged and never set or unset a topic. Requires mSetTopicSwitch to be non-null.
     */
    private void setTopicSwitchCheckedWithoutCallback(boolean checked)
    {
        mSetTopicSwitch.setOnCheckedChangeListener(null);
        mSetTopicSwitch.setChecked(checked);
        mSetTopicSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Reverts a user flip that onCheckedChanged refused, without re-entering it.
     */
    protected void toggleTopicSwitchWithoutCallback()
    {
        boolean curr = mSetTopicSwitch.isChecked();
        setTopicSwitchCheckedWithoutCallback(!curr);
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean checked) {
        if(button==mHeadersOnlySwitch)
        {
            mAdapter.setCompactItemsMode(checked);
            return;
        }

        if(button==mSetTopicSwitch)
        {
            // The phrase comes from the field, not from the current query, so following works on
            // typed text that has not been searched yet.
            String phrase = mSearchEdit.getText().toString();
            // Without network or with an invalid phrase, the switch is flipped back to where it
            // was and no topic request is made.
            if(!TMGSManager.get().getAppCallback().noNetworkForTMGSAction() && TMGSManager.get().isValidSearchTerm(phrase))
            {
                if (mSetTopicSwitch.isChecked())
                {
                    TMGSManager.get().setTopicForPhrase(phrase);
                }
                else
                {
                    TMGSManager.get().unsetTopicForPhrase(phrase);
                }
            }
            else
            {
                toggleTopicSwitchWithoutCallback();
            }
        }
    }

    /**
     * from EvReceiver
     */
    @Override
    public boolean uiEvent(String key, Object data)
    {
        // While the fragment cannot handle events it returns false without acting.
        if(!canHandleUIEvent()) return false;

        if (key.equals("EV_QUERY_RESULT_SET_UPDATED"))
        {
            TMGSQuery q = (TMGSQuery) data;
            // Identity comparison: only the query object created by the latest executeSearch, or
            // restored from the manager, updates the list; results for older queries are ignored.
            if (mCurrQuery == q)
            {
                if (q.getReponse() != null)
                {
                    mAdapter.setDataSource(mCurrQuery);
                    setEmptyState(false);

                    // When the response shows second search results, the list returns to its top.
                    if (mCurrQuery.getReponse().isDisplayingSecondSearchResults())
                    {
                        mRecycler.smoothScrollToPosition(0);
                    }

                    // make sure the switch is on or off depending on whether the displayed phrase is being followed or not
                    updateSetTopicSwitch();
                }
            }
            else if (q.getType() == TMGSQuery.TYPE.TOPIC_MONITOR_ADD)
            {
                // An event for another query of type TOPIC_MONITOR_ADD carries a topic-add
                // outcome: on success in add-topic mode the back button is clicked in code to
                // close the screen; on failure the switch is turned off without a new request.
                if (getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC) && q.isSuccess())
                {
                    mBackBtn.performClick();
                }
                else if (!q.isSuccess())
                {
                    setTopicSwitchCheckedWithoutCallback(false);
                }
            }
        }
        else if(key.equals("EV_TOPIC_FOLDERS_UPDATED"))
        {
            updateSetTopicSwitch();
        }

        // Returns true for any key once events can be handled, even when the key matched nothing.
        return true;
    }

    /**
     * sets the topic switch correctly when displaying a new search query
     */
    protected void updateSetTopicSwitch()
    {
        if (mCurrQuery != null)
        {
            String searchTerm = mCurrQuery.getPhrase();
            // The switch reflects whether a topic folder exists for the displayed query's phrase;
            // onTextChanged instead uses the typed text.
            boolean isTopicPhrase = TMGSManager.get().getTopicFolderByPhrase(searchTerm) != null;

            if (mSetTopicSwitch != null)
            {
                setTopicSwitchCheckedWithoutCallback(isTopicPhrase);
            }
        }
    }

    /**
     * from View.OnClickListener
     */
    @Override
    public void onClick(final View v) {
        if(v==mBackBtn)
        {
            // Back is handled by the app callback; in add-topic mode the last query is reset so
            // the next instance finds none and opens empty.
            TMGSManager.get().getAppCallback().onSearchFragmentBackPressed(this,getP4PActivity());

            if (getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC))
            {
                TMGSManager.get().resetLastSearchQuery();
            }

            hideKeyboard(mSearchEdit);
        }
        else if(v==mSearchActionBtn)
        {
            executeSearch();
        }
        else if (v==mClearEditBtn)
        {
            // Clearing the text fires onTextChanged, which hides the clear button and unchecks the
            // switch unless the empty phrase has a folder.
            mSearchEdit.setText("");
            mSearchEdit.performClick();
        }
    }

    /**
     * from TMGSFiLterController.Callback
     */
    @Override
    public void onFiltersChanged(TMGSFilter f)
    {
        // Without network, the controller is set back to its previous filter and neither the
        // stored filter nor the results change.
        if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
        {
            if(mFilterController.getPreviousFilter()!=null)
            {
                mFilterController.setFilter(mFilterController.getPreviousFilter(),false);
            }
            return;
        }

        // Kept in the static field so the next instance starts with this filter.
        TMGSSearchFragment.mRunPersistedFilter = f;
        executeSearch();
    }

    /**
     * executes a search after the user has entered a phrase and pressed the search button
     */
    private void executeSearch()
    {
        if(!TMGSManager.get().getAppCallback().noNetworkForTMGSAction())
        {
            // The phrase is read from the field, so edits since the last search take effect;
            // without network or with an invalid term nothing happens and the current query stays.
            String phrase = mSearchEdit.getText().toString();
            if (TMGSManager.get().isValidSearchTerm(phrase))
            {
                // The new query replaces mCurrQuery at once, but the adapter is only rebound when
                // its update event arrives in uiEvent.
                mCurrQuery = TMGSManager.get().search(phrase, mFilterController.getCurrentFilter());
                mCurrQuery.loadNextSubset();

                hideKeyboard(mSearchEdit);

                // The manager decides whether the info layer follows each started search.
                if (TMGSManager.get().shouldShowSearchInfoPopup())
                {
                    showSearchInfoFragment();
                }
            }
        }
    }

    @Override
    public void hideKeyboard()
    {
        hideKeyboard(mSearchEdit);
    }

    /**
     * from TextView.OnEditorActionListener
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the search action is consumed; any other action returns false so the default
        // handling goes on.
        if(actionId== EditorInfo.IME_ACTION_SEARCH)
        {
            executeSearch();
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // update the follow switch for the text in the search field
        if (mSetTopicSwitch != null && TMGSManager.get() != null)
        {
            // Runs on every change of the field, so the switch shows whether the current text is
            // already followed, regardless of the last search.
            boolean searchTermIsTopic = TMGSManager.get().getTopicFolderByPhrase(s.toString()) != null;
            setTopicSwitchCheckedWithoutCallback( searchTermIsTopic );

        }

        if (s != null && s.length() > 0)
        {
            mClearEditBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            mClearEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    /**
     * Chooses one of three layouts: empty (no search shown), results, or no results. The results
     * layout is chosen only when the current query has a response with at least one article item;
     * a response with zero items gives the no-results layout with the headers switch hidden and
     * the app bar locked.
     */
    public void setEmptyState(boolean isEmpty)
    {
        if(isEmpty)
        {
            mNoResultsInfoText.setVisibility(View.GONE);
            mEmptyInfoText.setVisibility(View.VISIBLE);
            mRecycler.setVisibility(View.INVISIBLE);

            // Layouts with a switch bar hide the whole bar; others hide only the topic switch, if
            // present.
            if (mSmSwitchBar != null)
            {
                mSmSwitchBar.setVisibility(View.INVISIBLE);
            }
            else if (mSetTopicSwitch != null)
            {
                mSetTopicSwitch.setVisibility(View.INVISIBLE);
            }
            if (mTopSeparator != null)
            {
                mTopSeparator.setVisibility(View.INVISIBLE);
            }

            // In add-topic mode the filter options give way to the adding-topic text.
            if (getArguments().getBoolean(ARG_CALLED_TO_ADD_TOPIC))
            {
                viewGONE(mRootView, R.id.tmgs_filter_opts_container);
                viewVISIBLE(mRootView, R.id.p4p_tmgs_adding_tm_text);
            }
            else
            {
                mEmptyInfoText.setVisibility(View.VISIBLE);
                viewGONE(mRootView, R.id.p4p_tmgs_adding_tm_text);
            }

            if (mAppBarScrollLock != null)
            {
                // The app bar is locked in the empty and no-results states and unlocked only while
                // results are listed.
                mAppBarScrollLock.lockScrolling(true, true);
            }
        }
        else
        {
            if (mCurrQuery != null && mCurrQuery.getReponse() != null && mCurrQuery.getReponse().getArticleItems().size() > 0)
            {
                mNoResultsInfoText.setVisibility(View.GONE);
                mEmptyInfoText.setVisibility(View.INVISIBLE);
                mRecycler.setVisibility(View.VISIBLE);

                if (mSmSwitchBar != null)
                {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    // Layouts that have a switch bar must also contain the headers-only switch,
                    // since it is dereferenced here without a check.
                    mHeadersOnlySwitch.setVisibility(View.VISIBLE);
                }
                else if (mSetTopicSwitch != null)
                {
                    mSetTopicSwitch.setVisibility(View.VISIBLE);
                }

                if (mTopSeparator != null)
                {
                    mTopSeparator.setVisibility(View.VISIBLE);
                }

                viewVISIBLE(mRootView, R.id.tmgs_filter_opts_container);
                viewGONE(mRootView, R.id.p4p_tmgs_adding_tm_text);

                if(mAppBarScrollLock!=null)
                {
                    mAppBarScrollLock.lockScrolling(false, true);
                }
            }
            else
            {
                mEmptyInfoText.setVisibility(View.GONE);
                if (mSmSwitchBar != null)
                {
                    mSmSwitchBar.setVisibility(View.VISIBLE);
                    mHeadersOnlySwitch.setVisibility(View.GONE);
                }
                else if (mSetTopicSwitch != null)
                {
                    mSetTopicSwitch.setVisibility(View.VISIBLE);
                }

                mNoResultsInfoText.setVisibility(View.VISIBLE);
                viewVISIBLE(mRootView, R.id.tmgs_filter_opts_container);
                viewGONE(mRootView, R.id.p4p_tmgs_adding_tm_text);

                if(mAppBarScrollLock!=null)
                {
                    mAppBarScrollLock.lockScrolling(true,true);
                }
            }
        }
    }

    @Override
    public void onLoadMoreTriggered(final int items) {
        // Without a current query nothing is loaded; otherwise each trigger asks that query for
        // its next subset, whose items arrive through the update event.
        if(mCurrQuery==null) return;

        TMGSManager.get().getAppCallback().noNetworkForTMGSAction();

        mCurrQuery.loadNextSubset();
    }

    /**
     * opens the info layer after a search
     */
    public void showSearchInfoFragment()
    {
        try
        {
          // Any failure, including a detached activity or a failing transaction, is caught below,
          // so the popup is simply not shown.
          FragmentManager fm = getActivity().getSupportFragmentManager();
          DialogFragment dialog = TMGSManager.get().getAppCallback().getFragmentFactory().createSearchInfoFragment();

          // Smartphones show the info fragment inside the full-screen container of this layout
          // instead of as a floating dialog.
          if (TMGSManager.get().getAppCallback().isSmartphone())
          {
            String tag = "TMGSSearchInfoDialogFragment";

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.p4p_tmgs_search_fragment_fullscreen_container, dialog, tag);
            ft.commit();
          }
          else
          {
            dialog.show(fm, "TMGSSearchInfoDialogFragment");
          }
        }
        catch (Throwable t)
        {
          // do nothing if the dialog could not be shown
        }
    }

     @Override
     public Fragment getFragment() {
        return this;
     }

    protected TMGSFilter createDefaultFilter()
    {
        // The default filter matches the user's selected groups.
        return new TMGSFilter.Builder().matchUsersSelectedGroups().build();
    }
}
