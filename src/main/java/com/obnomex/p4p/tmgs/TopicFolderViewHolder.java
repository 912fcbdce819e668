/*
 * Binds a topic folder to a row of the horizontal topics bar, which has two row types: a topic
 * item and an add item. Clicking a topic toggles its active flag and posts
 * EV_TOPIC_FOLDERS_STATE_CHANGED, which the monitor fragment answers with a reload. Clicking the
 * add item opens the search screen with no term. Long-clicking a topic opens a delete-confirm
 * popup tied to the folder's id and placed relative to the row.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.p4plib.R;

class TopicFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    protected TMGSTopicsControllerAdapter adapter;
    protected TMGSTopicFolder topicFolder;
    protected TextView titleView;
    protected View rowView;

    /**
     * Read once per holder when it is constructed, not on each bind.
     */
    protected int maxDisplayedChars;


    public TopicFolderViewHolder(View itemView, int viewType, TMGSTopicsControllerAdapter adapter){

        super(itemView);

        this.rowView = itemView;
        this.adapter = adapter;

        // Only the topic item layout has a title view; for the add item it stays null, and binding
        // skips the text.
        if(viewType == R.layout.p4p_tmgs_topic_item) {

            titleView = (TextView) itemView.findViewById(R.id.tmgs_topic_item_text);

        }

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        maxDisplayedChars = TMGSManager.get().getAppCallback().getMaxTopicDisplayedCharCount();

    }



    public void bindTopicFolder(TMGSTopicFolder topicFolder){

        this.topicFolder = topicFolder;

        String displayedName = topicFolder.getDisplayedName();

        // Example: with a limit of 10, "International" (13 chars) is shown as "Internatio...".
        if(displayedName.length() > maxDisplayedChars){

            displayedName = displayedName.substring(0, maxDisplayedChars) + "...";

        }

        if(titleView != null){

            titleView.setText(displayedName);

        }

        rowView.setActivated(this.topicFolder.isActive());

    }



    @Override
    public void onClick(View v) {

        if(v == this.itemView){

            if(getItemViewType() == R.layout.p4p_tmgs_topic_item){

                // Without network the tap does nothing; the state is not toggled.
                if(TMGSManager.get().getAppCallback().noNetworkForTMGSAction()) return;

                // The view, the model and the event are all updated, so the fragment's reload sees
                // the new active flag.
                boolean active =  !topicFolder.isActive();

                itemView.setActivated(active);

                topicFolder.setActive(active);

                EV.post("EV_TOPIC_FOLDERS_STATE_CHANGED", topicFolder);

            } else if(getItemViewType() == R.layout.p4p_tmgs_topic_add_item){

                TMGSManager.get().getAppCallback().showSearchFragmentToAddTopic(null);

            }

        }

    }

    @Override
    public boolean onLongClick(View v) {

        if (v == this.itemView) {

            if (getItemViewType() == R.layout.p4p_tmgs_topic_item) {

                FragmentManager fm = adapter.mHostFragment.getChildFragmentManager();
                // An existing confirm fragment with this tag is reused; its arguments are then
                // replaced by the new Bundle.
                TMGSDeleteTopicConfirmFragment deleteConfirmFragment = (TMGSDeleteTopicConfirmFragment) fm.findFragmentByTag("TMGSDeleteTopicConfirmFragment");

                if (deleteConfirmFragment == null) {

                    deleteConfirmFragment = new TMGSDeleteTopicConfirmFragment();

                }

                Bundle b = new Bundle();

                b.putString("DELETED_TOPIC_GS_ID", this.topicFolder.getGsFolderId());
                deleteConfirmFragment.setArguments(b);
                deleteConfirmFragment.setGravity(Gravity.TOP | Gravity.LEFT);

                final Rect obtainParent = new Rect(),
                        appFrame = new Rect();

                rowView.getGlobalVisibleRect(obtainParent);
                rowView.getWindowVisibleDisplayFrame(appFrame);

                // Smartphone: the popup sits below the row, aligned to the row's left edge
                // relative to the app frame, and spans the full frame width.
                if (adapter.mHostFragment.getResources().getBoolean(R.bool.tmgs_smartphone_layout)) {

                    deleteConfirmFragment.setPositionY(obtainParent.bottom, rowView);
                    deleteConfirmFragment.setPositionX(obtainParent.left - appFrame.left, rowView);

                    deleteConfirmFragment.setWidth(appFrame.width());

                } else {

                    // Tablet: the popup is raised by mPopupYOffsTab and centred on the row.
                    // Example: row left 300, frame left 0, popup width 400, row width 120 gives
                    // 300 − 200 + 60 = 160.
                    deleteConfirmFragment.setPositionY((obtainParent.bottom - adapter.mPopupYOffsTab), rowView);

                    rowView.getGlobalVisibleRect(obtainParent);

                    deleteConfirmFragment.setPositionX((obtainParent.left - appFrame.left - (adapter.mPopupWidthTab >> 1)) + (rowView.getMeasuredWidth() >> 1), rowView);

                    deleteConfirmFragment.setWidth(adapter.mPopupWidthTab);

                }

                deleteConfirmFragment.show(fm, "TMGSDeleteTopicConfirmFragment");

                return true;

            }

        }

        // Non-topic rows return false, so the long click is not consumed.
        return false;

    }


}
