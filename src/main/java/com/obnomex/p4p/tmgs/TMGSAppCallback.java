/*
 * Supplies the parameters, cached data and fragment navigation used by the topic monitor and
 * search screens, and leaves the data sources to subclasses through the abstract gen* methods and
 * isIssueAccessible(PdfDocument). Each public getter fills its cache field on first use from the
 * matching gen* method, and that field is reused until destroyCache clears it. The search date
 * bounds and the accessible-document list and map are all derived from the searchable groups and
 * downloaded issues. The show* methods add fragments by tag, reusing an instance already
 * registered under that tag or building one through the lazily created fragment factory.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * This is a helper class used to provide parameters and callback implementations for all tmgs stuff
 */
public abstract class TMGSAppCallback {
    //cached per query type
    protected SparseArray<JSONArray> mPdfGroupRangesCache;

    //cache only for app session
    protected List<PdfGroup> mSearchablePdfGroupsCache;
    /**
     * Filled by getAccessibleDocuments and used as the source for mAccessibleIssuesByIdCache, so
     * the two must be cleared together, as destroyCache does.
     */
    protected List<PdfDocument> mAccessibleIssuesCache;
    /**
     * Maps each accessible document's id to the document, so isIssueAccessible(int) does not have
     * to scan the list.
     */
    protected SparseArray<PdfDocument> mAccessibleIssuesByIdCache;
    protected List<PdfDocument> mDownloadedIssuesCache;
    /**
     * Both bounds are normalized to the start of the day, and null means not yet computed.
     */
    protected Date mCurrMaxSearchDateCache;
    protected Date mCurrMinSearchDateCache;
    //used to store user bookmarks
    protected TMGSBookmarksIO mBookmarksIO;

    //used to provide fragments
    protected TMGSFragmentFactory mFragmentFactory;

    /**
     * Only one of the two inputs to isAppSessionStarted, which also returns true while
     * GlobalAppMonitor reports the app as active.
     */
    private boolean mAppSessionStarted = false;

    /**
     * Should indicate that the app stays in background, e.g. complete onStop method executed
     * Should not call any network requests following this indication.
     */
    public void appSessionEnded() {
        this.mAppSessionStarted = false;
    }

    /**
     * Should indicate that the app is in foreground and user can create network requests without obstruction.
     */
    public void appSessionStarted() {
        // The topic monitor is requested only once app state exists, but the session flag below is
        // set in either case.
        if (App.get().getState() != null)
            TMGSManager.get().loadTopicMonitorOnStart(false);
        this.mAppSessionStarted = true;
    }

    /**
     * Used to customize fragment factory
     * Override only in case of special need of custom {@link TMGSFragmentFactory} implementation class, otherwise override
     * {@link TMGSFragmentFactory} to use custom implementations
     *
     * @return custom {@link TMGSFragmentFactory} implementation class
     */
    public TMGSFragmentFactory createFragmentFactory() {
        return new TMGSFragmentFactory();
    }

    /**
     * Sets every derived cache to null so the next getter call regenerates it from the gen*
     * methods; the bookmarks IO and the fragment factory are kept.
     */
    public void destroyCache() {
        this.mPdfGroupRangesCache = null;
        this.mSearchablePdfGroupsCache = null;
        this.mAccessibleIssuesCache = null;
        this.mAccessibleIssuesByIdCache = null;
        this.mDownloadedIssuesCache = null;
        this.mCurrMaxSearchDateCache = null;
        this.mCurrMinSearchDateCache = null;
    }

    /**
     * Walks the searchable groups in order and keeps each document that
     * isIssueAccessible(PdfDocument) accepts, skipping groups whose document list is null. A
     * document listed in two groups is added twice.
     */
    protected List<PdfDocument> genAccessibleDocuments() {
        List<PdfDocument> docs = new ArrayList<>();
        List<PdfGroup> mSearchablePdfGroups = getSearchablePdfGroups(null);
        for (int i = 0; i < mSearchablePdfGroups.size(); i++) {
            List<PdfDocument> groupDocs = mSearchablePdfGroups.get(i).getDocuments();
            if (groupDocs != null) {
                for (int i1 = 0; i1 < groupDocs.size(); i1++) {
                    PdfDocument doc = groupDocs.get(i1);
                    if (!isIssueAccessible(doc))
                        continue;
                    docs.add(doc);
                }
            }
        }

        return docs;
    }

    /**
     * Returns the latest release date across the downloaded issues and every document of the
     * searchable groups. For example, downloads released on the 3rd and the 10th and a group
     * document released on the 12th at 15:30 give the start of the 12th. A null release date
     * throws here, and getMaxSearchDate catches it.
     */
    public Date genMaxSearchDate() {
        if (this.mCurrMaxSearchDateCache != null) return this.mCurrMaxSearchDateCache;

        Date maxDate = null;
        List<PdfDocument> docs = getDownloadedIssues();
        for (PdfDocument doc : docs) {
            if (maxDate == null || doc.getReleaseDateFull().after(maxDate)) {
                maxDate = doc.getReleaseDateFull();
            }
        }
        for (PdfGroup group : getSearchablePdfGroups(null)) {
            List<PdfDocument> docsGroup = group.getDocuments();
            if (docsGroup == null) continue;
            for (PdfDocument doc : docsGroup) {
                if (maxDate == null || doc.getReleaseDateFull().after(maxDate)) {
                    maxDate = doc.getReleaseDateFull();
                }
            }
        }

        // The assignment caches the normalized value. When no documents exist, null is passed on,
        // and if the result is null the scan runs again on the next call.
        return this.mCurrMaxSearchDateCache = DateUtils.normalizeToDayStart(maxDate);
    }

    /**
     * Mirrors genMaxSearchDate with before() instead of after(), so it yields the start of the day
     * of the earliest release date in the downloaded issues and the searchable groups.
     */
    public Date genMinSearchDate() {
        if (this.mCurrMinSearchDateCache != null) return this.mCurrMinSearchDateCache;

        Date minDate = null;
        List<PdfDocument> docs = getDownloadedIssues();
        for (PdfDocument doc : docs) {
            if (minDate == null || doc.getReleaseDateFull().before(minDate)) {
                minDate = doc.getReleaseDateFull();
            }
        }

        for (PdfGroup group : getSearchablePdfGroups(null)) {
            List<PdfDocument> docsGroup = group.getDocuments();
            if (docsGroup == null) continue;
            for (PdfDocument doc : docsGroup) {
                if (minDate == null || doc.getReleaseDateFull().before(minDate)) {
                    minDate = doc.getReleaseDateFull();
                }
            }
        }

        return this.mCurrMinSearchDateCache = DateUtils.normalizeToDayStart(minDate);
    }

    /**
     * Final, so the accessible list is always built through genAccessibleDocuments and then cached
     * until destroyCache runs.
     */
    public final List<PdfDocument> getAccessibleDocuments() {
        if (this.mAccessibleIssuesCache == null)
            this.mAccessibleIssuesCache = genAccessibleDocuments();
        return this.mAccessibleIssuesCache;
    }

    /**
     * Built from the cached accessible list. When two documents share an id, the one that comes
     * later in the list replaces the earlier entry.
     */
    public final SparseArray<PdfDocument> getAccessibleDocumentsById() {
        if (this.mAccessibleIssuesByIdCache == null) {
            SparseArray<PdfDocument> mappedDocs = new SparseArray<>();
            List<PdfDocument> docs = getAccessibleDocuments();
            for (PdfDocument doc : docs) {
                mappedDocs.put(doc.getId(), doc);
            }
            this.mAccessibleIssuesByIdCache = mappedDocs;
        }
        return this.mAccessibleIssuesByIdCache;
    }

    /**
     * Used to customize the bookmarks fragment
     */
    public TMGSBookmarksFragment getBookmarksFragment(P4PActivity activity) {
        // Reuses a fragment already registered under the same tag that showBookmarksFragment uses,
        // so a second instance is not created while one exists.
        TMGSBookmarksFragment fragment = (TMGSBookmarksFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSBookmarksFragment");
        if (fragment == null) {
            fragment = getFragmentFactory().createBookmarksFragment();
        }
        return fragment;
    }

    public TMGSBookmarksIO getBookmarksIO() {
        return mBookmarksIO;
    }

    public TMGSFilter getDefaultBookmarksFilter(){
        return new TMGSFilter.Builder().build();
    }

    public final List<PdfDocument> getDownloadedIssues() {
        if (this.mDownloadedIssuesCache == null)
            this.mDownloadedIssuesCache = genDownloadedIssues();
        return this.mDownloadedIssuesCache;
    }

    /**
     * A comma-separated set of date options for the filter, returned as a fixed default that
     * subclasses can override.
     */
    public String getFilterDateSetParam() {
        return "0,0d,1d,2d,1w,2w,4w";
    }

    /**
     * The factory is created once, on first use, through the overridable createFragmentFactory.
     */
    public TMGSFragmentFactory getFragmentFactory() {
        if (this.mFragmentFactory == null)
            this.mFragmentFactory = createFragmentFactory();
        return mFragmentFactory;
    }

    protected int getLayoutFullscreenContainer() {
        return R.id.main_full_screen_container;
    }

    protected int getLayoutMainContainer() {
        return R.id.main_container;
    }

    /**
     * If the bounds cannot be computed, the current app time is returned without being cached, so
     * the next call tries again.
     */
    public final Date getMaxSearchDate() {
        if (this.mCurrMaxSearchDateCache == null)
            try {
                return this.mCurrMaxSearchDateCache = genMaxSearchDate();
            } catch (Throwable e) {
                return App.get().getTime();
            }
        return this.mCurrMaxSearchDateCache;
    }

    public int getMaxTopicDisplayedCharCount() {
        return 22;
    }

    public int getMaxSearchPhraseLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length);
    }

    public Date getMinSelectableDate() {
        return null;
    }

    /**
     * Same fallback as getMaxSearchDate: a failure returns the current app time and leaves the
     * cache empty so the next call retries.
     */
    public final Date getMinSearchDate() {
        if (this.mCurrMinSearchDateCache == null)
            try {
                return this.mCurrMinSearchDateCache = genMinSearchDate();
            } catch (Throwable e) {
                return App.get().getTime();
            }
        return this.mCurrMinSearchDateCache;
    }

    public int getMinSearchPhraseLength() {
        return App.get().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length);
    }

    /**
     * Caches the ranges per query type, keyed by the enum ordinal. A null result from
     * genPdfPlaceRanges is never stored, so that type is generated again on every call.
     */
    public final JSONArray getPdfPlaceRanges(TMGSQuery.TYPE type) {
        if (mPdfGroupRangesCache == null)
            this.mPdfGroupRangesCache = new SparseArray<>();
        if (mPdfGroupRangesCache.get(type.ordinal()) == null)
            mPdfGroupRangesCache.put(type.ordinal(), genPdfPlaceRanges(type));
        return mPdfGroupRangesCache.get(type.ordinal());
    }

    public int getResultsPagingItemsCount() {
        return 20;
    }

    /**
     * Used to customize the search fragment
     */
    public TMGSSearchFragment getSearchFragment(P4PActivity activity) {
        TMGSSearchFragment fragment = (TMGSSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        if (fragment == null) {
            fragment = getFragmentFactory().createSearchFragment();
        }
        return fragment;
    }

    public final List<PdfGroup> getSearchablePdfGroups() {
        if (this.mSearchablePdfGroupsCache == null)
            mSearchablePdfGroupsCache = genSearchablePdfGroups();
        return this.mSearchablePdfGroupsCache;
    }

    /**
     * The default ignores the type and returns the shared cached list. Every internal caller
     * passes null.
     */
    public List<PdfGroup> getSearchablePdfGroups(@Nullable TMGSQuery.TYPE type) {
        return getSearchablePdfGroups();
    }

    public String getSelectableDateRangeLimitParam() {
        //returns null for no limit
        return null;
    }

    /**
     * Used to customize the topic monitor fragment
     */
    public TMGSTopicMonitorFragment getTopicMonitorFragment(P4PActivity activity) {
        TMGSTopicMonitorFragment fragment = (TMGSTopicMonitorFragment) activity.getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        if (fragment == null) {
            fragment = getFragmentFactory().createTopicMonitorFragment();
        }
        return fragment;
    }

    public String[] getValidKeysForTMGSContent() {
        return null;
    }

    /**
     * True if appSessionStarted was called more recently than appSessionEnded, or if
     * GlobalAppMonitor reports the app as active.
     */
    public boolean isAppSessionStarted() {
        return this.mAppSessionStarted || GlobalAppMonitor.isAppActive();
    }

    /**
     * A membership test on the cached id map, which is built from the accessible list on the first
     * call.
     */
    public boolean isIssueAccessible(int issueId) {
        SparseArray<PdfDocument> mappedDocs = getAccessibleDocumentsById();
        if (mappedDocs == null) return false;
        return mappedDocs.get(issueId) != null;
    }

    public boolean isSmartphone() {
        return App.get().getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    public boolean isThemenMonitorActive() {
        return true;
    }

    /** Indicate if the given group is a user selected group or a subscribed one
     * @param group PdfGroup high level object
     * @return boolean
     */
    public boolean isUserSelectedGroup(PdfGroup group) {
        return false;
    }

    /** Indicates if the content type filter is enabled
     * @return boolean
     */
    public boolean contentTypeFilterEnabled(){
        return false;
    }

    /** Indicates if the issues filter should be disabled for the given fragment and filter popup
     * @param fragment the fragment showing the filter
     * @return boolean
     */
    public boolean disableIssuesFilter(Fragment fragment, TMGSFilterController.FILTER_POPUP field){
        return false;
    }

    /**
     * Opens the article for an action event of a simple click
     */
    public abstract boolean articleClicked(P4PFragment fragment, TMGSArticle tmgsArticle);

    protected abstract List<PdfDocument> genDownloadedIssues();

    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.TYPE type);

    protected abstract List<PdfGroup> genSearchablePdfGroups();

    public abstract String getAppId();

    public abstract String getSsoid();

    public abstract boolean noNetworkForTMGSAction();

    /**
     * Handles the clicking action on a TMGSBookmark
     */
    public abstract boolean onBookmarkClicked(P4PFragment fragment, TMGSBookmark bm);

    public abstract boolean isIssueAccessible(PdfDocument doc);

    public abstract void loadImage(Activity activity, String imageUrl, String memKey, ImageView imageView);

    public abstract void loadImage(Fragment fragment, String imageUrl, String memKey, ImageView imageView);

    /**
     * Construct the base url of the topic monitor webservices
     */
    public abstract String tmgsGetAPIBaseUrl();

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state, at the cost of the removal not being kept in the saved state.
     */
    public void onSearchFragmentBackPressed(TMGSSearchFragment searchFragment, P4PActivity activity) {
        activity.getSupportFragmentManager()
                .beginTransaction().remove(searchFragment).commitAllowingStateLoss();
    }

    public void showBookmarksFragment(P4PActivity activity, int layoutContainerId) {
        if (activity != null) {
            // Skips the transaction when the container already shows a bookmarks fragment, which
            // avoids replacing it with the same instance.
            if (!(activity.getSupportFragmentManager().findFragmentById(layoutContainerId) instanceof TMGSBookmarksFragment)) {
                activity.getSupportFragmentManager()
                        .beginTransaction().replace(layoutContainerId, getBookmarksFragment(activity), "TMGSBookmarksFragment").commit();
            }
        }
    }

    /**
     * Places the fragment in the parent's child fragment manager, but getBookmarksFragment looks
     * up an existing instance by tag in the activity's manager.
     */
    public void showBookmarksFragment(P4PActivity activity, Fragment parent, int layoutContainerId) {
        if (parent != null) {
            FragmentManager fragmentManager = parent.getChildFragmentManager();
            if (!(fragmentManager.findFragmentById(layoutContainerId) instanceof TMGSBookmarksFragment)) {
                fragmentManager.beginTransaction().replace(layoutContainerId, getBookmarksFragment(activity), "TMGSBookmarksFragment").commit();
            }
        }
    }

    public boolean showExtendedGroupName() {
        try {
            // Any failure, such as missing state, a missing parameter or a value that is not a
            // String, ends in false. Only a value of "0" shows the extended name.
            String hideExtGroupName = (String) App.get().getState().getMainJSON().getParameters().get("GSHideGrNaBIsNa");
            return "0".equalsIgnoreCase(hideExtGroupName);
        } catch (Throwable throwable) {
            return false;
        }
    }

    public void showSearchFragment() {
        showSearchFragment(App.get().getCurrActivity(), getLayoutFullscreenContainer(), false, null);
    }

    public void showSearchFragmentToAddTopic(String topicName) {
        // Clears the previous query so the search screen opened for adding a topic does not start
        // from the last search.
        TMGSManager.get().resetLastSearchQuery();
        showSearchFragment(App.get().getCurrActivity(), getLayoutFullscreenContainer(), true, topicName);
    }

    /**
     * Does nothing for a null activity.
     */
    public void showSearchFragment(P4PActivity activityContext, int layoutContainerId, boolean flgAddingNewTopic, String newTopicName) {
        if (activityContext == null) {
            return;
        }
        Fragment frag = activityContext.getSupportFragmentManager().findFragmentById(layoutContainerId);
        // A new fragment gets a Bundle with the add-topic flag and, when given, the phrase. If a
        // search fragment is already showing, only its flag is changed and the phrase in its
        // existing arguments stays as it was.
        if (!(frag instanceof TMGSSearchFragment)) {
            TMGSSearchFragment f2 = getSearchFragment(activityContext);
            Bundle b = new Bundle();
            b.putBoolean("CALLED_TO_ADD_TOPIC", flgAddingNewTopic);
            if (newTopicName != null)
                b.putString("PHRASE_TO_FILL_IN", newTopicName);
            f2.setArguments(b);
            activityContext.getSupportFragmentManager().beginTransaction()
                    .replace(layoutContainerId, f2, "TMGSSearchFragment").commit();
        } else {
            ((TMGSSearchFragment) frag).getArguments().putBoolean("CALLED_TO_ADD_TOPIC", flgAddingNewTopic);
        }
    }

    public void showTopicMonitorFragment() {
        showTopicMonitorFragment(App.get().getCurrActivity(), getLayoutMainContainer());
    }

    public void showTopicMonitorFragment(P4PActivity activity, int layoutContainerId) {
        showTopicMonitorFragment(activity, layoutContainerId, false);
    }

    /**
     * With addOnStack set, the replacement goes onto the back stack under the fragment's tag, so
     * pressing back restores what the container showed before.
     */
    public void showTopicMonitorFragment(P4PActivity activity, int layoutContainerId, boolean addOnStack) {
        if (activity != null) {
            if (!(activity.getSupportFragmentManager().findFragmentById(layoutContainerId) instanceof TMGSTopicMonitorFragment)) {
                if (addOnStack) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(layoutContainerId, getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment")
                            .addToBackStack("TMGSTopicMonitorFragment").commit();
                } else {
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(layoutContainerId, getTopicMonitorFragment(activity), "TMGSTopicMonitorFragment").commit();
                }
            }
        }
    }

}
