/*
 * Singleton hub for the tmgs search, topic monitor and bookmarks: init replaces the single
 * instance, and other classes reach the app callback, executor and last queries through get(). The
 * query factories share newQueryBuilder, which stamps type, app id and SSO id, and each remembers
 * its query as the latest one of its screen. Results come back through the
 * EV_QUERY_RESULT_SET_UPDATED event, which this object listens to in order to refresh its topic
 * folder list and latest bookmarks query. Bookmark changes go through the app's TMGSBookmarksIO
 * and keep its article id map in step.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the tmgs full text search, topic monitor and bookmark organizer: creates the queries,
 * keeps the latest query per screen and the user's topic folders, and runs the requests on its executor.
 * The app sets it up once with {@link #init(TMGSAppCallback)}.
 *
 * Server API: POST {base}/{type} with type = the lower case {@link TMGSQuery.TYPE} name, where base is
 * {@link TMGSAppCallback#tmgsGetAPIBaseUrl()} or, if that is null, C.get.BASE_URL + "/api/tmgs".
 */
public class TMGSManager implements EvReceiver {

    public static final String API_PATH = "/api/tmgs";

    protected static final String PREFS_NAME = "TMGSManager";
    protected static final String PREF_SEARCH_INFO_SHOWN = "searchInfoShown";

    private static TMGSManager smSingleton;

    protected TMGSAppCallback mAppCallback;
    /**
     * One worker thread, so tasks submitted here run one after another in submission order.
     */
    protected ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    protected TMGSQuery mLastSearchQuery;
    protected TMGSQuery mLastTmQuery;
    protected TMGSQuery mLastBookmarksQuery;

    protected List<TMGSTopicFolder> mTopicFolders;

    protected TMGSManager(TMGSAppCallback appCallback) {
        mAppCallback = appCallback;
        // A cloud-backed bookmarks store is installed only when the app supplied none.
        if (mAppCallback.mBookmarksIO == null)
            mAppCallback.mBookmarksIO = new CloudBookmarksIO(mAppCallback);

        // Each instance registers itself on construction, so every init adds a new listener.
        EV.register("EV_QUERY_RESULT_SET_UPDATED", this);
    }

    public static TMGSManager get() {
        return smSingleton;
    }

    public static TMGSManager init(TMGSAppCallback appCallback) {
        // get() returns null until this has run.
        smSingleton = new TMGSManager(appCallback);
        return smSingleton;
    }

    //##################################################################################################################

    public String getApiUrl(TMGSQuery.TYPE type) {
        String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
        if (baseUrl == null) {
            // With no base url from the app and no C.get, no url can be built and null is
            // returned.
            if (C.get == null) return null;
            baseUrl = C.get.BASE_URL + API_PATH;
        }
        // E.g. type TOPIC_MONITOR_GET on base ".../api/tmgs" gives
        // ".../api/tmgs/topic_monitor_get"; Locale.US keeps the lower casing independent of the
        // device language.
        return baseUrl + "/" + type.name().toLowerCase(Locale.US);
    }

    public TMGSAppCallback getAppCallback() {
        return mAppCallback;
    }

    public ExecutorService getExecutor() {
        return mExecutor;
    }

    public long getTimestampMillis() {
        return App.get().getTimestampMillis();
    }

    public String getAccessibleIssuesIdsString() {
        return idsString(mAppCallback.getAccessibleDocuments());
    }

    public String getDownloadedIssuesIdsString() {
        return idsString(mAppCallback.getDownloadedIssues());
    }

    /**
     * Ids are joined with commas and no spaces, e.g. documents 12 and 34 give "12,34"; a null or
     * empty list gives no ids.
     */
    protected static String idsString(List<PdfDocument> docs) {
        StringBuilder sb = new StringBuilder();
        if (docs != null) {
            for (PdfDocument doc : docs) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(doc.getId());
            }
        }
        return sb.toString();
    }

    protected TMGSQuery.Builder newQueryBuilder(TMGSQuery.TYPE type) {
        return new TMGSQuery.Builder()
                .setType(type)
                .setAppId(mAppCallback.getAppId())
                .setSsoId(mAppCallback.getSsoid());
    }

    //################################################################################################################## search

    public boolean isValidSearchTerm(String phrase) {
        if (phrase == null) return false;
        // Length is counted after trimming and both bounds are inclusive, e.g. with a minimum of 3
        // the input "  abc " passes.
        int len = phrase.trim().length();
        return len >= mAppCallback.getMinSearchPhraseLength() && len <= mAppCallback.getMaxSearchPhraseLength();
    }

    /**
     * Creates the search query for the phrase; the caller starts it
     */
    public TMGSQuery search(String phrase, TMGSFilter filter) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.SEARCH)
                .setSearchPhrase(phrase.trim())
                .setFilter(filter)
                .setSecondSearch(true)
                .build();
        // Stored before it runs, so getLastSearchQuery returns it even while it is still loading.
        mLastSearchQuery = query;
        return query;
    }

    public TMGSQuery getLastSearchQuery() {
        return mLastSearchQuery;
    }

    public void resetLastSearchQuery() {
        mLastSearchQuery = null;
    }

    /**
     * Shows the search info layer after the first search only
     */
    public boolean shouldShowSearchInfoPopup() {
        SharedPreferences prefs = App.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The first call ever returns true and records that; every later call, also after an app
        // restart, returns false because the flag lives in shared preferences.
        if (prefs.getBoolean(PREF_SEARCH_INFO_SHOWN, false))
            return false;
        prefs.edit().putBoolean(PREF_SEARCH_INFO_SHOWN, true).apply();
        return true;
    }

    //################################################################################################################## topic monitor

    /**
     * Loads the topic monitor results with the filters stored on the server, and the new hits count
     *
     * @param force load even if the topic monitor was loaded before
     */
    public void loadTopicMonitorOnStart(boolean force) {
        // When the topic monitor is off, nothing happens, not even the new hits refresh.
        if (!mAppCallback.isThemenMonitorActive()) return;

        // Reloads when forced, when nothing was loaded yet, or when the last topic monitor query
        // did not succeed.
        if (force || mLastTmQuery == null || !mLastTmQuery.isSuccess()) {
            TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                    .setTopicFolders(mTopicFolders)
                    .setPersistFilters(false)
                    .build();
            mLastTmQuery = query;
            query.loadFromServerAndCache("TOPIC_MONITOR_GET");
        }

        // The new hits count is requested on every call, even when no reload was needed.
        refreshTopicMonitorNewHitsIndicator();
    }

    /**
     * Creates the topic monitor query for the filter (stored on the server) and the active topics; the caller starts it
     */
    public TMGSQuery getTopicMonitor(TMGSFilter filter, List<TMGSTopicFolder> topics) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_GET)
                .setFilter(filter)
                .setTopicFolders(topics)
                .setPersistFilters(true)
                .build();
        mLastTmQuery = query;
        return query;
    }

    public TMGSQuery getLastTmQuery() {
        return mLastTmQuery;
    }

    /**
     * Asks the server for the number of new topic monitor hits (reply in EV_QUERY_RESULT_SET_UPDATED,
     * query type TOPIC_MONITOR_NEW_HITS_COUNT, getReponse().getTotalResults())
     */
    public void refreshTopicMonitorNewHitsIndicator() {
        if (!mAppCallback.isThemenMonitorActive()) return;

        // Fire and forget: the count only arrives through the result event.
        newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_NEW_HITS_COUNT).build().execute();
    }

    public List<TMGSTopicFolder> getTopicFolders() {
        return mTopicFolders;
    }

    public TMGSTopicFolder getTopicFolderByPhrase(String phrase) {
        if (phrase == null || mTopicFolders == null) return null;
        String p = phrase.trim();
        for (TMGSTopicFolder folder : mTopicFolders) {
            // Compared on the trimmed input, ignoring case, against the cleaned and the raw
            // phrase; the first matching folder wins.
            if (p.equalsIgnoreCase(folder.getCleanPhrase()) || p.equalsIgnoreCase(folder.getPhrase()))
                return folder;
        }
        return null;
    }

    protected TMGSTopicFolder getTopicFolderByGsId(String gsId) {
        if (gsId == null || mTopicFolders == null) return null;
        for (TMGSTopicFolder folder : mTopicFolders) {
            if (gsId.equals(folder.getGsFolderId()))
                return folder;
        }
        return null;
    }

    public void setTopicForPhrase(String phrase) {
        // Invalid phrases are ignored silently; the new folder appears only when the ADD reply
        // replaces mTopicFolders in uiEvent.
        if (!isValidSearchTerm(phrase)) return;

        newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_ADD)
                .setSearchPhrase(phrase.trim())
                .build()
                .execute();
    }

    public void unsetTopicForPhrase(String phrase) {
        // An unknown phrase yields a null folder, and deleteTopic then does nothing.
        deleteTopic(getTopicFolderByPhrase(phrase));
    }

    public void unsetTopicByGsId(String gsId) {
        deleteTopic(getTopicFolderByGsId(gsId));
    }

    protected void deleteTopic(TMGSTopicFolder folder) {
        if (folder == null) return;

        newQueryBuilder(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE)
                .setTopicFolder(folder)
                .build()
                .execute();
    }

    //################################################################################################################## bookmarks

    /**
     * Loads the bookmarks organizer with the app's default bookmarks filter
     *
     * @param force load even if the bookmarks were loaded before
     */
    public void loadBookmarksOnStart(boolean force) {
        if (mAppCallback.getBookmarksIO() == null) return;
        // Without force, any earlier bookmarks query, even a failed one, stops the reload, since
        // getBookmarks stores its query at once.
        if (!force && mLastBookmarksQuery != null) return;

        getBookmarks(mAppCallback.getDefaultBookmarksFilter()).loadFromServerAndCache("BOOKMARKS_ORGANIZE");
    }

    /**
     * Creates the bookmarks organizer query for the user's bookmarks; the caller starts it
     */
    public TMGSQuery getBookmarks(TMGSFilter filter) {
        TMGSQuery query = newQueryBuilder(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE)
                .setBookmarks(mAppCallback.getBookmarksIO().getBookmarks())
                .setFilter(filter)
                .build();
        mLastBookmarksQuery = query;
        return query;
    }

    public TMGSQuery getLastBookmarksQuery() {
        return mLastBookmarksQuery;
    }

    public TMGSBookmark getBookmark(TMGSArticle article) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        return io == null ? null : io.getBookmark(article);
    }

    public TMGSBookmark addBookmark(TMGSArticle article) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        if (io == null || article == null) return null;

        TMGSBookmark bookmark = io.addBookmark(article);
        // The map is updated here too, so getBookmark sees the new bookmark at once without
        // waiting for getBookmarks to refill it.
        if (bookmark != null && article.getArticleId() != null)
            io.mBookmarkedArticlesById.put(article.getArticleId(), bookmark);
        return bookmark;
    }

    public boolean removeBookmark(TMGSBookmark bookmark) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        if (io == null || bookmark == null) return false;

        boolean removed = io.removeBookmark(bookmark);
        // The map entry is removed only when the IO reports success.
        if (removed && bookmark.getArticleId() != null)
            io.mBookmarkedArticlesById.remove(bookmark.getArticleId());
        return removed;
    }

    /**
     * Removes the bookmarks of the items and syncs the bookmarks
     */
    public void removeBookmarksForItems(Collection<TMGSItem> items) {
        TMGSBookmarksIO io = mAppCallback.getBookmarksIO();
        if (io == null || items == null) return;

        // Iterates a copy, so changes to the passed collection during the removals do not disturb
        // the loop.
        for (TMGSItem item : new ArrayList<>(items)) {
            if (item.getBookmark() != null)
                removeBookmark(item.getBookmark());
        }
        // Saved and synced once after all removals, even if no item had a bookmark.
        io.saveAndSync();
    }

    //##################################################################################################################

    /**
     * Keeps the topic folders and the latest bookmarks result up to date
     */
    @Override
    public boolean uiEvent(String ev, Object data) {
        // Other events and payloads that are not queries are ignored.
        if (!"EV_QUERY_RESULT_SET_UPDATED".equals(ev) || !(data instanceof TMGSQuery)) return true;

        TMGSQuery query = (TMGSQuery) data;
        // Failed replies and replies without a response leave the state untouched.
        if (!query.isSuccess() || query.getReponse() == null) return true;

        switch (query.getType()) {
            case TOPIC_MONITOR_GET:
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_DELETE:
                // Each of the four topic monitor types replaces the folder list with a copy of the
                // reply's folders; listeners are told only after the list is replaced.
                mTopicFolders = new ArrayList<>(query.getReponse().getTopicFolders());
                EV.post("EV_TOPIC_FOLDERS_UPDATED", query);
                break;

            case BOOKMARKS_ORGANIZE:
                // The query whose result arrived last becomes the remembered bookmarks query,
                // whichever code started it.
                mLastBookmarksQuery = query;
                break;
        }
        return true;
    }
}
