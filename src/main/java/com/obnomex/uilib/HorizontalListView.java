/*
 * Shows a ListAdapter's views side by side in a LinearLayout, the scroll view's single child.
 * setAdapter() swaps the data-set observer to the new adapter and fills the row via updateItems().
 * Later adapter changes re-run updateItems(), which offers each existing child to the adapter for
 * reuse at the same index. Clicks are forwarded to the item-click listener. scrollToItem() centres
 * a child once layout has run.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling row of the views of a ListAdapter (e.g. the page thumbnails of the pdf reader).
 * The views are rebuilt from the adapter when its data changes, reusing the views there are.
 */
public class HorizontalListView extends HorizontalScrollView {

    protected LinearLayout mItemsLayout;
    protected ListAdapter mAdapter;
    protected AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * onChanged resyncs the children with the adapter; onInvalidated only empties the row.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateItems();
        }

        @Override
        public void onInvalidated() {
            mItemsLayout.removeAllViews();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mItemsLayout = new LinearLayout(context);
        mItemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering stops the old adapter's changes from rebuilding this row.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        mItemsLayout.removeAllViews();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
            updateItems();
        }
    }

    /** the listener gets no AdapterView (null) */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    protected void updateItems() {
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The child already at index i is offered to getView as the convert view, so adapters
            // that reuse views keep the row unchanged.
            View old = i < mItemsLayout.getChildCount() ? mItemsLayout.getChildAt(i) : null;
            View v = mAdapter.getView(i, old, mItemsLayout);
            // A different view from the adapter replaces the old child at the same index, keeping
            // child index equal to adapter position.
            if (v != old) {
                if (old != null) {
                    mItemsLayout.removeViewAt(i);
                }
                mItemsLayout.addView(v, i);
            }
            final int position = i;
            // A click listener is set on every pass, so a reused view reports its current
            // position. mOnItemClickListener is read at click time, so a listener set after the
            // adapter still works.
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(null, view, position, mAdapter.getItemId(position));
                    }
                }
            });
        }
        // Drops surplus children when the adapter shrank. Example: 5 children and count 3 remove
        // indices 3 and 4.
        while (mItemsLayout.getChildCount() > count) {
            mItemsLayout.removeViewAt(count);
        }
    }

    /** scrolls the item to the middle of the row */
    public void scrollToItem(final int position) {
        // Posting defers the lookup until after pending layout, so getLeft() and getWidth() have
        // their laid-out values.
        post(new Runnable() {
            @Override
            public void run() {
                if (position < 0 || position >= mItemsLayout.getChildCount()) {
                    return;
                }
                View item = mItemsLayout.getChildAt(position);
                // Example: item left 600 and width 100 in a 400-wide view scrolls to 600 - 150 =
                // 450. The visible span 450 to 850 then has the item at 600 to 700 in its middle.
                smoothScrollTo(item.getLeft() - (getWidth() - item.getWidth()) / 2, 0);
            }
        });
    }
}
