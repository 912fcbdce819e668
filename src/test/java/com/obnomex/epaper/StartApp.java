package com.obnomex.epaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.epaper.menu.MenuStoreFilterFragment;
import com.obnomex.events.EvQueue;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.stubserver.P4PStubServer;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The start command (README), not part of the test run: starts the stand-in server and the launcher
 * activity of the manifest under Robolectric, lets init finish, goes through the onboarding, then starts
 * again with the server stopped; prints what each screen shows and writes screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        P4PStubServer server = new P4PStubServer();
        server.start(18471);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(App.get().getPackageName());
        ResolveInfo launcher = App.get().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        waitForInit();
        show(activity, "1-start", "fresh start, status " + App.get().getState().getStatusCode());

        View next = activity.findViewById(R.id.onboarding_nextBtn);
        boolean regionChosen = false;
        for (int i = 0; i < 8 && activity.findViewById(R.id.main_onboardingContainer).getVisibility() == View.VISIBLE; i++) {
            RecyclerView regions = activity.findViewById(R.id.region_recyclerView);
            if (regions != null && !regionChosen) {
                regions.getChildAt(0).performClick(); // the first region of the list
                regionChosen = true;
            } else {
                next.performClick();
            }
            idle(1500);
            show(activity, "2-onboarding-" + i, "after a tap in the onboarding");
        }
        show(activity, "3-kiosk", "kiosk after the onboarding");
        activity.findViewById(R.id.main_menuBtn).performClick();
        idle(500);
        show(activity, "3-menu", "menu");
        activity.onBackPressed();
        idle(500);

        // the kiosk of the chosen region (Tagblatt Land): an open issue, then one the server refuses
        tapAndWaitForDownload((MainActivity) activity, 2001);
        show(activity, "3-downloaded", "kiosk after a tap on the issue of " + day(-4));
        row((MainActivity) activity, 2001).itemView.performClick();
        Intent readerIntent = shadowOf(activity).getNextStartedActivity();
        System.out.println("== second tap starts " + readerIntent);
        ActivityController<PdfReaderActivity> reader = Robolectric.buildActivity(PdfReaderActivity.class, readerIntent).setup();
        idle(1500);
        show(reader.get(), "4-reader", "reader, page " + reader.get().getCurrLogicalPageNo()[0] + " of " + reader.get().getAllPdfRawPages().length);
        reader.get().showOverlay();
        reader.get().findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
        EditText search = reader.get().findViewById(R.id.pdfSearchEditText);
        search.setText("Rathaus");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(1500);
        show(reader.get(), "4-reader-search", "reader, search for Rathaus");
        reader.pause().stop().destroy();
        tapAndWaitForDownload((MainActivity) activity, 2002);
        show(activity, "3-refused", "kiosk after a tap on the issue of " + day(-2) + " (not open)");
        App.editPreferences().putBoolean(MenuStoreFilterFragment.PREF_STORE_FILTER, true).commit();
        idle(200);
        activity.findViewById(R.id.main_filterProspekte).performClick();
        idle(200);
        show(activity, "3-filter", "kiosk filter on, Prospekte switched off");

        server.stop();
        // as after a restart of the app: the cache is read from its file again
        P4PCache.init("p4pcache", Settings.get().getCountryCode(), C.get.SS_SETTINGS_SK("p4pcache"));
        App.get().initApp(true);
        waitForInit();
        show(activity, "4-cached", "server stopped, init again: status " + App.get().getState().getStatusCode());
    }

    /** the kiosk row of the issue */
    static MainActivity.KioskViewHolder row(MainActivity activity, int docId) {
        RecyclerView list = activity.findViewById(R.id.main_kioskList);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof MainActivity.KioskViewHolder && ((MainActivity.KioskViewHolder) holder).mDoc.getId() == docId)
                return (MainActivity.KioskViewHolder) holder;
        }
        return null;
    }

    /** taps the row and waits until its download has ended */
    static ZipDir tapAndWaitForDownload(MainActivity activity, int docId) throws Exception {
        row(activity, docId).itemView.performClick();
        ZipDir zipDir = App.get().getZipDirForDoc(App.get().getState().getPdfPlaces().findDocumentById(docId));
        for (int i = 0; i < 200 && (zipDir.getStatus() == 1 || zipDir.getStatus() == 2); i++)
            StartApp.idle(50);
        StartApp.idle(200);
        return zipDir;
    }

    /**
     * The stand-in server on the app's port for each test; P4PCache starts empty, as in a new app process
     * (statics outlive a Robolectric test).
     */
    static class Server extends ExternalResource {
        private P4PStubServer mServer;

        @Override
        protected void before() throws Throwable {
            P4PCache.init("p4pcache", null, C.get.SS_SETTINGS_SK("p4pcache"));
            serve(new File(P4PStubServer.DEFAULT_DATA_DIR));
        }

        @Override
        protected void after() {
            mServer.stop();
            // Settings keep the AppID in a static: the next app has none, as a new install, and no cloud runs for this one
            Settings.get().setAppId(null);
            CloudManager.init();
            // Glide keeps in a static that an image was shown into a view, and the next test's App.onCreate could
            // no longer set its tag id; the event queue keeps this app's receivers, which would answer the next app's
            // events too: the next app starts as a fresh process would
            try {
                Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
                used.setAccessible(true);
                used.setBoolean(null, false);
                Field events = EvQueue.class.getDeclaredField("smInstance");
                events.setAccessible(true);
                events.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /** serves the data dir from now on */
        void serve(File dataDir) throws IOException {
            if (mServer != null)
                mServer.stop();
            mServer = new P4PStubServer(dataDir);
            mServer.start(P4PStubServer.DEFAULT_PORT);
        }

        /** serves a copy of the stand-in data in the dir, for a test that changes what the server serves */
        File serveCopy(File dataDir) throws IOException {
            Path from = new File(P4PStubServer.DEFAULT_DATA_DIR).toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path p : (Iterable<Path>) files::iterator)
                    Files.copy(p, dataDir.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
            serve(dataDir);
            return dataDir;
        }

        P4PStubServer get() {
            return mServer;
        }
    }

    static void waitForInit() throws Exception {
        for (int i = 0; i < 300 && App.get().getState() == null; i++)
            idle(50);
        idle(1500);
    }

    static void idle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** the date n days from today as the kiosk shows it (the stand-in server dates its issues from today) */
    static String day(int n) {
        return java.time.LocalDate.now().plusDays(n).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : windowRoots(activity))
            collect(root, texts);
        return texts;
    }

    private static List<View> windowRoots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static void show(Activity activity, String name, String title) throws Exception {
        System.out.println("== " + title + ": " + screenTexts(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
    }
}
