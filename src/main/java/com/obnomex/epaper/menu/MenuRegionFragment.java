/*
 * Lists the region groups of the app's region model, marks the selected one and selects a group on
 * click. The adapter copies the groups on reload, which runs on every resume and whenever the
 * region-changed event arrives while the fragment is attached. Binding asks the model each time
 * which group is selected, so a reload or a notify is enough to move the mark. Subclasses may swap
 * both layouts and react to a selection through onRegionChanged.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.base.BaseFragment;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * list of the regional editions; a click selects the region (BaseRegionModel)
 */
public class MenuRegionFragment extends BaseFragment implements EvReceiver {

	/**
	 * Both are set in onCreateView; onResume and uiEvent use mAdapter, so they need the view to
	 * exist.
	 */
	protected RecyclerView mRecylerView;
	protected RegionAdapter mAdapter;

	/**
	 * The layout must hold a RecyclerView with the id region_recyclerView.
	 */
	protected int getLayoutId() {
		return R.layout.menu_regions_fragment;
	}

	/**
	 * The item layout must hold region_item_title; region_item_check may be left out.
	 */
	protected int getItemLayoutId() {
		return R.layout.menu_region_item;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		mRecylerView = (RecyclerView)view.findViewById(R.id.region_recyclerView);
		mRecylerView.setLayoutManager(new LinearLayoutManager(getContext()));
		mAdapter = new RegionAdapter();
		mRecylerView.setAdapter(mAdapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mAdapter.reload();
		// Registered on every resume, after the first reload.
		EV.register(BaseRegionModel.EV_REGION_CHANGED, this);
	}

	@Override
	public boolean uiEvent(String type, Object e) {
		// Events that arrive after the fragment left its activity are declined with false and
		// reload nothing; while attached, every type is accepted.
		if (!isAdded() || isDetached()) {
			return false;
		}
		if (BaseRegionModel.EV_REGION_CHANGED.equals(type)) {
			mAdapter.reload();
		}
		return true;
	}

	protected boolean isRecyclerScrollable() {
		// True when the content is taller than the list, so it can scroll in at least one
		// direction; false before the view exists.
		return mRecylerView != null && (mRecylerView.canScrollVertically(1) || mRecylerView.canScrollVertically(-1));
	}

	/**
	 * called after the user selected a region
	 */
	protected void onRegionChanged() {
	}

	protected void onRegionClicked(PdfGroup group) {
		BaseRegionModel model = BaseApp.get().regionModel();
		// Without a region model or a group the click does nothing.
		if (model == null || group == null) {
			return;
		}
		model.setSelectedRegionPdfGroup(group);
		// Rebinds every row, so the old mark is cleared and the new one set in one pass.
		mAdapter.notifyDataSetChanged();
		BaseApp.get().getGA().trackEvent("buttonClick", "Region", group.getName(), null);
		onRegionChanged();
	}

	protected class RegionAdapter extends RecyclerView.Adapter<RegionViewHolder> {

		private final List<PdfGroup> mGroups = new ArrayList<>();

		/**
		 * The groups are copied so the item count stays fixed until the next reload; the list is
		 * empty when the model or its groups are missing.
		 */
		public void reload() {
			mGroups.clear();
			BaseRegionModel model = BaseApp.get().regionModel();
			if (model != null && model.getRegionGroups() != null) {
				mGroups.addAll(model.getRegionGroups());
			}
			notifyDataSetChanged();
		}

		@NonNull
		@Override
		public RegionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(), parent, false);
			return new RegionViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull RegionViewHolder holder, int position) {
			final PdfGroup group = mGroups.get(position);
			BaseRegionModel model = BaseApp.get().regionModel();
			// The selection is read from the model at bind time instead of being stored in the
			// adapter.
			boolean selected = model != null && model.isSelectedRegionPdfGroup(group);
			holder.mTitle.setText(group.getName());
			if (holder.mCheck != null) {
				holder.mCheck.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			}
			// The selected state lets the item's background show the selected row even when the
			// layout has no check view.
			holder.itemView.setSelected(selected);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRegionClicked(group);
				}
			});
		}

		@Override
		public int getItemCount() {
			return mGroups.size();
		}
	}

	protected static class RegionViewHolder extends RecyclerView.ViewHolder {
		TextView mTitle;
		View mCheck;

		RegionViewHolder(View itemView) {
			super(itemView);
			mTitle = (TextView)itemView.findViewById(R.id.region_item_title);
			mCheck = itemView.findViewById(R.id.region_item_check);
		}
	}
}
