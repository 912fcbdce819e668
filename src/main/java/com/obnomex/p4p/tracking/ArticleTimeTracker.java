/*
 * Times how long one article index stays shown and reports it as an "article_read" event through
 * P4PLifeTracker. Subclasses map an index to its doc id, id, ressort and title. startTracking
 * closes any running measurement and opens a new one. stopTracking sends the start time and the
 * duration, both in seconds.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;

/**
 * Measures how long an article of the article view is shown and tracks it (P4PLife event "article_read")
 * when the next article is shown or tracking stops.
 */
public abstract class ArticleTimeTracker
{
    public static final String TRACKING_ARTICLE_READ_EVENT = "article_read";

    /**
     * -1 means no article is being timed.
     */
    protected int mCurrArticleIndex = -1;
    protected long mStartTimestamp;

    public abstract int getArticleDocId(int articleIndex);

    public abstract String getArticleId(int articleIndex);

    public abstract String getArticleRessort(int articleIndex);

    public abstract String getArticleTitle(int articleIndex);

    public void startTracking(int articleIndex)
    {
        // Stopping first makes a switch of article report the time of the previous one.
        stopTracking();
        mCurrArticleIndex = articleIndex;
        mStartTimestamp = System.currentTimeMillis();
    }

    public void stopTracking()
    {
        if (mCurrArticleIndex < 0)
            return;

        int idx = mCurrArticleIndex;
        // Reset before reporting, so a second stopTracking call or a throwing getter cannot report
        // the same view twice.
        mCurrArticleIndex = -1;
        // Whole seconds, truncated: 2999 ms gives 2.
        long seconds = (System.currentTimeMillis() - mStartTimestamp) / 1000;

        // Any Throwable from the getters or the tracker is caught and dropped, so stopping never
        // throws to the caller.
        try
        {
            String ressort = getArticleRessort(idx);
            P4PLifeTracker.get().trackEvent(TRACKING_ARTICLE_READ_EVENT,
                    getArticleDocId(idx),
                    getArticleId(idx),
                    ressort != null ? ressort.toUpperCase() : "",
                    getArticleTitle(idx),
                    mStartTimestamp / 1000,
                    seconds);
        }
        catch (Throwable e)
        { }
    }
}
