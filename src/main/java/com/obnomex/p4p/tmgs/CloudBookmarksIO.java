/*
 * Connects the TMGS bookmark interface to the cloud bookmark store. Adding writes an article
 * bookmark through CloudBookmarksManager, removing hands back the stored CloudBookmark, and
 * reading converts stored entries into TMGSBookmarks. Reading also rebuilds the inherited
 * mBookmarkedArticlesById map. When "evBookmarksUpdated" arrives, the instance either starts the
 * initial bookmark load or re-sends the current bookmarks in a BOOKMARKS_ORGANIZE query that
 * reuses the last bookmarks query's filter.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CloudBookmarksIO extends TMGSBookmarksIO implements EvReceiver {

    protected TMGSAppCallback mAppCallback;

    CloudBookmarksIO(TMGSAppCallback appCallback){

        this.mAppCallback = appCallback;

        // Registration happens once per instance, so uiEvent receives store updates from
        // construction on.
        EV.register("evBookmarksUpdated", this);

    }

    @Override
    public TMGSBookmark addBookmark(TMGSArticle a) {

        if(a == null) return null;

        TMGSBookmark b = new TMGSBookmark(a);
        // Only the group, issue and article ids reach the store. The returned bookmark has no
        // source object set, so removeBookmark on it returns false until it is read back through
        // getBookmarks.
        CloudBookmarksManager.get().setAvBookmark(b.getGroupId(), b.getIssueId(), b.getArticleId());

        return b;
    }


    @Override
    public boolean removeBookmark(TMGSBookmark b) {

        // Removal needs the CloudBookmark that getBookmarks attached as source object; any other
        // source type fails the cast.
        if(b == null || b.getSrcObject() == null) return false;

        CloudBookmarksManager.get().removeBookmark((CloudBookmark) b.getSrcObject());

        return true;
    }


    @Override
    public List<TMGSBookmark> getBookmarks() {

        List<TMGSBookmark> result = new ArrayList<>();

        List<CloudBookmark> db_bookmarks = CloudBookmarksManager.get().getAllBookmarks(false);
        HashMap<String, TMGSBookmark> avBookmarks = new HashMap<>();

        for (CloudBookmark cb : db_bookmarks) {

            TMGSBookmark tmgsBookmark = null;

            // "bookmark" becomes PAGE and "cut_out" becomes CUT, both built from the PDF document,
            // raw page number and a file URI of the data file. "av_bookmark" becomes ARTICLE,
            // built from ids. Any other type is skipped.
            if (cb.getType().equals("bookmark")) {

                tmgsBookmark = new TMGSBookmark(TMGSBookmark.TYPE.PAGE, cb.getPdfDocument(), cb.getRawPageNo(), cb.getTimestamp(), Uri.fromFile(cb.getDataFile()).toString());

            } else if (cb.getType().equals("cut_out")) {

                tmgsBookmark = new TMGSBookmark(TMGSBookmark.TYPE.CUT, cb.getPdfDocument(), cb.getRawPageNo(), cb.getTimestamp(), Uri.fromFile(cb.getDataFile()).toString());

            } else if (cb.getType().equals("av_bookmark")) {

                tmgsBookmark = new TMGSBookmark(TMGSBookmark.TYPE.ARTICLE, cb.getPdfDocumentId(), cb.getArticleId(), cb.getPdfGroupId(), cb.getTimestamp());
                // If two entries share an article id, the later one wins in the map, but both stay
                // in the result list.
                avBookmarks.put(cb.getArticleId(), tmgsBookmark);

            }

            if (tmgsBookmark != null) {

                tmgsBookmark.setSrcObject(cb);
                result.add(tmgsBookmark);

            }

        }

        // The map is replaced, not merged, so an article whose bookmark is gone from the store
        // drops out of it.
        this.mBookmarkedArticlesById = avBookmarks;

        return result;

    }


    @Override
    public void saveAndSync() {

        CloudBookmarksManager.get().synchronize();

    }


    @Override
    public boolean uiEvent(String ev, Object data) {

        if(ev.equals("evBookmarksUpdated")){

            // The event is reported as handled but ignored while no TMGSManager exists.
            if(TMGSManager.get()== null) return true;

            // If no bookmarks query has run yet, the start-up load is triggered instead of a
            // reorganize request.
            if(TMGSManager.get().getLastBookmarksQuery() == null)
                TMGSManager.get().loadBookmarksOnStart(false);
            else {

                TMGSQuery lastBmQ = TMGSManager.get().getLastBookmarksQuery();

                TMGSFilter defaultFilter = new TMGSFilter.Builder().build();

                // Calling getBookmarks here also refreshes mBookmarkedArticlesById before the
                // query is sent.
                TMGSQuery.Builder bqB = new TMGSQuery.Builder();
                bqB.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE).setAppId(mAppCallback.getAppId())
                        .setSsoId(mAppCallback.getSsoid()).setBookmarks(getBookmarks());

                // The last query's filter is kept if it has one; otherwise a builder with nothing
                // set supplies the filter.
                TMGSFilter f = null;
                if(lastBmQ != null && lastBmQ.getFilter() != null)
                    f = lastBmQ.getFilter();
                else
                    f = defaultFilter;

                bqB.setFilter(f);

                TMGSQuery updatedOrderQ = bqB.build();

                updatedOrderQ.loadFromServerAndCache("BOOKMARKS_ORGANIZE");

            }

        }

        return true;

    }
}
