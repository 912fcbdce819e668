package com.obnomex.epaper.reader;

/**
 * A ressort in the article index: its title and the page where its first article is.
 */
public class Ressort {

    protected String mTitle;
    /**
     * 0-based; the index shows it plus one.
     */
    protected int mPageIdx;

    public Ressort(String title, int pageIdx) {
        mTitle = title;
        mPageIdx = pageIdx;
    }

    public int getPageIdx() {
        return mPageIdx;
    }

    public String getTitle() {
        return mTitle;
    }
}
