package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that survives the "pointerIndex out of range" IllegalArgumentException ViewPager throws
 * for some multi-touch sequences (e.g. while a child zooms): the event is dropped instead of crashing.
 */
public class FixedViewPager
        extends ViewPager
{
    // construction

    public FixedViewPager(Context context)
    { super(context); }

    public FixedViewPager(Context context, AttributeSet attrs)
    { super(context, attrs); }

    // touch handling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false means the pager does not intercept the event, so the child keeps
        // receiving the gesture.
        try
        { return super.onInterceptTouchEvent(ev); }
        catch(IllegalArgumentException ex)
        { return false; }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // The event is reported as unhandled instead of letting the exception crash the app.
        try
        { return super.onTouchEvent(ev); }
        catch(IllegalArgumentException ex)
        { return false; }
    }
}
