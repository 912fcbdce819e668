/*
 * Lays its children side by side, each measured to the pager's own exact size, so screen i starts
 * at scroll x i * width. onInterceptTouchEvent() and checkStartScroll() classify a drag as
 * horizontal or vertical once it passes the touch slop; only horizontal drags are taken over.
 * onTouchEvent() moves the content within bounds and, on release, snaps by fling velocity or by
 * drag distance. Snaps start the Scroller and set mNextScreen. computeScroll() advances the
 * animation each frame and, once it ends, commits mNextScreen to mCurrentScreen and notifies the
 * listener.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Scroller;

/**
 * Horizontal pager of full width screens (its children), switched by swiping or setCurrentScreen().
 */
public class HorizontalPager extends ViewGroup {
	
	/**
	 * Called from computeScroll after a snap to a screen has finished.
	 */
	public static interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}
	
	protected static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 500;
	/**
	 * A drag past the current screen by more than width / 4 snaps to the neighbour; at width 1080
	 * that is 270 pixels.
	 */
	protected static final int FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE = 4;
	protected static final int INVALID_SCREEN = -1;
	protected static final int SNAP_VELOCITY_DIP_PER_SECOND = 600;
	protected static final int VELOCITY_UNIT_PIXELS_PER_SECOND = 1000;
	
	protected static final int TOUCH_STATE_REST = 0;
	protected static final int TOUCH_STATE_HORIZONTAL_SCROLLING = 1;
	protected static final int TOUCH_STATE_VERTICAL_SCROLLING = -1;
	
	protected int mCurrentScreen;
	/**
	 * Target screen of a running snap, or INVALID_SCREEN when computeScroll has nothing to commit.
	 */
	protected int mNextScreen = INVALID_SCREEN;
	protected boolean mFirstLayout = true;
	protected int mLastSeenLayoutWidth = -1;
	protected Scroller mScroller;
	protected OnScreenSwitchListener mOnScreenSwitchListener;
	
	protected int mDensityAdjustedSnapVelocity;
	protected int mMaximumVelocity;
	protected int mTouchSlop;
	protected int mTouchState = TOUCH_STATE_REST;
	protected float mLastMotionX;
	protected float mLastMotionY;
	protected VelocityTracker mVelocityTracker;
	
	public HorizontalPager(Context context) {
		super(context);
		init();
	}
	
	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mScroller = new Scroller(getContext());
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		// Converts the snap velocity to pixels: density 3 gives 1800 pixels per second.
		mDensityAdjustedSnapVelocity = (int) (displayMetrics.density * SNAP_VELOCITY_DIP_PER_SECOND);
		
		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// Exact specs are required because every child is measured with the pager's own specs,
		// making each screen exactly the pager's width.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		
		// setCurrentScreen() without animation before the first layout scrolls with a width of 0.
		// This first measure jumps to the current screen at the real width.
		if (mFirstLayout) {
			scrollTo(mCurrentScreen * width, 0);
			mFirstLayout = false;
		} else if (width != mLastSeenLayoutWidth) {
			// size changed (rotation): keep the current screen in view
			mNextScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
			final int delta = mNextScreen * width - getScrollX();
			// A zero-length animation: a later computeScroll jumps to the end, then commits
			// mNextScreen and fires the listener.
			mScroller.startScroll(getScrollX(), 0, delta, 0, 0);
		}
		
		mLastSeenLayoutWidth = width;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int childLeft = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// GONE children take no slot, so the children after them move one screen left.
			if (child.getVisibility() != View.GONE) {
				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		
		// Once a gesture has been classified, further moves skip the slop check.
		if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST)
			return true;
		
		final float x = ev.getX();
		final float y = ev.getY();
		
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_STATE_REST)
					checkStartScroll(x, y);
				break;
				
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = x;
				mLastMotionY = y;
				// A down while a snap animation runs counts as horizontal scrolling, so the pager
				// takes the gesture at once instead of the child.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_HORIZONTAL_SCROLLING;
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mTouchState = TOUCH_STATE_REST;
				break;
		}
		
		// Only horizontal drags are taken from the children.
		return mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING;
	}
	
	protected void checkStartScroll(float x, float y) {
		final int xDiff = (int) Math.abs(x - mLastMotionX);
		final int yDiff = (int) Math.abs(y - mLastMotionY);
		
		// Example: slop 8, dx 20, dy 5 gives horizontal. Resetting mLastMotionX starts the drag
		// here, so the content does not jump by the slop distance.
		boolean xMoved = xDiff > mTouchSlop;
		boolean yMoved = yDiff > mTouchSlop;
		
		if (xMoved || yMoved) {
			if (xMoved && xDiff > yDiff) {
				mTouchState = TOUCH_STATE_HORIZONTAL_SCROLLING;
				mLastMotionX = x;
			} else {
				mTouchState = TOUCH_STATE_VERTICAL_SCROLLING;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		
		final float x = ev.getX();
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished())
					mScroller.abortAnimation();
				mLastMotionX = x;
				mLastMotionY = ev.getY();
				// abortAnimation() leaves the scroller finished, so this sets REST and the next
				// moves must pass the slop check again.
				mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_HORIZONTAL_SCROLLING;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (mTouchState == TOUCH_STATE_REST)
					checkStartScroll(x, ev.getY());
				
				if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
					// A positive deltaX means the finger moved left, which scrolls the content
					// right.
					final int deltaX = (int) (mLastMotionX - x);
					mLastMotionX = x;
					final int scrollX = getScrollX();
					
					if (deltaX < 0) {
						// Scrolling stops at 0. Example: scrollX 30 and deltaX -50 scroll by only
						// -30.
						if (scrollX > 0)
							scrollBy(Math.max(-scrollX, deltaX), 0);
					} else if (deltaX > 0 && getChildCount() > 0) {
						// Pixels left before the last child's right edge meets the view's right
						// edge; larger steps are cut to this.
						final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
						if (availableToScroll > 0)
							scrollBy(Math.min(availableToScroll, deltaX), 0);
					}
				}
				break;
				
			case MotionEvent.ACTION_UP:
				if (mTouchState == TOUCH_STATE_HORIZONTAL_SCROLLING) {
					mVelocityTracker.computeCurrentVelocity(VELOCITY_UNIT_PIXELS_PER_SECOND, mMaximumVelocity);
					int velocityX = (int) mVelocityTracker.getXVelocity();
					
					// Positive velocity means the finger moved right, which flings to the previous
					// screen. Slower releases fall back to the distance rule in snapToDestination.
					if (velocityX > mDensityAdjustedSnapVelocity && mCurrentScreen > 0)
						snapToScreen(mCurrentScreen - 1);
					else if (velocityX < -mDensityAdjustedSnapVelocity && mCurrentScreen < getChildCount() - 1)
						snapToScreen(mCurrentScreen + 1);
					else
						snapToDestination();
				}
				// fall through
				
			case MotionEvent.ACTION_CANCEL:
				// Reached for both UP and CANCEL: the tracker is released and the next gesture
				// starts from REST.
				if (mVelocityTracker != null) {
					mVelocityTracker.recycle();
					mVelocityTracker = null;
				}
				mTouchState = TOUCH_STATE_REST;
				break;
		}
		
		return true;
	}
	
	@Override
	public void computeScroll() {
		// Each frame moves to the Scroller's position and requests another frame until the
		// animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != INVALID_SCREEN) {
			// Clamped in case children were removed while the snap ran.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			if (mOnScreenSwitchListener != null)
				mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
			mNextScreen = INVALID_SCREEN;
		}
	}
	
	public int getCurrentScreen() {
		return mCurrentScreen;
	}
	
	public void setCurrentScreen(int currentScreen, boolean animate) {
		// The screen index changes at once, even when animated. Only the animated path sets
		// mNextScreen, so only it notifies the listener.
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		if (animate) {
			snapToScreen(currentScreen, ANIMATION_SCREEN_SET_DURATION_MILLIS);
		} else {
			scrollTo(mCurrentScreen * getWidth(), 0);
		}
		invalidate();
	}
	
	/** Snaps to the screen that the current scroll position shows mostly. */
	protected void snapToDestination() {
		final int screenWidth = getWidth();
		final int scrollX = getScrollX();
		int whichScreen = mCurrentScreen;
		// Example: width 1000 on screen 2 with scrollX 1700 gives deltaX -300. Since 300 > 250
		// this snaps to screen 1; scrollX 2200 gives 200, which stays on screen 2.
		int deltaX = scrollX - (screenWidth * mCurrentScreen);
		
		if (deltaX < 0 && mCurrentScreen != 0 && (screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE) < -deltaX)
			whichScreen--;
		else if (deltaX > 0 && mCurrentScreen + 1 != getChildCount() && (screenWidth / FRACTION_OF_SCREEN_WIDTH_FOR_SWIPE) < deltaX)
			whichScreen++;
		
		snapToScreen(whichScreen);
	}
	
	protected void snapToScreen(int whichScreen) {
		snapToScreen(whichScreen, -1);
	}
	
	/** duration: ms of the scroll animation, or -1 for a duration by distance. */
	protected void snapToScreen(int whichScreen, int duration) {
		// The target is clamped to existing screens, so an out-of-range request snaps to the first
		// or last screen.
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int newX = mNextScreen * getWidth();
		final int delta = newX - getScrollX();
		
		if (duration < 0)
			mScroller.startScroll(getScrollX(), 0, delta, 0, (int) (Math.abs(delta) / (float) getWidth() * ANIMATION_SCREEN_SET_DURATION_MILLIS));
		else
			mScroller.startScroll(getScrollX(), 0, delta, 0, duration);
		
		invalidate();
	}
}
