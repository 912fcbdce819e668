/*
 * Shows a checkable list of PDF groups, built from integer group IDs passed in the fragment
 * arguments, and writes each selection into the inherited mNewFilterBuilder. The adapter reads
 * mGroups by position, and each row holder reads its checked state from the builder and shows it
 * as the row's activated state. Select-all and unselect-all change the builder and then refresh
 * every row, so bound holders re-read their state. mGroups is filled in onCreate, before
 * onCreateView creates the adapter that reads it.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens for clicks on the two bulk buttons only; each row handles its own clicks in Ivh.
 */
public class TMGSFilterPdfGroupsFragment extends TMGSBaseFilterFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";
    /**
     * Argument key for an ArrayList<Integer> of group IDs, which onCreate converts into PdfGroup
     * objects.
     */
    public static final String ARG_PDF_GROUP_IDS_ARRAY_LIST = "PDF_GROUP_IDS_ARRAY_LIST";

    /**
     * The adapter reads this list by position; while it is null the list shows no rows.
     */
    protected List<PdfGroup> mGroups;

    protected RecyclerView mRecyclerView;
    protected Adapter mAdapter;

    protected View mSelectAllBtn, mUnselectAllBtn;

    //##################################################################################################################
    protected class Adapter extends RecyclerView.Adapter<Ivh> {

        protected Adapter() {
            // Stable IDs come from getItemId, so group IDs must be unique in the list for
            // RecyclerView to keep each row's identity across notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            if (mGroups == null)
                return 0;
            return mGroups.size();
        }

        @Override
        public long getItemId(int position) {
            if (mGroups == null)
                return 0;
            return mGroups.get(position).getGroupId();
        }

        @Override
        public void onBindViewHolder(Ivh holder, int position) {
            holder.setGroup(mGroups.get(position));
        }

        @Override
        public Ivh onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false);

            // Goes through createItemViewHolder so a subclass can supply its own holder type.
            return createItemViewHolder(v);
        }
    }

    protected Ivh createItemViewHolder(View v) {
        return new Ivh(v);
    }

    protected class Ivh extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView mText;
        protected View mView;
        protected PdfGroup mGroup;

        public Ivh(View view) {
            super(view);
            mView = view;

            mView.setOnClickListener(this);

            mText = (TextView) mView.findViewById(R.id.tmgs_item_text);
        }

        @Override
        public void onClick(View v) {
            // The activated flag is the shown selection. It is inverted, written to the builder
            // first, and only then applied to the view so the two stay in step.
            boolean selected = mView.isActivated();

            mNewFilterBuilder.setPdfGroupSelected(mGroup, !selected);

            mView.setActivated(!selected);
        }

        public void setGroup(PdfGroup group) {
            mGroup = group;

            mText.setText(group.getName());

            // Selection lives in the builder, not in the holder, because a recycled holder is
            // rebound to other groups and must take the new group's state.
            boolean selected = mNewFilterBuilder.isPdfGroupSelected(mGroup);

            mView.setActivated(selected);
        }
    }

    //##################################################################################################################

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The caller must supply the ID list under ARG_PDF_GROUP_IDS_ARRAY_LIST.
        ArrayList<Integer> pdfGroupIds = args.getIntegerArrayList(ARG_PDF_GROUP_IDS_ARRAY_LIST);

        mGroups = PdfGroup.convertFromIdsArrayList(pdfGroupIds);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);

        mRecyclerView = (RecyclerView) mainView.findViewById(R.id.tmgsGroupsFilterRecyclerView);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSelectAllBtn = mainView.findViewById(R.id.tmgs_filter_select_all_issues);
        mSelectAllBtn.setOnClickListener(this);

        mUnselectAllBtn = mainView.findViewById(R.id.tmgs_filter_unselect_all_issues);
        mUnselectAllBtn.setOnClickListener(this);

        mRecyclerView.removeAllViews();
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        return mainView;
    }

    //##################################################################################################################
    @Override
    public void onClick(View v) {
        if (v == mSelectAllBtn) {
            // Select-all marks every group one at a time, while unselect-all uses the builder's
            // bulk call. Both then refresh all rows so setGroup re-reads each group's state.
            for (PdfGroup g : mGroups) {
                mNewFilterBuilder.setPdfGroupSelected(g, true);
            }

            mAdapter.notifyDataSetChanged();
        } else if (v == mUnselectAllBtn) {
            mNewFilterBuilder.unselectAllPdfGroups();

            mAdapter.notifyDataSetChanged();
        }
    }

    //##################################################################################################################
    @Override
    public void onResume() {
        super.onResume();
    }
}
