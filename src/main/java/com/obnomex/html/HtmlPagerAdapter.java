/*
 * Contract for a pager of html article pages that also listens to page changes. Each page action
 * has a check that takes a page index, paired with its action. Font size moves by levels out of a
 * count.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager of html pages (articles) shown by an HtmlInterface, with the page actions its toolbar offers.
 */
public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener {

    /**
     * requestPosition is the page to show on attach.
     */
    void attach( ViewPager pager, int requestPosition );

    void dettach( ViewPager pager );

    void destroyCache();

    int getPageCount();

    int getCurrPageIdx();

    HtmlInterface getHtmlInterface();

    void requestReloadVisiblePages();

    boolean bookmarksEnabled( int pageIdx );

    boolean isBookmarked( int pageIdx );

    void setBookmark( int pageIdx, boolean bmVal );

    boolean fontSizeAdjustEnabled( int pageIdx );

    int getFontSizeAdjustCurrLvl();

    int getFontSizeAdjustLvlCount();

    boolean incFontSize();

    boolean decFontSize();

    boolean speechEnabled( int pageIdx );

    String getSpeechTextData( int pageIdx );

    boolean printPageEnabled( int pageIdx );

    boolean printPage( int pageIdx );

    boolean sharePageEnabled( int pageIdx );

    boolean sharePage( int pageIdx );
}
