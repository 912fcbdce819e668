package com.obnomex.epaper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.menu.MenuFragment;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Start-Activity: Kiosk mit den Ausgaben der gewaehlten Region, darueber Onboarding und Menue.
 */
public class MainActivity extends P4PActivity implements EvReceiver, View.OnClickListener {

    public static final String ONBOARDING_FRAGMENT_TAG = "OnboardingFragment";
    public static final String MENU_FRAGMENT_TAG = "MenuFragment";

    private RecyclerView mKioskList;
    private TextView mKioskEmptyView;
    private View mMenuButton;
    private View mOnboardingContainer;
    private View mMenuContainer;
    private View mBlockingView;

    private KioskAdapter mKioskAdapter = new KioskAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        mKioskList = findViewById(R.id.main_kioskList);
        mKioskList.setLayoutManager(new LinearLayoutManager(this));
        mKioskList.setAdapter(mKioskAdapter);
        mKioskEmptyView = findViewById(R.id.main_kioskEmpty);
        mMenuButton = findViewById(R.id.main_menuBtn);
        mMenuButton.setOnClickListener(this);
        mOnboardingContainer = findViewById(R.id.main_onboardingContainer);
        mMenuContainer = findViewById(R.id.main_menuContainer);
        mBlockingView = findViewById(R.id.main_blockingView);

        App.get().mainActivityOnCreate(this);

        EV.register("evAppInitDone", this);
        EV.register(BaseRegionModel.EV_REGION_CHANGED, this);

        if (!App.getPreferences().getBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, false))
            showOnboardingFragment();
        else
            hideOnboardingFragment(false);

        if (getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG) != null)
            mMenuContainer.setVisibility(View.VISIBLE);

        refreshKiosk();

        App.get().initApp(false);
    }

    @Override
    public boolean uiEvent(String type, Object e) {
        if (isFinishing() || isDestroyed())
            return false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshKiosk();
            }
        });
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mMenuButton) {
            showMenu();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment menu = getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
        if (menu instanceof MenuFragment) {
            if (!((MenuFragment) menu).handleBackPressed())
                hideMenu(true);
            return;
        }
        Fragment onboarding = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
        if (onboarding instanceof OnboardingFragment && ((OnboardingFragment) onboarding).handleBackPressed())
            return;
        super.onBackPressed();
    }

    /**
     * Shows the issues of the selected region, newest first.
     */
    protected void refreshKiosk() {
        List<PdfDocument> docs = new ArrayList<>();
        AppState state = App.get().getState();
        if (state != null && state.getPdfPlaces() != null) {
            PdfGroup group = null;
            BaseRegionModel regionModel = BaseApp.get().regionModel();
            if (regionModel != null)
                group = regionModel.getSelectedRegionPdfGroup();
            if (group == null && state.getPdfPlaces().getGroups() != null && state.getPdfPlaces().getGroups().size() > 0)
                group = state.getPdfPlaces().getGroups().get(0);
            if (group != null && group.getDocuments() != null)
                docs.addAll(group.getDocuments()); // newest first
        }

        mKioskAdapter.setDocs(docs);
        mKioskEmptyView.setVisibility(docs.isEmpty() ? View.VISIBLE : View.GONE);
    }

    //--------------------------------- onboarding

    protected void showOnboardingFragment() {
        mOnboardingContainer.setVisibility(View.VISIBLE);
        if (getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_onboardingContainer, new OnboardingFragment(), ONBOARDING_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    public void hideOnboardingFragment(boolean animated) {
        Fragment onboarding = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
        if (onboarding != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (animated)
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.remove(onboarding).commitAllowingStateLoss();
        }
        mOnboardingContainer.setVisibility(View.GONE);
        refreshKiosk();
    }

    //--------------------------------- menu

    public void showMenu() {
        mMenuContainer.setVisibility(View.VISIBLE);
        if (getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.main_menuContainer, new MenuFragment(), MENU_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    public void hideMenu(boolean animated) {
        Fragment menu = getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
        if (menu != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (animated)
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            ft.remove(menu).commitAllowingStateLoss();
        }
        mMenuContainer.setVisibility(View.GONE);
    }

    //--------------------------------- modal layers

    /**
     * Shows the fragment above everything else; a DialogFragment as dialog, back closes it.
     */
    public void showModalFragment(Fragment fragment) {
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(getSupportFragmentManager(), fragment.getClass().getSimpleName());
        } else {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, fragment.getClass().getSimpleName())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    public void showBlockingView() {
        mBlockingView.setVisibility(View.VISIBLE);
    }

    public void hideBlockingView() {
        mBlockingView.setVisibility(View.GONE);
    }

    //--------------------------------- kiosk list

    static class KioskViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mDate;

        KioskViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.kioskRow_title);
            mDate = itemView.findViewById(R.id.kioskRow_date);
        }
    }

    static class KioskAdapter extends RecyclerView.Adapter<KioskViewHolder> {
        private List<PdfDocument> mDocs = new ArrayList<>();

        void setDocs(List<PdfDocument> docs) {
            mDocs = docs;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public KioskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kiosk_issue_row, parent, false);
            return new KioskViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull KioskViewHolder holder, int position) {
            PdfDocument doc = mDocs.get(position);
            String title = doc.getName();
            if ((title == null || title.length() == 0) && doc.getGroup() != null)
                title = doc.getGroup().getName();
            holder.mTitle.setText(title);
            holder.mDate.setText(doc.getReleaseDateFull() != null ? C.SDF_dd_dot_MM_dot_yyyy.format(doc.getReleaseDateFull()) : "");
        }

        @Override
        public int getItemCount() {
            return mDocs.size();
        }
    }
}
