package com.obnomex.html;

import android.app.Activity;

/**
 * The screen that shows an HtmlPagerAdapter.
 */
public interface HtmlInterface {

    /**
     * The activity the html pages are shown in.
     */
    Activity getHtmlReaderActivity();
}
