/*
 * Shows pages in WebViews inside a ViewPager. Views that leave the pager are blanked and queued
 * for reuse, and the attached views are tracked for bulk reloads and operations. In looped mode
 * the pager sees LOOP_COUNT copies of the page set and starts in the middle copy, so swipes wrap
 * around. Selecting the first or last position jumps back silently, and onLoopBack/onLoopForward
 * report crossings of the middle copy's edges. attach must run before getCurrPageIdx or page
 * events, because it sets mPager. Subclasses load content through loadContentToView and may
 * replace pages with custom items.
 */
package com.obnomex.html;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public abstract class WebViewBasePagerAdapter extends PagerAdapter implements HtmlPagerAdapter {

    /**
     * Loaded into a WebView when it leaves the pager, so a reused view shows none of its old page
     * before new content arrives.
     */
    public static final String EMPTY_PAGE_LOADED_URL    = "about:blank";
    private static final boolean DBG                    = false;
    private static final String TAG                     = "WebViewBasePagerAdapter";
    /**
     * Number of copies of the page set exposed in looped mode; with 3 pages getCount returns 300.
     */
    private static final int    LOOP_COUNT              = 100;
    /**
     * Copy the pager starts in; with 3 pages, real page 0 sits at position 150.
     */
    private static final int    LOOP_START              = LOOP_COUNT / 2;
    protected      ViewPager                            mPager;

    private HtmlInterface mHtmlInterface;
    /**
     * Views removed by destroyItem, reused first-in first-out by instantiateItem before any new
     * view is created.
     */
    protected Queue<View>  mViewCache               = new LinkedList<>();
    /**
     * Attached views, matched by view identity only (see VisibleView.equals), so re-adding a view
     * replaces nothing and removal ignores the index.
     */
    protected Set<VisibleView> mVisibleViews    = new HashSet<>();
    protected boolean          mRetainWebViewScrollIfPossible = true;
    /**
     * Primary view saved by dettach; instantiateItem re-adds it unchanged when its position
     * returns, and destroyItem keeps it out of the cache meanwhile.
     */
    protected VisibleView      mOnDetachedView;
    /**
     * Set by setPrimaryItem; it stays null until the pager has picked a primary item.
     */
    protected VisibleView      mCurrView;
    private boolean            mLooped;

    private ClickOnTouchListener mWebViewClickOnTouchListener;
    /**
     * Position passed to attach; mAttachRequestedPositionAchieved turns true once setPrimaryItem
     * reports that same position.
     */
    protected int                mAttachRequestedPosition              = -1;
    protected boolean            mAttachRequestedPositionAchieved      = false;
    /**
     * Latch so each loop callback fires once per drag across an edge; it is re-armed when the
     * offset nears either page boundary.
     */
    private boolean              mFireScrollLoop                       = true;
    /**
     * Offset from the previous onPageScrolled call; comparing with it gives the drag direction.
     */
    private float mPrevScrollOffset;

    public WebViewBasePagerAdapter( HtmlInterface htmlReaderActivity, boolean loop ) {
        super();
        mPrevScrollOffset   = 0f;
        mLooped             = loop;
        mHtmlInterface      = htmlReaderActivity;
    }

    /**
     * Looks at the view itself, then at direct children, and only then recurses into child groups
     * in order, so a shallow WebView wins over a deeper one; returns null when none is found.
     */
    public static WebView findWebView( View view ) {
        if ( view instanceof WebView ) {
            return (WebView) view;
        } else if ( view instanceof ViewGroup ) {
            ViewGroup viewGroup = (ViewGroup) view;
            for ( int i = 0; i < viewGroup.getChildCount(); i++ ) {
                View childAt = viewGroup.getChildAt( i );
                if ( childAt instanceof WebView ) {
                    return (WebView) childAt;
                }
            }
            for ( int i = 0; i < viewGroup.getChildCount(); i++ ) {
                View childAt = viewGroup.getChildAt( i );
                if( childAt instanceof ViewGroup ) {
                    WebView webView = findWebView( childAt );
                    if ( webView != null ) {
                        return webView;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final void attach( ViewPager pager, int requestPosition ) {
        this.mPager                         = pager;
        this.mAttachRequestedPosition       = requestPosition;
        this.mAttachRequestedPositionAchieved = false;

        // Drops the listener that the pager's previous adapter registered, so the old adapter no
        // longer receives page events.
        if ( this.mPager.getAdapter() instanceof ViewPager.OnPageChangeListener ) {
            this.mPager.removeOnPageChangeListener( (ViewPager.OnPageChangeListener) this.mPager.getAdapter() );
        }

        // initiates the pager adapter and listener
        this.mPager.setAdapter( this );
        this.mPager.addOnPageChangeListener( this );
        int count = getCount();
        // In looped mode the request is shifted into the middle copy: with 3 pages, request 1
        // becomes 1 + 3 * 50 = 151.
        if ( count > 1 ) {
            this.mPager.setCurrentItem( mLooped ? requestPosition + getPageCount() * LOOP_START : requestPosition );
        }
    }

    /**
     * One listener is shared by all WebViews. It is created on first use, and its touchSlop
     * initializer needs getHtmlInterface().getHtmlReaderActivity() at that point.
     */
    protected void attachWebViewClickOnTouchListener( WebView webView ) {
        if ( this.mWebViewClickOnTouchListener == null ) {
            this.mWebViewClickOnTouchListener       = new ClickOnTouchListener();
        }
        webView.setOnTouchListener( this.mWebViewClickOnTouchListener );
    }

    @SuppressLint( "SetJavaScriptEnabled" )
    protected View createAndConfigureView( ViewGroup container ) {
        WebView v = new WebView( container.getContext() );
        WebSettings settings = v.getSettings();
        settings.setJavaScriptEnabled( true );
        settings.setAllowFileAccess( true );
        return v;
    }

    /**
     * Applied to views before they are cached: fills the pager, centered, not a decor view.
     */
    protected ViewPager.LayoutParams createBlankLayoutParams() {
        ViewPager.LayoutParams cfg      = new ViewPager.LayoutParams();
        cfg.width                       = ViewPager.LayoutParams.MATCH_PARENT;
        cfg.height                      = ViewPager.LayoutParams.MATCH_PARENT;
        cfg.isDecor                     = false;
        cfg.gravity                     = Gravity.CENTER;
        return cfg;
    }

    @Override
    public void destroyCache() {
        // releases the WebViews kept for reuse
        try {
            Iterator<View> cacheItr = this.mViewCache.iterator();
            while ( cacheItr.hasNext() ) {
                WebView webview         = findWebView ( cacheItr.next() );
                if ( webview != null ) {
                    webview.stopLoading();
                    webview.onPause();
                    webview.destroy();
                }
            }
        } catch ( Throwable err ) {
            err.printStackTrace();
        }
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object ) {
        View view   = (View) object;
        int realIdx = position % getPageCount();
        // Custom items skip blanking and caching entirely.
        if ( this.isCustomItem( view, realIdx ) ) {
            this.destroyCustomItem( container, realIdx, object );
            return;
        }
        container.removeView( view );
        // The view saved by dettach is taken out of the container but left out of the cache and
        // the visible set, so instantiateItem can reattach it with its scroll intact.
        if ( this.mOnDetachedView != null && this.mOnDetachedView.getView() == view ) {
            return;
        }
        // Removal matches by view alone, so the raw position here need not equal the real index
        // stored in looped mode.
        this.mVisibleViews.remove( new VisibleView( view, position ) );
        WebView webView     = findWebView ( view );
        if ( webView != null ) {
            webView.stopLoading();
            webView.loadUrl( EMPTY_PAGE_LOADED_URL );
        }
        view.destroyDrawingCache();
        view.setLayoutParams( this.createBlankLayoutParams() );

        // reset transformations left by page animations before caching the view
        view.setTranslationX( 0 );
        view.setTranslationY( 0 );
        view.setTranslationZ( 0 );
        view.setAlpha( 1f );

        this.mViewCache.offer( view );
    }

    public void destroyCustomItem( ViewGroup container, int position, Object object ) {
        // no-op by default
    }

    @Override
    public void dettach( ViewPager pager ) {
        // Only the current view is kept; if setPrimaryItem never ran, null is stored and nothing
        // is retained.
        if ( this.mRetainWebViewScrollIfPossible ) {
            this.mOnDetachedView    = this.mCurrView;
        }
    }

    @Override
    public final int getCount() {
        if ( this.mLooped ) {
            // A single page is not multiplied, so there is nothing to wrap and onPageSelected
            // never jumps.
            int count   = getPageCount() > 1 ? getPageCount() * LOOP_COUNT : getPageCount();
            return count;
        }
        return getPageCount();
    }

    @Override
    public int getCurrPageIdx() {
        // Maps the virtual position to the real page, e.g. 151 % 3 = 1.
        return this.mPager.getCurrentItem() % getPageCount();
    }

    public View getCurrentView() {
        // Valid only after setPrimaryItem has run.
        return this.mCurrView.view;
    }

    @Override
    public HtmlInterface getHtmlInterface() {
        return this.mHtmlInterface;
    }

    @Override
    public boolean bookmarksEnabled( int pageIdx ) {
        return false;
    }

    @Override
    public boolean isBookmarked( int pageIdx ) {
        return false;
    }

    @Override
    public void setBookmark( int pageIdx, boolean bmVal ) {
    }

    @Override
    public boolean fontSizeAdjustEnabled( int pageIdx ) {
        return false;
    }

    @Override
    public int getFontSizeAdjustCurrLvl() {
        return 0;
    }

    @Override
    public int getFontSizeAdjustLvlCount() {
        return 0;
    }

    @Override
    public boolean incFontSize() {
        return false;
    }

    @Override
    public boolean decFontSize() {
        return false;
    }

    @Override
    public boolean speechEnabled( int pageIdx ) {
        return false;
    }

    @Override
    public String getSpeechTextData( int pageIdx ) {
        return null;
    }

    @Override
    public boolean printPageEnabled( int pageIdx ) {
        return false;
    }

    @Override
    public boolean printPage( int pageIdx ) {
        return false;
    }

    @Override
    public boolean sharePageEnabled( int pageIdx ) {
        return false;
    }

    @Override
    public boolean sharePage( int pageIdx ) {
        return false;
    }

    /**
     * instantiateItem calls this with a null view, so an override must be able to decide from
     * pageIdx alone.
     */
    public boolean isCustomItem( View viewToTest, int pageIdx ) {
        return false;
    }

    @Override
    public boolean isViewFromObject( View view, Object object ) {
        return view == object;
    }

    protected abstract void loadContentToView( View view, int page );

    public Object instantiateCustomItem( ViewGroup container, int position ) {
        return new View( container.getContext() );
    }

    @Override
    public final Object instantiateItem( ViewGroup container, int position ) {
        // Real page for this virtual position, e.g. 152 % 3 = 2.
        int realIdx = position % getPageCount();
        View toReturn;
        if ( this.isCustomItem( null, realIdx ) ) {
            return this.instantiateCustomItem( container, position % getPageCount() );
        }
        // Both sides are raw adapter positions, since mCurrView takes its index from
        // setPrimaryItem.
        if ( this.mOnDetachedView != null && this.mOnDetachedView.pageIdx == position ) {
            toReturn                            = this.mOnDetachedView.getView();
            container.addView( toReturn, 0 );
            this.mOnDetachedView                = null;
            return toReturn;
        }
        if ( this.mLooped ) {
            // A single looped page always gets a fresh view, without using the cache, and is
            // loaded with its raw position, which is 0 here.
            if ( getCount() < 2 ) {
                toReturn                        = createAndConfigureView ( container );
                container.addView( toReturn, 0 );
                loadContentToView             ( toReturn, position );
                this.mVisibleViews.add( new VisibleView( toReturn, position ) );
                return toReturn;
            }
            if ( this.mViewCache.size() > 0 ) {
                toReturn    = this.mViewCache.poll();
                // Cached views had their layout params replaced in destroyItem, so a new layout
                // pass is requested.
                toReturn.requestLayout();
            } else {
                toReturn    = null;
            }
            if ( toReturn == null ) {
                toReturn    = createAndConfigureView ( container );
            }
            container.addView( toReturn, 0 );
            // Looped mode loads and records the real page index rather than the virtual position.
            loadContentToView ( toReturn, position % getPageCount() );
            this.mVisibleViews.add( new VisibleView( toReturn, position % getPageCount() ) );
            return toReturn;
        } else {
            if ( this.mViewCache.size() > 0 ) {
                toReturn    = this.mViewCache.poll();
            } else {
                toReturn    = createAndConfigureView ( container );
            }
            container.addView( toReturn, 0 );
            loadContentToView( toReturn, position );
            toReturn.postInvalidate();
            this.mVisibleViews.add( new VisibleView( toReturn, position ) );
            return toReturn;
        }
    }

    @Override
    public void onPageScrollStateChanged( int state ) {

    }

    /**
     * Default only logs. The flag is false from onPageScrolled while dragging and true from
     * onPageSelected once a page is chosen.
     */
    public void onLoopBack( boolean settled ) {
        Log.i( TAG, "onLoopBack( " + settled + " )" );
    }

    public void onLoopForward( boolean settled ) {
        Log.i( TAG, "onLoopForward( " + settled + " )" );
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
        if ( this.mLooped ) {
            // Neither flag is set on the first call after the stored offset was 0, so a drag that
            // has just begun fires no loop callback.
            boolean forward = this.mPrevScrollOffset != 0f && this.mPrevScrollOffset < positionOffset;
            boolean back    = this.mPrevScrollOffset != 0f && this.mPrevScrollOffset > positionOffset;
            // Page just before the middle copy, e.g. 149 with 3 pages; dragging back from 150 with
            // the offset between 0.5 and 0.8 reports leaving the middle copy backwards.
            if ( position == getPageCount() * LOOP_START - 1 ) {
                if ( positionOffset < 0.8f && positionOffset > 0.5f && back ) {
                    if ( this.mFireScrollLoop ) {
                        onLoopBack( false );
                    }
                    this.mFireScrollLoop    = false;
                }
            } else if ( position == getPageCount() * LOOP_START + getPageCount() - 1 ) {
                if ( positionOffset > 0.2f && positionOffset < 0.5f && forward ) {
                    if ( this.mFireScrollLoop ) {
                        onLoopForward( false );
                    }
                    this.mFireScrollLoop    = false;
                }
            }
            this.mPrevScrollOffset          = positionOffset;
            // Re-arms the latch near a page boundary so the next crossing can fire again.
            if ( positionOffset > 0.8f && forward ) {
                this.mFireScrollLoop = true;
            } else if ( positionOffset < 0.2f && back ) {
                this.mFireScrollLoop = true;
            }
        }
    }

    @Override
    public void onPageSelected( int position ) {
        if ( this.mLooped ) {
            int count   = getCount ();
            // Position 0 jumps to 150 and position 299 jumps to 149 (3 pages). Both targets show
            // the same real page (0 and 2), so the jump is invisible and the user never reaches an
            // end.
            if ( position == 0 ) {
                position = getPageCount () * LOOP_START;
                mPager.setCurrentItem ( position, false );
            } else if ( position == count - 1 ) {
                position = ( getPageCount () * LOOP_START ) - 1;
                mPager.setCurrentItem ( position, false );
            } else {
                // With 3 pages, 149 means the middle copy was left backwards and 153 means it was
                // left forwards.
                if ( position == getPageCount () * LOOP_START - 1 ) {
                    onLoopBack( true );
                } else if ( position == getPageCount () * LOOP_START + getPageCount () ) {
                    onLoopForward( true );
                }
            }
        }
    }

    /**
     * The current page is flagged by view identity, so mCurrView must already be set; a null
     * operation does nothing.
     */
    public void requestOpForVisibleViews( ViewOp operation ) {
        if ( operation != null ) {
            Iterator<VisibleView> visibleViews  = this.mVisibleViews.iterator();
            while( visibleViews.hasNext() ) {
                VisibleView visibleView = visibleViews.next();
                operation.doFor         ( visibleView, visibleView.view == this.mCurrView.view );
            }
        }
    }

    @Override
    public void requestReloadVisiblePages() {
        Iterator<VisibleView> visibleViews  = this.mVisibleViews.iterator();
        while( visibleViews.hasNext() ) {
            VisibleView visibleView         = visibleViews.next();
            loadContentToView               ( visibleView.view, visibleView.pageIdx );
        }
    }

    @Override
    public void setPrimaryItem( ViewGroup container, int position, Object object ) {
        super.setPrimaryItem( container, position, object );
        // Records the raw pager position, which instantiateItem later compares against for the
        // view retained by dettach.
        this.mCurrView                      = new VisibleView( (View) object, position );
        // Delayed redraws of the page and then the container after the pager settles on a primary
        // item.
        this.mCurrView.getView().postInvalidateDelayed( 80 );
        container.postInvalidateDelayed( 100 );
        if ( position == this.mAttachRequestedPosition ) {
            this.mAttachRequestedPositionAchieved   = true;
        }
    }

    /**
     * Callback run on each attached view by requestOpForVisibleViews.
     */
    public abstract class ViewOp {

        public abstract void doFor( VisibleView wpView, boolean currentPage );

    }

    /**
     * Pairs an attached view with its page index. Equality and hash use the view alone, and equals
     * also matches a bare View that is the same object.
     */
    protected class VisibleView {

        protected VisibleView( View view, int pageIdx ) {
            this.view       = view;
            this.pageIdx    = pageIdx;
        }
        View view;
        int pageIdx;

        @Override
        public boolean equals(Object o) {
            if( o instanceof VisibleView && this.view != null ) {
                return this.view == ((VisibleView)o).view;
            } else {
                return o instanceof View && this.view == o ;
            }
        }

        @Override
        public int hashCode() {
            return this.view.hashCode();
        }


        public int getPageIdx() {
            return this.pageIdx;
        }

        public View getView() {
            return this.view;
        }
    }

    /**
     * Detects taps: 0 idle, 1 pressed, 2 moved beyond the touch slop, 3 not a tap. Every event
     * returns false, so the WebView still handles scrolling and links itself.
     */
    private class ClickOnTouchListener implements View.OnTouchListener {

        /**
         * Slop in pixels, read from the reader activity's configuration when the listener is
         * created.
         */
        final float touchSlop   = ViewConfiguration.get( getHtmlInterface().getHtmlReaderActivity() ).getScaledTouchSlop();
        float        downX      = 0, downY = 0;
        private int state       = 0;

        @Override
        public boolean onTouch( View v, MotionEvent event ) {
            switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    downX   = event.getX();
                    downY   = event.getY();
                    state  = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once state 2 is reached it stays 2, even if the finger moves back near the
                    // starting point.
                    if ( state == 1 || state == 2 ) {
                        float dx    = event.getX();
                        float dy    = event.getY();
                        if ( Math.abs( dx - downX ) > touchSlop || Math.abs( dy - downY ) > touchSlop ) {
                            state   = 2;
                        }
                        break;
                    }
                    // A move without a preceding down cannot become a tap.
                    state  = 3;
                    break;
                case MotionEvent.ACTION_UP:
                    // Only a press that never passed the slop counts as a click.
                    if ( state == 1 ) {
                        state   = 0;
                        onWebViewClick();
                        return false;
                    }
                    if ( state != 2 ) {
                        state  = 0;
                        return false;
                    }
                    state  = 0;
                    break;
                default:
                    // Any other action, such as a cancel or a second pointer, marks the gesture as
                    // not a tap.
                    state  = 3;
                    break;

            }
            return false;
        }
    }

    /**
     * Called on a tap in any WebView using the shared listener; does nothing unless overridden.
     */
    protected void onWebViewClick() {
        // NOTE: Override here...
    }
}
