package com.obnomex.uilib;

import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter that enables Sticky Headers functionality.
 * <p>
 * Sticky Headers functionality implemented as a ItemDecoration.
 *
 * To enable sticky headers, this adapter needs to be attached to a recyclerView.
 * @param <T> RecyclerView.ViewHolder
 */
public abstract class StickyHeaderRecyclerViewAdapter<T  extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T>
{
    /**
     * Created on each attach; it draws the header and owns the touch listener that detach removes.
     */
    protected HeaderItemDecoration mHeaderItemDecoration;

    /**
     * One header holder per view type, reused for every header of that type. Rebinding it replaces
     * the previous header's content.
     */
    protected SparseArray<T> mStickyHeadersCache = new SparseArray<>();
    protected RecyclerView mRecyclerView;

    /**
     * The header holder bound most recently, and its adapter position. These let a redraw skip
     * rebinding while the same header stays on top.
     */
    protected T mLastBoundStickyHeader;
    protected int mLastBoundStickyHeaderItemPosition;

    public StickyHeaderRecyclerViewAdapter()
    {
    }

    /**
     * The decoration's constructor also registers its touch listener. The data observer makes any
     * adapter change force a fresh bind.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        mHeaderItemDecoration = new HeaderItemDecoration(recyclerView);
        mRecyclerView = recyclerView;
        mRecyclerView.addItemDecoration(mHeaderItemDecoration);
        registerAdapterDataObserver(mDataObserver);
    }

    /**
     * Undoes everything attach did and drops the cached holders, so they are not drawn into a
     * later RecyclerView.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(mHeaderItemDecoration);
        recyclerView.removeOnItemTouchListener(mHeaderItemDecoration.mTouchListener);
        mRecyclerView = null;
        mStickyHeadersCache.clear();
        mLastBoundStickyHeader = null;
        unregisterAdapterDataObserver(mDataObserver);
    }

    /**
     * 返回指定position对应的header的position
     * @param itemPosition
     * @return 找不到对应的header时 返回-1
     */
    public
    int getHeaderPositionForItem(int itemPosition)
    {
        // Walks backwards from the item, the item itself included. With headers at 0 and 5, item 7
        // gives 5 and item 5 gives 5. With no header at 0, items 0 to 4 give -1, and so does a
        // negative position.
        int headerPosition = -1;
        while (itemPosition >= 0) {
            if (isStickyHeader(itemPosition)) {
                headerPosition = itemPosition;
                break;
            }
            itemPosition -= 1;
        }
        return headerPosition;
    }

    /**
     * 表示在给定的position位置 是否有sticky-header.
     * @param itemPosition
     */
    public abstract boolean isStickyHeader(int itemPosition);

    /**
     * Any change can shift positions and view types, so every notification drops the cache. The
     * next draw then creates and binds the header again.
     */
    protected RecyclerView.AdapterDataObserver mDataObserver = new RecyclerView.AdapterDataObserver()
    {
        @Override
        public void onChanged()
        {
            mStickyHeadersCache.clear();
            mLastBoundStickyHeader = null;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            onChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            onChanged();
        }
    };


    /**
     * Draws the current header over the list in onDrawOver. The header view is measured and drawn
     * by hand and never added to the RecyclerView.
     */
    public
    class HeaderItemDecoration extends RecyclerView.ItemDecoration
    {
        /**
         * Full measured height of the header.
         */
        private int mStickyHeaderHeight;
        /**
         * Bottom edge of the header on screen. It is less than the height while the next header
         * pushes it up, and it bounds the touch area.
         */
        private int mLastStickyHeaderBottom;
        private RecyclerView.OnItemTouchListener mTouchListener;

        public HeaderItemDecoration(RecyclerView recyclerView)
        {
            //intercept ontouch to see if we are tapping on the sticky header
            mTouchListener = new RecyclerView.OnItemTouchListener()
            {
                // Taking the gesture on ACTION_DOWN inside the header keeps list children
                // underneath from also getting it. The rest of the gesture then arrives in
                // onTouchEvent.
                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
                {
                    //handle tapping on sticky header
                    if ( e.getActionMasked()==MotionEvent.ACTION_DOWN) {
                        if (mLastBoundStickyHeader != null && e.getY() <= mLastStickyHeaderBottom) {
                            return true;
                        }
                    }
                    return false;
                }
                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e)
                {
                    if (mLastBoundStickyHeader == null) {
                        return;
                    }
                    // the header is only drawn, never attached: a click it posts would not run
                    View child = mLastBoundStickyHeader.itemView;
                    // A click fires only if the finger lifts inside the header area. Dragging out
                    // and releasing just clears the pressed state.
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                        child.setPressed(false);
                        if (e.getY() <= mLastStickyHeaderBottom) {
                            child.performClick();
                        }
                    } else {
                        // Down and move events go to the header so it can show its pressed state.
                        dispatchToHeader(child, e);
                    }
                }
                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
            };
            recyclerView.addOnItemTouchListener(mTouchListener);
        }

        /**
         * Moves the touch from list coordinates into the header's own coordinates. When pushed up,
         * the header's top sits at bottom - height. With height 100 and bottom 60, a touch at y 30
         * becomes y 70. The copy is recycled; the original event stays with the RecyclerView.
         */
        private
        void dispatchToHeader(View child, MotionEvent e)
        {
            MotionEvent event = MotionEvent.obtain(e);
            event.offsetLocation(0, mStickyHeaderHeight - mLastStickyHeaderBottom);
            child.onTouchEvent(event);
            event.recycle();
        }

        /**
         * Draws the header at the top edge of the list. save/restore keep the canvas state for
         * other decorations.
         */
        private
        void drawHeader(Canvas c, View child)
        {
            c.save();
            c.translate(0, 0);
            child.draw(c);
            c.restore();
        }

        /**
         * Width is exactly the parent's width minus padding, as the layout params ask. Height is
         * unspecified, so a wrap_content header takes its natural height. Layout at 0,0 makes
         * getBottom() equal the height. This resets mLastStickyHeaderBottom each frame, before
         * moveHeader may lower it.
         */
        private
        void fixLayoutSize(ViewGroup parent, View view)
        {
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

            int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                    parent.getPaddingLeft() + parent.getPaddingRight(),
                    view.getLayoutParams().width);
            int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                    parent.getPaddingTop() + parent.getPaddingBottom(),
                    view.getLayoutParams().height);

            view.measure(childWidthSpec, childHeightSpec);

            mStickyHeaderHeight = mLastStickyHeaderBottom = view.getMeasuredHeight();
            view.layout(0, 0, view.getMeasuredWidth(), mStickyHeaderHeight);
        }

        /**
         * Returns the first child whose span covers the point, top inclusive and bottom exclusive.
         * Returns null if only a gap lies there.
         */
        private
        View getChildInContact(RecyclerView parent, int contactPoint)
        {
            View childInContact = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                //the child spanning the contact point
                if (child.getBottom()>contactPoint && child.getTop()<=contactPoint) {
                    childInContact = child;
                    break;
                }
            }
            return childInContact;
        }

        /**
         * Returns the header view for the item at the given position.
         *
         * Retrieve the header from cache or
         * create a new view for the header and bind the item to cache/view
         *
         * @param itemPosition int. Adapter's position of the item for which to do the search of the
         *                     position of the header view.
         * @param parent       Parent RecyclerView.
         * @return Returns the view linked to the closest header found before the position of the
         * given item. Returns null when no header is found for the item.
         */
        private
        View getHeaderViewForItem(int itemPosition, RecyclerView parent)
        {
            // Fast path when the top header is unchanged. Otherwise the per-type holder is fetched
            // or created, then bound to the new header position.
            int headerPosition = getHeaderPositionForItem(itemPosition);
            if (headerPosition < 0) {
                return null;
            }

            //get cached item or bind a new view, cache and return it
            T viewHolder;
            if ( mLastBoundStickyHeader!=null && mLastBoundStickyHeaderItemPosition==headerPosition ) {
                //already cached and bound
                viewHolder = mLastBoundStickyHeader;
            } else {
                int layoutResId = getItemViewType(headerPosition);
                viewHolder = mStickyHeadersCache.get(layoutResId);
                if( viewHolder == null ) {//item is not in cache, create a new header
                    // The RecyclerView is passed as parent only so layout params get inflated; the
                    // view is never attached.
                    viewHolder = onCreateViewHolder(mRecyclerView, layoutResId);
                    mStickyHeadersCache.put(layoutResId, viewHolder);
                }
                onBindViewHolder(viewHolder, headerPosition);
                mLastBoundStickyHeader = viewHolder;
                mLastBoundStickyHeaderItemPosition = headerPosition;
            }
            return viewHolder.itemView;
        }

        /**
         * Returns the header that should be moved when two headers collide.
         *
         * @param parent           The RecyclerView that contains the headers.
         * @param contactPoint     The contact point; only headers whose top lies between 0 and this
         *                         point are considered.
         * @return A <code>View</code> from one of the headers on the RecyclerView, <code>null</code>
         * if no header is on the contact point.
         */
        private
        View getStickyHeaderInContact(RecyclerView parent, int contactPoint)
        {
            // Only header children whose top lies within [0, contactPoint] count. When more than
            // one does, the one above the other is kept.
            View stickyHeaderInContact = null;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                //check the TOP of the view lies within the contact area
                if( 0 <= child.getTop() && child.getTop() <= contactPoint) {
                    int childAdapterPosition = parent.getChildAdapterPosition(child);
                    if (childAdapterPosition >= 0 && isStickyHeader(childAdapterPosition)) {
                        if (stickyHeaderInContact == null || stickyHeaderInContact.getTop() > child.getBottom()) {
                            stickyHeaderInContact = child;
                        }
                    }
                }
            }
            return stickyHeaderInContact;
        }

        /**
         * Moves the header view so it's stuck on the contact point.
         *
         * @param c                      Canvas to draw the view into.
         * @param currentHeader          Current sticky header.
         * @param stickyHeaderInContact  The header pushing the current one up.
         */
        private
        void moveHeader(Canvas c, View currentHeader, View stickyHeaderInContact)
        {
            // Draws the current header so its bottom meets the incoming header's top. With height
            // 100 and next top 60, it is drawn at -40. The touch area shrinks to 60 to match.
            c.save();
            int topHeader = stickyHeaderInContact.getTop();
            int newTopHeader = topHeader - currentHeader.getHeight();
            mLastStickyHeaderBottom = topHeader;    //new header bottom point
            c.translate(0, newTopHeader);
            currentHeader.draw(c);
            c.restore();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
        {
            // onDrawOver runs after the children are drawn, so the header covers them.
            super.onDrawOver(c, parent, state);
            // Child 0 is the top-most laid-out view. Its position is NO_POSITION while it is being
            // removed.
            View topChild = parent.getChildAt(0);
            if (topChild == null) {
                return;
            }

            int topChildPosition = parent.getChildAdapterPosition(topChild);
            if (topChildPosition == RecyclerView.NO_POSITION) {
                return;
            }

            View currentHeader = getHeaderViewForItem(topChildPosition, parent);
            if (currentHeader == null) {
                return;
            }

            fixLayoutSize(parent, currentHeader);
            int contactPoint = currentHeader.getBottom(); //this is where the custom sticky header sits
            //check if moving needs to start
            if (getChildInContact(parent, contactPoint) != null) {
                View stickyHeaderInContact = getStickyHeaderInContact(parent, contactPoint);
                int headerIndex = parent.getChildAdapterPosition(stickyHeaderInContact);
                if (headerIndex >= 0 && isStickyHeader(headerIndex)) {
                    moveHeader(c, currentHeader, stickyHeaderInContact);
                    return;
                }
                drawHeader(c, currentHeader);
            }
        }
    }
}
