/*
 * Feeds a RecyclerView with the displayed items of a query response, copying them into its own
 * list on each setDataSource call and refreshing the whole list. The layout resource id doubles as
 * the view type, so onCreateViewHolder inflates it directly. Binding the "load more" item asks the
 * host fragment for the next page, but only once per response object, and a new response resets
 * that guard. Compact mode switches article rows to a smaller layout.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the displayed items of a {@link TMGSQuery} result (articles, bookmarks, date separators, "load more")
 */
public class TMGSAdapter extends RecyclerView.Adapter<TMGSItemViewHolder> {

    protected TMGSFragment mHostFragment;
    protected TMGSQuery.Response mResponse;
    protected List<TMGSItem> mItems = new ArrayList<>();
    protected boolean mCompactItemsMode = false;
    /**
     * Reset in setDataSource only when a different response object arrives; setting the same
     * response again keeps it, so rebinding does not ask twice for the same page.
     */
    protected boolean mLoadMoreTriggered = false;   // once per result set

    public TMGSAdapter(TMGSFragment hostFragment) {
        mHostFragment = hostFragment;
        // Ids come from each item's unique id, so RecyclerView can match rows across the full
        // refreshes done here.
        setHasStableIds(true);
    }

    public TMGSFragment getHostFragment() {
        return mHostFragment;
    }

    /**
     * compact mode shows the headers only
     */
    public void setCompactItemsMode(boolean compact) {
        // Skips the full refresh when the mode does not change.
        if (mCompactItemsMode == compact) return;
        mCompactItemsMode = compact;
        notifyDataSetChanged();
    }

    public void setDataSource(TMGSQuery query) {
        TMGSQuery.Response response = query != null ? query.getReponse() : null;
        if (response != mResponse)
            mLoadMoreTriggered = false;
        mResponse = response;

        // The list is rebuilt from scratch; a null query or a query without a response leaves it
        // empty and the count at zero.
        mItems = new ArrayList<>();
        if (response != null)
            mItems.addAll(response.getDisplayedItems());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getUniqueId();
    }

    @Override
    public int getItemViewType(int position) {
        // The returned layout id is the view type; any item type not listed (articles, bookmarks)
        // gets the normal or compact row layout.
        switch (mItems.get(position).getType()) {
            case DATE_SEPARATOR:
                return R.layout.p4p_tmgs_item_date_sep;
            case SPEC_LAYOUT_LOAD_MORE:
                return R.layout.p4p_tmgs_item_load_more;
            case SPEC_LAYOUT_OTHER_RESULTS:
                return R.layout.p4p_tmgs_item_displaying_other_results;
            default:
                return mCompactItemsMode ? R.layout.p4p_tmgs_item_compact : R.layout.p4p_tmgs_item;
        }
    }

    @NonNull
    @Override
    public TMGSItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new TMGSItemViewHolder(this, v, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull TMGSItemViewHolder holder, int position) {
        TMGSItem item = mItems.get(position);
        holder.setup(item);
        // The count passed on includes the load-more row itself, since that row is one of mItems.
        if (item.getType() == TMGSItem.ItemType.SPEC_LAYOUT_LOAD_MORE && !mLoadMoreTriggered) {
            mLoadMoreTriggered = true;
            mHostFragment.onLoadMoreTriggered(getItemCount());
        }
    }
}
