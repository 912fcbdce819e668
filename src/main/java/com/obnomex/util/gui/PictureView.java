/*
 * Shows a picture scaled to fit and centered in the view, and lets the user pinch-zoom it between
 * 1x and MAX_ZOOM and drag it while zoomed. mBaseMatrix holds the fit-to-view transform; mMatrix
 * is that transform plus the user's zoom and moves, and it is the one shown. A new drawable or a
 * size change rebuilds both through resetZoom, and every gesture step ends in applyMatrix, which
 * pulls the picture back onto the view.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/**
 * Shows a picture (file:// or http(s) uri) fitted into the view; pinch zooms it, one finger moves the zoomed picture.
 */
public class PictureView
        extends AppCompatImageView
{
    protected static final float MAX_ZOOM = 4f;

    protected Matrix mBaseMatrix;
    protected Matrix mMatrix;
    protected float mZoom = 1f;
    protected float mLastX, mLastY;
    protected ScaleGestureDetector mScaleDetector;

    // construction

    public PictureView(Context context)
    {
        super(context);
        init(context);
    }

    public PictureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context)
    {
        mBaseMatrix = new Matrix();
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The clamp keeps the total zoom within 1 to MAX_ZOOM, and factor is only the step
                // still allowed: with mZoom 3.5 and a scale factor of 1.5, zoom becomes 4 and
                // factor about 1.14, so the matrix never overshoots.
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        resetZoom();
    }

    // implementation

    public void loadPicture(String fileUri)
    {
        if(fileUri == null || fileUri.length() == 0)
        {
            setImageDrawable(null);
            return;
        }
        Glide.with(getContext()).load(Uri.parse(fileUri)).into(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        mScaleDetector.onTouchEvent(ev);

        switch(ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a one-finger drag moves the picture, and only when it is zoomed and no
                // pinch is running.
                if(!mScaleDetector.isInProgress() && ev.getPointerCount() == 1 && mZoom > 1f)
                {
                    mMatrix.postTranslate(ev.getX() - mLastX, ev.getY() - mLastY);
                    applyMatrix();
                }
                // The last position is updated even when nothing moved, so a later drag starts
                // from the finger's current spot without a jump.
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // continue moving with the finger that stays
                int idx = ev.getActionIndex() == 0 ? 1 : 0;
                mLastX = ev.getX(idx);
                mLastY = ev.getY(idx);
                break;
        }

        // a zoomed picture keeps the touches, else the pager may take them
        if(getParent() != null)
        { getParent().requestDisallowInterceptTouchEvent(mZoom > 1f || ev.getPointerCount() > 1); }
        // Returning true keeps the following events of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    protected void resetZoom()
    {
        // setImageDrawable can be called from the superclass constructor before init has created
        // the matrices.
        if(mMatrix == null)
        { return; }
        Drawable d = getDrawable();
        mZoom = 1f;
        mBaseMatrix.reset();
        // Without a drawable size or a laid-out view, the base matrix stays identity. Otherwise
        // CENTER fits and centers it: a 200x100 picture in a 400x400 view is scaled by 2 to
        // 400x200 and moved down by 100.
        if(d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0)
        {
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        mMatrix.set(mBaseMatrix);
        setImageMatrix(mMatrix);
    }

    /** keeps the picture on the view: centered where smaller than the view, else without a gap at the edges */
    protected void applyMatrix()
    {
        Drawable d = getDrawable();
        if(d != null)
        {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.mapRect(r);
            float dx = 0, dy = 0;
            // Example: in a 400 wide view, a zoomed picture 600 wide with its left edge at 50 is
            // wider than the view and starts right of 0, so dx is -50 and its left edge meets the
            // view's edge.
            if(r.width() <= getWidth())
            { dx = (getWidth() - r.width()) / 2 - r.left; }
            else if(r.left > 0)
            { dx = -r.left; }
            else if(r.right < getWidth())
            { dx = getWidth() - r.right; }
            if(r.height() <= getHeight())
            { dy = (getHeight() - r.height()) / 2 - r.top; }
            else if(r.top > 0)
            { dy = -r.top; }
            else if(r.bottom < getHeight())
            { dy = getHeight() - r.bottom; }
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }
}
