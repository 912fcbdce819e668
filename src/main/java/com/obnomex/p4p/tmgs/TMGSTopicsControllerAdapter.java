/*
 * Feeds a RecyclerView with one item per topic folder in mTopics, followed by a single trailing
 * item for adding a topic. The view type of each position is a layout resource id, and
 * onCreateViewHolder inflates it directly. Each TopicFolderViewHolder receives this adapter, which
 * gives it the host fragment and the topic list.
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
 * The topics bar of the topic monitor: one item per topic folder (click: (de)activate, long click: delete)
 * and an "add topic" item at the end
 */
public class TMGSTopicsControllerAdapter extends RecyclerView.Adapter<TopicFolderViewHolder> {

    protected TMGSFragment mHostFragment;
    protected List<TMGSTopicFolder> mTopics = new ArrayList<>();
    /**
     * Pixel sizes read once from dimension resources in the constructor.
     */
    protected int mPopupWidthTab, mPopupYOffsTab;

    public TMGSTopicsControllerAdapter(TMGSFragment hostFragment) {
        mHostFragment = hostFragment;
        mPopupWidthTab = hostFragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_width_tab);
        mPopupYOffsTab = hostFragment.getResources().getDimensionPixelSize(R.dimen.p4p_tmgs_filter_popup_y_offs_tab);
    }

    public List<TMGSTopicFolder> getTopics() {
        return mTopics;
    }

    public void setData(List<TMGSTopicFolder> topics) {
        // The list is copied, so later changes to the caller's list do not reach the adapter. A
        // null list gives an empty one, which leaves only the add item.
        mTopics = topics == null ? new ArrayList<TMGSTopicFolder>() : new ArrayList<>(topics);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra position is the add item. With 3 topics, positions 0 to 2 are topics and
        // position 3 is the add item.
        return mTopics.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mTopics.size() ? R.layout.p4p_tmgs_topic_item : R.layout.p4p_tmgs_topic_add_item;
    }

    @NonNull
    @Override
    public TopicFolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new TopicFolderViewHolder(v, viewType, this);
    }

    @Override
    public void onBindViewHolder(@NonNull TopicFolderViewHolder holder, int position) {
        // The add item at the last position has no data to bind.
        if (position < mTopics.size())
            holder.bindTopicFolder(mTopics.get(position));
    }
}
