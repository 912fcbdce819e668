/*
 * Horizontal pager that right-aligns each page. Child 0 is laid out flush with the pager's right
 * edge and each later child follows it, so snapping to screen i scrolls by the summed widths of
 * children 1 through i. Measurement fixes the pager's own size and lets children be narrower, and
 * onMeasure re-snaps when the width changes. Scrolls run through the inherited scroller. Once an
 * animation finishes, computeScroll commits the pending target in mNextScreen and notifies the
 * listener; -1 means no target is pending.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

public final class HBSpecHorizontalPager extends HorizontalPager {
	
	public HBSpecHorizontalPager(Context context) {
		super(context);
	}
	public HBSpecHorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (mNextScreen != -1) {
			// Runs once per finished scroll. Clamping keeps the index valid if the child count
			// changed since the snap began.
			mCurrentScreen = Math.max(0, Math.min(mNextScreen, getChildCount() - 1));
			if (mOnScreenSwitchListener != null) {
				try {
					mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
				} catch (Throwable _th) {
				}
			}
			mNextScreen = -1;
		}
	}
	
	protected int getScreenX(int index) {
		int dx = getZeroScreenX();
		for (int i = 1; i <= index && i < getChildCount(); i++)
			dx += getChildAt(i).getMeasuredWidth();
		return dx;
	}
	
	/**
	 * Example: children 300, 200 and 250 wide in a 400-wide pager give snap x 0, 200 and 450 for
	 * screens 0, 1 and 2.
	 */
	protected int getSnapScreenX(int index) {
		int dx = 0;
		for (int i = 1; i <= index && i < getChildCount(); i++)
			dx += getChildAt(i).getMeasuredWidth();
		return dx;
	}
	/**
	 * This is the left offset of child 0 that puts its right edge on the pager's right edge; a
	 * 400-wide pager with a 300-wide first child gives 100.
	 */
	protected int getZeroScreenX() {
		if (getChildCount() < 1)
			return 0;
		
		return getMeasuredWidth() - getChildAt(0).getMeasuredWidth();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (isInEditMode())
			return;
		
		int dx = getZeroScreenX();
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(dx, 0, dx + child.getMeasuredWidth(), child.getMeasuredHeight());
				dx += child.getMeasuredWidth();
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isInEditMode()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
			
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode != MeasureSpec.EXACTLY)
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY)
			throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
		
		setMeasuredDimension(width, height);
		
		final int count = getChildCount();
		// AT_MOST lets each child choose any width up to the pager's width, while the height stays
		// exact.
		int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(newWidthSpec, heightMeasureSpec);
		}
		
		if (mFirstLayout) {
			final int startWidth = getSnapScreenX(mCurrentScreen);
			scrollTo(startWidth, 0);
			mScroller.startScroll(startWidth, 0, 0, 0);
		} else if (width != mLastSeenLayoutWidth) { 
			((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
			mNextScreen = Math.max(0, Math.min(getCurrentScreen(), getChildCount() - 1));
			int dx = getSnapScreenX(mNextScreen) - getScrollX();
			mScroller.startScroll(getScrollX(), 0, dx, 0, 0);
		}
		
		mLastSeenLayoutWidth = width;
	}
	@Override
	public void setCurrentScreen(int currentScreen, boolean animate) {
		mCurrentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
		if (animate) {
			snapToScreen(currentScreen, 500);
		} else {
			scrollTo(getSnapScreenX(mCurrentScreen), 0);
		}
		invalidate();
	}
	
	@Override
	protected void snapToDestination() {
		final int screenWidth = getWidth();
		final int scrollX = getScrollX();
		int whichScreen = mCurrentScreen;
		int dx = scrollX - getSnapScreenX(mCurrentScreen);
		// A drag past a quarter of the pager width moves one screen. For example, width 400,
		// current screen 1 at snap x 200 and scrollX 80 give dx -120, which is beyond 100, so
		// screen 0 is chosen.
		if (dx < 0 && mCurrentScreen != 0 && screenWidth / 4 < -dx)
			whichScreen = mCurrentScreen - 1;
		else if (dx > 0 && mCurrentScreen + 1 != getChildCount() && screenWidth / 4 < dx)
			whichScreen = mCurrentScreen + 1;
		snapToScreen(whichScreen);
	}
	
	@Override
	protected void snapToScreen(int whichScreen, int velocity) {
		mNextScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		final int newX = getSnapScreenX(mNextScreen);
		final int delta = newX - getScrollX();
		// A negative velocity selects a duration proportional to distance, 500 ms per pager width:
		// delta 200 on width 400 gives 250 ms. Otherwise the value is passed straight through as
		// the duration, as setCurrentScreen does with 500.
		if (velocity < 0)
			mScroller.startScroll(getScrollX(), 0, delta, 0, 
					(int)(((float)Math.abs(delta) / getWidth()) * 500.0F));
		else
			mScroller.startScroll(getScrollX(), 0, delta, 0, velocity);
		
		invalidate();
	}
}
