package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.obnomex.p4plib.R;

/**
 * A Layout which allow child views to be swiped horizontally.
 * 
 * two swipe out modes supported:
 * 1) swipe the FOREGROUND view over a certain X pos if the background has full width of the holding View,
 * or the foreground view is swiped until the edge of the background view for fixed background width.
 * 2) swipe the FOREGROUND view over the 1/2 width of the foreground view if the background has full 
 * width of the holding View,or the foreground view is swiped until half-edge of the background view so 
 * the background-view is half-way showing, for fixed background width.  
 * 
 * this is the default mode if left-out & right-out are not defined or defined with -1 value
 * 
 *
 */
public class SwipeLayout  extends FrameLayout
{
	//values passed to OnSwipeOutListener.onSwipeOut
	public final static int ON_SWIPE_RIGHT = 0;
	public final static int ON_SWIPE_LEFT = 1;
	
	//id of foreground child view, which has the main content of the clip.
	private int mForegroundId;
	
	//id of right child view, which has the action buttons of at the right side of the clip.
	private int mRightViewId;
	
	//id of left child view, which has the action buttons of at the left side of the clip.
	private int mLeftViewId;
	
	/**
	 * Background widths in px; -1 when the attribute is absent, which selects the half-width
	 * rules.
	 */
	private int mRightViewWidth;
	
	private int mLeftViewWidth;
	
	//swipe distance beyond which the foreground view is settled completely out of the holder's bound.
	private int mLeftOut;
	/**
	 * Swipe-out distances in px; -1 until resolved in onLayout.
	 */
	private int mRightOut;
	
	//toggle to disable the holder's ListView/ScrollView from scrolling when pan gesture occured
	private boolean mDisallowParentScroll;
	
	//trigger when the view swiped completely outside bounds.
	private OnSwipeOutListener mOnSwipeOutListener;
	
	//helper utility to manage the event handling
	public ViewDragHelper mDragHelper;
	
	private View mForegroundView;
	private View mRightView;
	private View mLeftView;
	
	//interface for swipe out event callback.
	public interface OnSwipeOutListener {
		public void onSwipeOut(int swipeIndex);
	}
	
	public SwipeLayout(Context context)
	{
		super(context);
		// These constructors do not read attributes, so ids and widths keep their Java defaults.
		mDragHelper = ViewDragHelper.create(SwipeLayout.this, 1f, new DragHelperCallback());
	}
	
	public SwipeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mDragHelper = ViewDragHelper.create(SwipeLayout.this, 1f, new DragHelperCallback());
	}
	
	public SwipeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// -1 marks an attribute that is not set. The TypedArray must be recycled after reading.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
	    this.mRightViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_rightView, -1);
	    this.mLeftViewId = a.getResourceId(R.styleable.SwipeLayout_swipe_leftView, -1);
	    this.mForegroundId = a.getResourceId(R.styleable.SwipeLayout_swipe_foregroundView, -1);
	    this.mRightViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightViewWidth, -1);
	    this.mLeftViewWidth = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftViewWidth, -1);
	    this.mRightOut = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_rightOut, -1);
	    this.mLeftOut = a.getDimensionPixelSize(R.styleable.SwipeLayout_swipe_leftOut, -1);
	    mDragHelper = ViewDragHelper.create(SwipeLayout.this, 1f, new DragHelperCallback());
	    
	    a.recycle();		
	}
	
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
    /**
     * Thresholds need the foreground width, so they are resolved after layout; the foreground view
     * must exist. Half the foreground width is used when no out value is set, or when it is less
     * than the background width. With a 400 px foreground that gives 200. Once set, a value is
     * kept on later layouts.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	super.onLayout(changed, l, t, r, b);
		if (mRightOut==-1 && mRightViewWidth==-1) { //indicate fixed half-width to swipeout
			mRightOut = mForegroundView.getWidth() / 2;
		} else if (mRightOut!=-1 && mRightViewWidth!=-1) {
			if (mRightOut<mRightViewWidth) {
				mRightOut = mForegroundView.getWidth() / 2;
			}
		} else if (mRightOut == -1) {
			mRightOut = mForegroundView.getWidth() / 2;
		}
		
		if (mLeftOut==-1 && mLeftViewWidth==-1) { //indicate fixed half-width to swipeout
			mLeftOut = mForegroundView.getWidth() / 2;
		} else if (mLeftOut!=-1 && mLeftViewWidth!=-1) {
			if (mLeftOut<mLeftViewWidth) {
				mLeftOut = mForegroundView.getWidth() / 2;
			}
		} else if (mLeftOut == -1) {
			mLeftOut = mForegroundView.getWidth() / 2;
		}
    }
	
    /**
     * Ids of -1 find nothing, leaving that side null. A null side blocks dragging in that
     * direction.
     */
    @Override
    protected void onFinishInflate()
    {
    	this.mForegroundView = findViewById(mForegroundId);
    	
    	this.mRightView = findViewById(mRightViewId);
    	
    	this.mLeftView = findViewById(mLeftViewId);
    	
    	super.onFinishInflate();
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return mDragHelper.shouldInterceptTouchEvent(event);
    }
	
    public void addOnSwipeOutListener(OnSwipeOutListener listener)
    {
    	mOnSwipeOutListener = listener;
    }
    
    /**
     * Always consumes, so the drag helper sees the whole gesture. The parent may intercept again
     * until the drag passes the threshold.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	mDragHelper.processTouchEvent(event);
		requestDisallowInterceptTouchEvent(mDisallowParentScroll);
        return true;
    }
    
    @Override
    public void computeScroll()
    {
    	super.computeScroll();
    	
    	// continueSettling(true) only reports whether the settle animation is still running; each
    	// pass has to post the next frame itself until it returns false.
    	if(mDragHelper.continueSettling(true)) {
        	//keep animating
        	ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }
    }

    public class DragHelperCallback extends ViewDragHelper.Callback
    {
    	@Override
    	//only the foreground view can be dragged.
    	public boolean tryCaptureView(@NonNull View child, int pointerId) {
    		return child==mForegroundView;
    	}
    	
    	/**
    	 * child.getLeft() + dx is the same as left. With no left view, moving right from 0 or
    	 * beyond stops at 0. With no right view, any position at or left of 0 becomes 0.
    	 */
    	@Override
    	public int clampViewPositionHorizontal(@NonNull View child, int left, int dx)
    	{
    		int childNext = child.getLeft() + dx;
    		//below is for only dragging to left side the right-view if there is no left-view to be swiped out
    		if(dx>0 && mLeftView==null){
    			if(left>=0) { //FG view already move full left to FORBID more swipe-right left-view
    				childNext = 0;
    			}
    		} 
    		
    		//below is for only dragging to right side the left-view if there is no right-view to be swiped out
    		if(mRightView==null && left<=0) {
	    		childNext = 0;
    		}
    		
    		return childNext;
    	}
    	
    	/**
    	 * Notifies the swipe-out listener once the foreground view is fully swiped out
    	 * and shows only the background view on the side being uncovered.
    	 */
		@Override
    	public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
    		// Fires only at exactly ± the view width, which the settle in onViewReleased reaches.
    		if ( mOnSwipeOutListener != null && (left==-changedView.getWidth() || left==changedView.getWidth()) ) {
    			mOnSwipeOutListener.onSwipeOut(left==-changedView.getWidth() ? 0:1);
    		}
    		//block parent scrolling only once dragged beyond a small threshold
    		mDisallowParentScroll = Math.abs(left) > 50;
    		
    	    // The right view shows while the foreground is at rest or moved left. The left view
    	    // shows only while it is moved right.
    	    if (mRightView!=null) {
    	    	mRightView.setVisibility(left>0 ? View.INVISIBLE : View.VISIBLE);
    	    }
    	    if (mLeftView!=null) {
    	    	mLeftView.setVisibility(left<=0 ? View.INVISIBLE : View.VISIBLE);
    	    }
    	}
    	
    	/**
    	* 拖动释放之后回调
    	* @param releasedChild 被拖动的view
    	* @param xvel x方向上的水平速度
    	* @param yvel y方向的垂直速度
    	*/
    	@Override
    	public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
    	    // With a 400 px foreground and no left width, release at 150 settles to 0 and release
    	    // at 250 settles to 400. With width 120 and leftOut 200, release at 50 settles to 0,
    	    // release at 100 opens to 120, and release at 250 swipes fully out.
    	    final int childLeft = releasedChild.getLeft();
    	    
    	    if(mLeftView!=null && childLeft>0) {
				if (mLeftViewWidth==-1) { //indicate rule of half-width
					mDragHelper.settleCapturedViewAt(childLeft <= releasedChild.getWidth()/2 ?
											0 : releasedChild.getWidth(), 0);
				} else if (childLeft <= mLeftOut) {
					mDragHelper.settleCapturedViewAt(childLeft <= (mLeftViewWidth/2) ?
											0 : mLeftViewWidth, 0);
				} else {
					mDragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
				}
			} else if (mRightView!=null && releasedChild.getLeft()<0) {
    			if (mRightViewWidth==-1) { //indicate rule of half-width
    				mDragHelper.settleCapturedViewAt(childLeft <= -(releasedChild.getWidth() / 2) ? 
    			            							-(releasedChild.getWidth()) : 0, 0);
    			} else if (childLeft >= -mRightOut) {
    			    int x = childLeft <= -(mRightViewWidth / 2) ? -mRightViewWidth : 0;
    			    mDragHelper.settleCapturedViewAt(x, 0);
    			} else {
    				mDragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
    			}
    		}
    	    
    	    // Starts the computeScroll loop that runs the settle.
    	    invalidate();
    	}
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        super.setOnClickListener(l);
    }
}
