/*
 * Runs the app's start screen: refreshKiosk builds a RecyclerView kiosk from the current AppState
 * and region model, and onboarding, the menu, the TMGS screens and modal layers are laid over it.
 * The kiosk is rebuilt when the init finishes, when the region changes, when onboarding closes and
 * when a kiosk-filter setting changes. Download events for listed issues only rebind the rows. A
 * deeplink from a VIEW intent waits in mPendingDeeplink until the app state reports a usable init.
 * Back presses close the layers from the top down: menu, TMGS screens, onboarding, then the
 * default handling.
 */
package com.obnomex.epaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.deeplinks.P4PDeeplinkHandler;
import com.obnomex.deeplinks.P4PDeeplinks;
import com.obnomex.epaper.menu.MenuFragment;
import com.obnomex.epaper.menu.MenuStoreFilterFragment;
import com.obnomex.epaper.model.BaseAutoDeleteTask;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Start-Activity: Kiosk mit den Ausgaben der gewaehlten Region, darueber Onboarding und Menue.
 */
public class MainActivity extends P4PActivity implements EvReceiver, View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * onCreate, onBackPressed and the show and hide methods use these tags to find the fragments
     * again, including after the fragment manager restores them on recreation.
     */
    public static final String ONBOARDING_FRAGMENT_TAG = "OnboardingFragment";
    public static final String MENU_FRAGMENT_TAG = "MenuFragment";

    private RecyclerView mKioskList;
    private TextView mKioskEmptyView;
    private View mMenuButton;
    private View mOnboardingContainer;
    private View mMenuContainer;
    private View mBlockingView;
    private View mStoreFilter;

    /** the kiosk filter's sections: the setting of each and its check box */
    private static final String[] STORE_FILTER_PREFS = {MenuStoreFilterFragment.PREF_STORE_FILTER_ZEITUNG,
            MenuStoreFilterFragment.PREF_STORE_FILTER_BEILAGE, MenuStoreFilterFragment.PREF_STORE_FILTER_PROSPEKTE,
            MenuStoreFilterFragment.PREF_STORE_FILTER_THEMEN_SPECIAL};
    /**
     * This array runs parallel to STORE_FILTER_PREFS and SECTION_TITLES: index i of all three, and
     * of the sections array in refreshKiosk, is the same section (0 Zeitung, 1 Beilage, 2
     * Prospekte, 3 Themenspecial). Reordering one array without the others mismatches boxes,
     * settings and titles.
     */
    private static final int[] STORE_FILTER_CHECKBOXES = {R.id.main_filterZeitung, R.id.main_filterBeilage,
            R.id.main_filterProspekte, R.id.main_filterThemenSpecial};
    /**
     * These are the section headings, indexed the same way; refreshKiosk adds one as a String row
     * above each section that has documents.
     */
    private static final int[] SECTION_TITLES = {R.string.main_sectionZeitung, R.string.main_sectionBeilagen,
            R.string.main_sectionProspekte, R.string.main_sectionThemenSpecial};

    /**
     * The adapter is created with the activity so onCreate can attach it at once; refreshKiosk
     * hands it a fresh row list each time.
     */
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
        findViewById(R.id.main_searchBtn).setOnClickListener(this);
        findViewById(R.id.main_topicMonitorBtn).setOnClickListener(this);
        findViewById(R.id.main_bookmarksBtn).setOnClickListener(this);
        mOnboardingContainer = findViewById(R.id.main_onboardingContainer);
        mMenuContainer = findViewById(R.id.main_menuContainer);
        mBlockingView = findViewById(R.id.main_blockingView);
        mStoreFilter = findViewById(R.id.main_storeFilter);
        // Through onCheckedChanged, each filter box writes its own setting.
        for (int id : STORE_FILTER_CHECKBOXES)
            ((CheckBox) findViewById(id)).setOnCheckedChangeListener(this);
        // This registration is paired with the unregister in onDestroy; the listener reacts only
        // to kiosk-filter keys.
        App.getPreferences().registerOnSharedPreferenceChangeListener(this);

        App.get().mainActivityOnCreate(this);
        // opened from a push's notification: P4P-life is told of the open
        P4PLife.get().processPushOpen(this, getIntent());
        // The intent that created the activity may carry a deeplink; if the app is not initialized
        // yet, the deeplink waits in mPendingDeeplink for fireOnApplicationInitDone.
        takeDeeplink(getIntent());

        // Init completion and region changes reach uiEvent, which rebuilds the kiosk. Both are
        // registered before initApp runs at the end of onCreate.
        EV.register("evAppInitDone", this);
        EV.register(BaseRegionModel.EV_REGION_CHANGED, this);

        // Onboarding shows until PREF_ONBOARDING_SHOWED is true; otherwise any leftover onboarding
        // fragment is removed without animation, which also hides its container and fills the
        // kiosk.
        if (!App.getPreferences().getBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, false))
            showOnboardingFragment();
        else
            hideOnboardingFragment(false);

        // After recreation the fragment manager restores the menu fragment, but only showMenu and
        // hideMenu set the container's visibility, so it is made visible again here.
        if (getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG) != null)
            mMenuContainer.setVisibility(View.VISIBLE);

        // The kiosk is filled from whatever state App already holds before initApp runs; with no
        // state yet, the row list is empty and the empty view shows.
        refreshKiosk();

        App.get().initApp(false);
    }

    @Override
    protected void onDestroy() {
        App.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * After each init the old issues are deleted as the auto-delete settings say.
     */
    @Override
    public void fireOnApplicationInitDone(AppState state) {
        // Here and below, both INIT_OK and INIT_OK_CACHED count as a usable init; any other status
        // skips auto-delete and leaves a pending deeplink waiting.
        if (state.getStatusCode() == AppState.INIT_OK || state.getStatusCode() == AppState.INIT_OK_CACHED)
            new BaseAutoDeleteTask().executeOnP4PExecutor();
        MainJSON mainJSON = state.getMainJSON();
        // The rating popup is set up only when the main JSON asks for it and
        // P4PPopupRatingManager.get() still returns null, so a later init does not replace it; its
        // disabled flag and thresholds come from the main JSON parameters.
        if (mainJSON != null && mainJSON.getRatePopup() && P4PPopupRatingManager.get() == null) {
            P4PPopupRatingManager rating = new MOLPopupRatingManager(this);
            rating.setDisabled(mainJSON.getParameter(P4PPopupRatingManager.P4P_PARAM_DISABLED));
            rating.setShowThresholdTime(mainJSON.getParameter(P4PPopupRatingManager.P4P_PARAM_SHOW_THRESHOLD));
            rating.setRemindThresholdTime(mainJSON.getParameter(P4PPopupRatingManager.P4P_PARAM_SHOW_REMIND_THRESHOLD));
            rating.setSkipThresholdTime(mainJSON.getParameter(P4PPopupRatingManager.P4P_PARAM_SHOW_SKIP_THRESHOLD));
            P4PPopupRatingManager.init(this, rating);
        }
        // A deeplink is handed on only once the state is usable, after the rating setup.
        if (state.getStatusCode() == AppState.INIT_OK || state.getStatusCode() == AppState.INIT_OK_CACHED)
            handlePendingDeeplink();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key starting with PREF_STORE_FILTER rebuilds the kiosk, which covers the main filter
        // switch and every section key sharing that prefix; other settings and a null key are
        // ignored.
        if (key != null && key.startsWith(MenuStoreFilterFragment.PREF_STORE_FILTER))
            refreshKiosk();
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The box is matched to its setting by index. The write then reaches
        // onSharedPreferenceChanged, which rebuilds the kiosk.
        for (int i = 0; i < STORE_FILTER_CHECKBOXES.length; i++) {
            if (button.getId() == STORE_FILTER_CHECKBOXES[i])
                App.editPreferences().putBoolean(STORE_FILTER_PREFS[i], isChecked).apply();
        }
    }

    @Override
    public boolean uiEvent(String type, Object e) {
        // Events may still arrive after the activity is finishing or destroyed; they are dropped
        // then.
        if (isFinishing() || isDestroyed())
            return false;
        // ZipDir events come from the per-issue queues that refreshKiosk registers; the rows stay
        // the same and only their status texts change.
        if (e instanceof ZipDir) {
            // status or progress of a listed issue
            mKioskAdapter.notifyDataSetChanged();
            return true;
        }

        // Every other event, such as init done or region changed, rebuilds the kiosk; posting to
        // the UI thread lets the event come from any thread.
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
        // The menu button is matched by reference and the other buttons by id. Search goes into
        // the full-screen container, while the topic monitor and bookmarks go into main_container;
        // onBackPressed checks the two containers in that order.
        if (v == mMenuButton) {
            showMenu();
        } else if (v.getId() == R.id.main_searchBtn) {
            TMGSManager.get().getAppCallback().showSearchFragment(this, R.id.main_full_screen_container, false, null);
        } else if (v.getId() == R.id.main_topicMonitorBtn) {
            TMGSManager.get().getAppCallback().showTopicMonitorFragment(this, R.id.main_container);
        } else if (v.getId() == R.id.main_bookmarksBtn) {
            TMGSManager.get().getAppCallback().showBookmarksFragment(this, R.id.main_container);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes only the top layer. The menu comes first and is offered the press before it
        // closes, then a TMGS screen, then onboarding if it consumes the press; only when none of
        // these applies does the default handling run.
        Fragment menu = getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT_TAG);
        if (menu instanceof MenuFragment) {
            // A menu that does not consume the press is closed with a fade.
            if (!((MenuFragment) menu).handleBackPressed())
                hideMenu(true);
            return;
        }
        // a TMGS screen (search, topic monitor, bookmarks organizer) is closed
        for (int id : new int[]{R.id.main_full_screen_container, R.id.main_container}) {
            Fragment tmgs = getSupportFragmentManager().findFragmentById(id);
            if (tmgs != null) {
                getSupportFragmentManager().beginTransaction().remove(tmgs).commitAllowingStateLoss();
                return;
            }
        }
        Fragment onboarding = getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG);
        // If onboarding does not consume the press, the default back handling runs with the
        // onboarding still shown.
        if (onboarding instanceof OnboardingFragment && ((OnboardingFragment) onboarding).handleBackPressed())
            return;
        super.onBackPressed();
    }

    /**
     * Shows the issues of the selected region, newest first, then the Beilagen and Prospekte of the region and the
     * Themenspecials, each in its own section; with the kiosk filter on, only the sections it leaves switched on.
     */
    protected void refreshKiosk() {
        // The rows mix Strings, which are section titles, with PdfDocuments, which are issues; the
        // adapter picks the row type from the class.
        List<Object> rows = new ArrayList<>();
        // With the switch off, the per-section settings are ignored. With it on, a section whose
        // setting was never written counts as switched on.
        boolean filter = App.getPreferences().getBoolean(MenuStoreFilterFragment.PREF_STORE_FILTER, false);
        AppState state = App.get().getState();
        if (state != null && state.getPdfPlaces() != null) {
            PdfGroup group = null;
            // The region model's selected group wins; without it the first group of the PDF places
            // is used, and with no groups at all the kiosk stays empty.
            BaseRegionModel regionModel = BaseApp.get().regionModel();
            if (regionModel != null)
                group = regionModel.getSelectedRegionPdfGroup();
            if (group == null && state.getPdfPlaces().getGroups() != null && state.getPdfPlaces().getGroups().size() > 0)
                group = state.getPdfPlaces().getGroups().get(0);
            if (group != null) {
                // Index 0 is the region group and 1 to 3 are the Beilage, Prospekte and
                // Themenspecial groups, matching STORE_FILTER_PREFS and SECTION_TITLES.
                PdfGroup[] sections = {group, regionModel.getBeilageGroup(), regionModel.getProspekteGroup(),
                        regionModel.getThemenSpecialGroup()};
                for (int i = 0; i < sections.length; i++) {
                    // Example: with the filter on and the Beilage setting false, i = 1 is skipped
                    // and sections 0, 2 and 3 remain; a null group or a null document list is
                    // skipped as well.
                    if (sections[i] == null || sections[i].getDocuments() == null
                            || (filter && !App.getPreferences().getBoolean(STORE_FILTER_PREFS[i], true)))
                        continue;
                    List<PdfDocument> docs = new ArrayList<>();
                    for (PdfDocument doc : sections[i].getDocuments()) { // newest first
                        // Region issues (i = 0) and Themenspecials (i = 3) are taken whole.
                        // Beilage and Prospekte documents are taken only when the region model
                        // enables them for the selected group's id.
                        if (i == 0 || i == 3 || regionModel.isSupplementEnabledForGroup(doc, group.getGroupId()))
                            docs.add(doc);
                    }
                    // A section left without documents gets no title row either, so the rows may
                    // come out as [Zeitung title, doc A, doc B, Prospekte title, doc C].
                    if (docs.isEmpty())
                        continue;
                    rows.add(getString(SECTION_TITLES[i]));
                    for (PdfDocument doc : docs) {
                        // Each listed issue's ZipDir queue event is registered so that its status
                        // and progress reach uiEvent.
                        EV.register(doc.getEvQueueZipDirEvent(), this);
                        rows.add(doc);
                    }
                }
            }
        }

        // On every rebuild, the filter bar's visibility and the boxes follow the settings.
        mStoreFilter.setVisibility(filter ? View.VISIBLE : View.GONE);
        // setChecked fires no listener when a box's state is unchanged. A changed box writes back
        // the value it was just given, and writing an unchanged value does not notify
        // onSharedPreferenceChanged, so this does not loop.
        for (int i = 0; i < STORE_FILTER_CHECKBOXES.length; i++)
            ((CheckBox) findViewById(STORE_FILTER_CHECKBOXES[i])).setChecked(App.getPreferences().getBoolean(STORE_FILTER_PREFS[i], true));

        // The adapter keeps this list itself; refreshKiosk builds a new one on the next call.
        mKioskAdapter.setRows(rows);
        mKioskEmptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * A tap on an issue: opens it on the page last read when it is on disk, else downloads it.
     */
    protected void onIssueClicked(PdfDocument doc) {
        // Status 3 opens the reader on the page PdfReaderActivity last stored for this issue and
        // tracks the open. Status 0 starts a download. Any other status, such as 1 or 2, which the
        // row shows as progress or queued, makes the tap do nothing.
        ZipDir zipDir = App.get().getZipDirForDoc(doc);
        int status = zipDir.getStatus();
        if (status == 3) {
            startActivity(PdfReaderActivity.createIntent(this, doc, zipDir, PdfReaderActivity.getLastReadRawPageIdx(doc.getId()),
                    false, false, false));
            App.get().p4pTracking().trackIssueOpened(doc.getId(), doc.getGroupId(), doc.getId(), "pdf");
        }
        else if (status == 0)
            App.get().downloadDoc(doc);
    }

    //--------------------------------- deeplinks (obnomex://engine/..., from a link or a push's notification)

    /** the deeplink of the VIEW intent that opened the activity, handed on once the app is initialized */
    private String mPendingDeeplink;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would still return the intent that first created the
        // activity.
        setIntent(intent);
        takeDeeplink(intent);
    }

    /**
     * A VIEW intent's deeplink goes to the handler P4PDeeplinks finds for it: at once if the app is initialized, else after the init.
     */
    protected void takeDeeplink(Intent intent) {
        // Only VIEW intents with a data string count as deeplinks; any other intent leaves a
        // pending deeplink as it is.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getDataString() == null)
            return;
        // A newer deeplink replaces one still waiting, so only the last one is handled.
        mPendingDeeplink = intent.getDataString();
        AppState state = App.get().getState();
        if (state != null && (state.getStatusCode() == AppState.INIT_OK || state.getStatusCode() == AppState.INIT_OK_CACHED))
            handlePendingDeeplink();
    }

    /**
     * The field is cleared before the URL is handed on, so a later init or intent never replays
     * it; with no pending URL or no matching handler, nothing happens.
     */
    private void handlePendingDeeplink() {
        String url = mPendingDeeplink;
        mPendingDeeplink = null;
        P4PDeeplinkHandler handler = url == null ? null : P4PDeeplinks.findHandlerForUrl(url);
        if (handler != null)
            handler.handleUrl(url);
    }

    //--------------------------------- onboarding

    protected void showOnboardingFragment() {
        // The container is shown first; the fragment is added only when none with the tag exists,
        // so a restored onboarding is not duplicated.
        mOnboardingContainer.setVisibility(View.VISIBLE);
        if (getSupportFragmentManager().findFragmentByTag(ONBOARDING_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_onboardingContainer, new OnboardingFragment(), ONBOARDING_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    public void hideOnboardingFragment(boolean animated) {
        // A missing fragment is skipped, but the container is hidden and the kiosk rebuilt in
        // every case, which onCreate relies on for its initial fill.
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
        // The menu fragment is added only when none with the tag exists, so a second tap or a
        // restored menu leaves the existing one in place.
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
        // The container is hidden even when no menu fragment was found.
        mMenuContainer.setVisibility(View.GONE);
    }

    //--------------------------------- modal layers

    /**
     * Shows the fragment above everything else; a DialogFragment as dialog, back closes it.
     */
    public void showModalFragment(Fragment fragment) {
        // A DialogFragment gets its own window. Any other fragment is laid over the whole content
        // view and put on the back stack, so the default back handling that onBackPressed ends
        // with pops it. The tag is the simple class name, so two fragments of the same class share
        // one tag.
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

    /**
     * An issue row: cover, title, date and whether the issue is on disk or downloading.
     */
    class KioskViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ThumbListener {
        final ImageView mCover;
        final TextView mTitle;
        final TextView mDate;
        final TextView mStatus;
        /**
         * This is the issue of the current binding. thumbAvailable checks it because a recycled
         * holder may receive a cover for an issue it no longer shows.
         */
        PdfDocument mDoc;

        KioskViewHolder(View itemView) {
            super(itemView);
            mCover = itemView.findViewById(R.id.kioskRow_cover);
            mTitle = itemView.findViewById(R.id.kioskRow_title);
            mDate = itemView.findViewById(R.id.kioskRow_date);
            mStatus = itemView.findViewById(R.id.kioskRow_status);
            itemView.setOnClickListener(this);
        }

        void bind(PdfDocument doc) {
            mDoc = doc;
            // An issue without a name falls back to its group's name, if it has a group.
            String title = doc.getName();
            if ((title == null || title.length() == 0) && doc.getGroup() != null)
                title = doc.getGroup().getName();
            mTitle.setText(title);
            // An issue without a release date gets an empty date.
            mDate.setText(doc.getReleaseDateFull() != null ? C.SDF_dd_dot_MM_dot_yyyy.format(doc.getReleaseDateFull()) : "");

            ZipDir zipDir = App.get().getZipDirForDoc(doc);
            // The status text is chosen by status: 3 shows downloaded, 1 shows the progress scaled
            // to 100 as a percentage, 2 shows queued, and otherwise the last download error shows
            // if there is one, else the text is blank.
            int status = zipDir.getStatus();
            if (status == 3)
                mStatus.setText(R.string.main_issueDownloaded);
            else if (status == 1)
                mStatus.setText(getString(R.string.download_percentage, zipDir.getDownloadProgress(100)));
            else if (status == 2)
                mStatus.setText(R.string.main_issueQueued);
            else if (zipDir.getLastDownloadError() != null)
                mStatus.setText(getString(R.string.main_issueDownloadError, zipDir.getLastDownloadError()));
            else
                mStatus.setText("");

            // The returned thumb may not have its bitmap yet; when it arrives, thumbAvailable sets
            // it.
            Thumb cover = ThumbsManager.get().getThumb(doc.getCoverUrl(true), doc.getCoverVersion(), this);
            mCover.setImageBitmap(cover.getBitmap());
        }

        @Override
        public void onClick(View v) {
            onIssueClicked(mDoc);
        }

        @Override
        public void thumbAvailable(Thumb t) {
            // Only a cover whose b() equals this row's current cover URL is applied.
            if (mDoc != null && t.b().equals(mDoc.getCoverUrl(true)))
                mCover.setImageBitmap(t.getBitmap());
        }

        @Override
        public void thumbError(Thumb t, int errorCode) {
        }
    }

    /**
     * Rows of the kiosk: a String is a section title, a PdfDocument an issue.
     */
    class KioskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> mRows = new ArrayList<>();

        KioskAdapter() {
            setHasStableIds(true); // a progress update rebinds the row it shows
        }

        /**
         * The adapter keeps the given list itself rather than a copy.
         */
        void setRows(List<Object> rows) {
            mRows = rows;
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            Object row = mRows.get(position);
            // Issues keep their document id, and section titles use the negated hashCode of the
            // title, so the same title keeps the same id across rebuilds.
            return row instanceof PdfDocument ? ((PdfDocument) row).getId() : -row.hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type, so onCreateViewHolder can inflate it
            // directly.
            return mRows.get(position) instanceof PdfDocument ? R.layout.kiosk_issue_row : R.layout.kiosk_section_row;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            if (viewType == R.layout.kiosk_issue_row)
                return new KioskViewHolder(view);
            // RecyclerView.ViewHolder is abstract, so section rows use an empty anonymous
            // subclass. The section layout's root must be a TextView, because onBindViewHolder
            // casts itemView to one.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object row = mRows.get(position);
            if (holder instanceof KioskViewHolder)
                ((KioskViewHolder) holder).bind((PdfDocument) row);
            else
                ((TextView) holder.itemView).setText((String) row);
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }
    }
}
