/*
 * A region selection step inside the onboarding, built on the menu region list with onboarding
 * layouts plus optional up/down scroll arrows. Arrow visibility is recomputed on resume and on
 * every scroll change of the list. Each change of the selected region asks the navigation
 * container to refresh its buttons, which shows next only once a region is selected.
 */
package com.obnomex.epaper.onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.R;
import com.obnomex.epaper.menu.MenuRegionFragment;

public class OnboardingRegionFragment extends MenuRegionFragment {

    private View mScrollArrowUp;
    private View mScrollArrowDown;


    private RecyclerView.OnScrollListener mRecyclerViewScroller = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            refreshScrollArrows(OnboardingRegionFragment.this);
        }


        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy){
            super.onScrolled(recyclerView, dx, dy);
            refreshScrollArrows(OnboardingRegionFragment.this);
        }
    };


    /**
     * A static bridge so the anonymous listeners can reach the instance method through the given
     * fragment.
     */
    static void refreshScrollArrows(OnboardingRegionFragment instance) {
        instance.updateScrollState();
    }


    /**
     * On smartphones the arrows are GONE and take no space. Elsewhere they are VISIBLE only when
     * the list can scroll and INVISIBLE otherwise, which keeps their space. Each arrow is
     * null-checked because the layout may not contain it.
     */
    private void updateScrollState() {
        int visibility = View.INVISIBLE;
        if (isSmartphone()) {
            visibility = View.GONE;
        } else if (isRecyclerScrollable()) {
            visibility = View.VISIBLE;
        }
        if (mScrollArrowUp != null) {
            mScrollArrowUp.setVisibility(visibility);
        }
        if (mScrollArrowDown != null) {
            mScrollArrowDown.setVisibility(visibility);
        }
    }


    @Override
    protected void onRegionChanged() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().updateBackButton();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Arrows are evaluated again on resume, since the list content or size may have changed
        // while the fragment was paused.
        updateScrollState();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The arrows are looked up after super.onViewCreated has set up the base view, and either
        // may be null for layouts without them.
        mScrollArrowUp = view.findViewById(R.id.onboarding_region_scrollarrow_up);
        mScrollArrowDown = view.findViewById(R.id.onboarding_region_scrollarrow_down);

        // Every scroll position change of the list recomputes arrow visibility, for example hiding
        // nothing and showing both arrows once content exceeds the visible height.
        mRecylerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                refreshScrollArrows(OnboardingRegionFragment.this);
            }
        });
    }


    @Override
    protected int getItemLayoutId() {
        return R.layout.onboarding_region_item;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.onboarding_regions_fragment;
    }
}
