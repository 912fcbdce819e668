package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose measuring is kept inside strict bounds (MeasureSpecs, e.g. AT_MOST the space
 * left in the window); PositionableDialogFragment sets them for popups positioned near a view.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {

    /**
     * 0 means no bound: limit() then passes the parent's spec through unchanged.
     */
    protected int mStrictWidthSpec = 0;
    protected int mStrictHeightSpec = 0;

    public StrictBoundsRelativeLayout(Context context) {
        super(context);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes a full MeasureSpec, not a pixel size; 0 removes the bound.
     */
    public void setStrictHeight(int heightMeasureSpec) {
        mStrictHeightSpec = heightMeasureSpec;
        requestLayout();
    }

    public void setStrictWidth(int widthMeasureSpec) {
        mStrictWidthSpec = widthMeasureSpec;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(limit(widthMeasureSpec, mStrictWidthSpec), limit(heightMeasureSpec, mStrictHeightSpec));
    }

    /** the smaller of both specs' sizes, EXACTLY stays EXACTLY */
    protected static int limit(int spec, int strictSpec) {
        if (strictSpec == 0) return spec;
        int strictSize = View.MeasureSpec.getSize(strictSpec);
        int mode = View.MeasureSpec.getMode(spec);
        int size = View.MeasureSpec.getSize(spec);
        // The parent sets no bound, so the strict spec is used with its own mode. Otherwise the
        // parent's mode stays and only the size is capped, e.g. EXACTLY 800 with strict AT_MOST
        // 600 gives EXACTLY 600.
        if (mode == View.MeasureSpec.UNSPECIFIED) {
            return View.MeasureSpec.makeMeasureSpec(strictSize, View.MeasureSpec.getMode(strictSpec));
        }
        return View.MeasureSpec.makeMeasureSpec(Math.min(size, strictSize), mode);
    }
}
