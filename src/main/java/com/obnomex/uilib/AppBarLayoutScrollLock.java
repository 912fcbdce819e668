package com.obnomex.uilib;

import android.view.View;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.p4plib.R;

/**
 * Locks or unlocks the collapsing of an AppBarLayout: while locked the app bar is expanded and its
 * children have no scroll flags; unlocking gives the children their original scroll flags back.
 * One lock per AppBarLayout (kept in the view's tag).
 */
public class AppBarLayoutScrollLock {

    protected AppBarLayout mAppBar;
    protected int[] mOriginalScrollFlags;
    protected boolean mLocked = false;

    protected AppBarLayoutScrollLock(AppBarLayout appBar) {
        mAppBar = appBar;
        // The flags are recorded once, at creation. Children without AppBarLayout.LayoutParams
        // keep 0.
        mOriginalScrollFlags = new int[appBar.getChildCount()];
        for (int i = 0; i < mOriginalScrollFlags.length; i++) {
            View child = appBar.getChildAt(i);
            if (child.getLayoutParams() instanceof AppBarLayout.LayoutParams) {
                mOriginalScrollFlags[i] = ((AppBarLayout.LayoutParams) child.getLayoutParams()).getScrollFlags();
            }
        }
    }

    /**
     * @return the lock of the given app bar, or null without an app bar
     */
    public static AppBarLayoutScrollLock obtain(AppBarLayout appBar) {
        if (appBar == null) return null;
        Object tag = appBar.getTag(R.id.appbar_scroll_lock_tag);
        // The tag keeps one lock per app bar. A second lock made while the bar is locked would
        // record the zeroed flags as its originals.
        if (tag instanceof AppBarLayoutScrollLock) return (AppBarLayoutScrollLock) tag;
        AppBarLayoutScrollLock lock = new AppBarLayoutScrollLock(appBar);
        appBar.setTag(R.id.appbar_scroll_lock_tag, lock);
        return lock;
    }

    /**
     * @param lock    true: expand the app bar and keep it from collapsing; false: scroll as laid out
     * @param animate animate the expanding
     */
    public void lockScrolling(boolean lock, boolean animate) {
        mLocked = lock;
        if (lock) {
            // The bar is expanded so that it is not left collapsed once its children can no longer
            // scroll.
            mAppBar.setExpanded(true, animate);
        }
        // Children added since the flags were recorded are left as they are.
        int count = Math.min(mAppBar.getChildCount(), mOriginalScrollFlags.length);
        for (int i = 0; i < count; i++) {
            View child = mAppBar.getChildAt(i);
            if (child.getLayoutParams() instanceof AppBarLayout.LayoutParams) {
                AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) child.getLayoutParams();
                lp.setScrollFlags(lock ? 0 : mOriginalScrollFlags[i]);
                // The params are set again so that the layout picks up the changed flags.
                child.setLayoutParams(lp);
            }
        }
    }
}
