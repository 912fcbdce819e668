package com.obnomex.p4p.tmgs;

import java.util.HashMap;
import java.util.List;

/**
 * Reads and writes the user's bookmarks for the tmgs bookmark organizer
 */
public abstract class TMGSBookmarksIO {

    // article bookmarks by article id, filled by getBookmarks()
    protected HashMap<String, TMGSBookmark> mBookmarkedArticlesById = new HashMap<>();

    /**
     * TMGSManager updates mBookmarkedArticlesById after addBookmark and removeBookmark succeed.
     */
    public abstract TMGSBookmark addBookmark(TMGSArticle a);

    public abstract boolean removeBookmark(TMGSBookmark b);

    public abstract List<TMGSBookmark> getBookmarks();

    public abstract void saveAndSync();

    /**
     * @return the bookmark of the article, null if it is not bookmarked
     */
    public TMGSBookmark getBookmark(TMGSArticle a) {
        // A null article or article id gives null instead of a map lookup.
        if (a == null || a.getArticleId() == null) return null;
        return mBookmarkedArticlesById.get(a.getArticleId());
    }
}
