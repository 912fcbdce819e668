/*
 * Draws a row of page indicator views supplied by a delegate and keeps the view for the current
 * page disabled and the others enabled. Selection changes by index through select, by stepping
 * with gotoToNext and gotoToPrev, or by tapping an indicator, and each of these can report the new
 * page to the delegate. In reverse order, page index i sits at child position count - 1 - i.
 */
package com.obnomex.util.gui;

import android.view.View;
import android.view.ViewGroup;

public class PageControl
    implements View.OnClickListener
{
    // ---------------------------------- interfaces -------------------------------------- //

    public static interface PageControlDelegate
    {
        public View onPageControlRequestItemView(int index);
        public void onPageControlPageSelect(int index);
    }

    // -------------------------------------- data ---------------------------------------- //

    private int                 mCurrSelected;
    private int                 mCount;
    private ViewGroup           mContainer;
    private PageControlDelegate mCtrl;
    private boolean             mReverseOrder;

    // ----------------------------------- construction ----------------------------------- //

    public PageControl(ViewGroup container, PageControlDelegate delegate, int count)
    { this(container, delegate, count, false); }

    public PageControl(ViewGroup container, PageControlDelegate delegate, int count, boolean reverseOrder)
    {
        mContainer = container;
        mCtrl = delegate;
        mReverseOrder = reverseOrder;

        mCurrSelected = 0;
        mCount = count;

        // clean up first
        mContainer.removeAllViews();

        // init the item views

        int selectedIdx = mReverseOrder ? mCount - 1 - mCurrSelected : mCurrSelected;

        View v;
        for(int i = 0; i < count; i++)
        {
            v = mCtrl.onPageControlRequestItemView(i);
            // A null view is skipped, which shifts later child positions; the index mapping in
            // select and onClick assumes every page got a view.
            if(v != null)
            {
                v.setOnClickListener(this);
                mContainer.addView(v);

                if(i == selectedIdx)
                { v.setEnabled(false); }
                else
                { v.setEnabled(true); }
            }
        }
    }

    // -------------------------------- getters & setters --------------------------------- //

    public synchronized int getSelected()
    { return mCurrSelected; }

    public int getCount()
    { return mCount; }

    // ------------------------------------ implementation -------------------------------- //

    public void setVisibility(int visibility)
    { mContainer.setVisibility(visibility); }

    public synchronized void select(int index, boolean notify2Delegate)
    {
        // update data

       mCurrSelected = index;

        int selectedIdx = mReverseOrder ? mCount - 1 - mCurrSelected : mCurrSelected;

        // update items

        for(int i = 0; i < mContainer.getChildCount(); i++)
        {
            if(i == selectedIdx)
            { mContainer.getChildAt(i).setEnabled(false); }
            else
            { mContainer.getChildAt(i).setEnabled(true); }
        }

        // notify delegate

        if(notify2Delegate)
        { mCtrl.onPageControlPageSelect(mCurrSelected); }
    }

    public synchronized boolean gotoToNext(boolean notify2Delegate)
    {
        // At the last page this returns false without selecting or notifying.
        if(mCurrSelected < mCount - 1)
        {
            select(mCurrSelected + 1, notify2Delegate);
            return true;
        }
        else
        { return false; }
    }

    public synchronized boolean gotoToPrev(boolean notify2Delegate)
    {
        if(mCurrSelected > 0)
        {
            select(mCurrSelected - 1, notify2Delegate);
            return true;
        }
        else
        { return false; }
    }

    // ------------------------------- View.OnClickListener ------------------------------- //

    @Override
    public void onClick(View v)
    {
        for(int i = 0; i < mContainer.getChildCount(); i++)
        {
            if(mContainer.getChildAt(i) == v)
            {
                // Turns the tapped child position back into a page index, e.g. with 5 pages in
                // reverse order child 1 selects page 3, and always notifies the delegate.
                if(mReverseOrder)
                { select(mCount - 1 - i, true); }
                else
                { select(i, true); }

                break;
            }
        }
    }
}
