package com.obnomex.epaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.stubserver.P4PStubServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Bookmarks in the cloud of the SSO id: set in the reader on one install, listed by the bookmark organizer of a second
 * install, opened there on their page and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CloudBookmarksTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** the next test's app starts without this one's SSO id, as a new process would (Settings is a static) */
    @After
    public void signOut() {
        Settings.get().setP4PSsoId(null);
    }

    @Test
    public void aBookmarkSetOnOneInstallIsOpenedOnASecondOneOfTheSameSsoIdAndDeletedThere() throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        // The second install later signs in with the same SSO id "SSO-1" under another App ID.
        signIn(mServer.get(), "APP-1", "SSO-1");
        String firstUdid = Settings.get().getUDID();
        // The issue must be on disk before the row's click opens the reader instead of starting a
        // download.
        StartApp.tapAndWaitForDownload(kiosk, 1003);
        StartApp.row(kiosk, 1003).itemView.performClick();
        // Robolectric only records the intent the click started, so the reader is built from that
        // intent by hand.
        ActivityController<PdfReaderActivity> reader = Robolectric.buildActivity(PdfReaderActivity.class,
                shadowOf(kiosk).getNextStartedActivity()).setup();
        ((ViewPager) reader.get().findViewById(R.id.pdfReaderViewPager)).setCurrentItem(1);
        // The bookmark button sits on the overlay, and the idle lets the overlay lay out before
        // the click.
        reader.get().showOverlay();
        StartApp.idle(300);
        reader.get().findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        reader.get().findViewById(R.id.pdfSetBookmarkBtn).performClick();
        reader.pause().stop().destroy();
        // the bookmark organizer syncs the bookmarks: the bookmark reaches the server
        kiosk.findViewById(R.id.main_bookmarksBtn).performClick();
        // Polls up to 100 rounds of 50 ms for the bookmark's key among the server's values for
        // "sso:SSO-1".
        for (int i = 0; i < 100 && !mServer.get().getCloudValues("sso:SSO-1").containsKey("bmp_1003_2"); i++)
            StartApp.idle(50);
        assertTrue(mServer.get().getCloudValues("sso:SSO-1").toString(), mServer.get().getCloudValues("sso:SSO-1").containsKey("bmp_1003_2"));

        newInstall();
        kiosk = KioskTest.startKiosk();
        // A new UDID shows the deleted files held the UDID. To the server this is another device
        // that shares only the SSO id.
        assertNotEquals(firstUdid, Settings.get().getUDID());
        signIn(mServer.get(), "APP-2", "SSO-1");
        kiosk.findViewById(R.id.main_bookmarksBtn).performClick();
        // "Seite 2" is the bookmark's page, shown 1-based; raw page index 1.
        View row = waitForRow(kiosk, "Seite 2");
        row.performClick(); // the issue is not on this install yet: downloaded, then opened on the page
        Intent intent = null;
        // The row's click first downloads the issue and then opens it, so this waits longer: up to
        // 200 rounds of 50 ms.
        for (int i = 0; i < 200 && intent == null; i++) {
            StartApp.idle(50);
            intent = shadowOf(kiosk).getNextStartedActivity();
        }
        reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        StartApp.idle(300);
        assertEquals(1003, reader.get().getIntent().getIntExtra(PdfReaderActivity.EXTRA_ISSUE_ID, 0));
        assertArrayEquals(new int[]{1}, reader.get().getCurrRawPageIdx());
        assertTrue(reader.get().hasBookmark(new int[]{1}));
        reader.pause().stop().destroy();

        // deleted in the organizer after its confirmation: gone on the server and, after the sync, on this install
        kiosk.findViewById(R.id.tmgsFilterBtnDelete).performClick();
        waitForRow(kiosk, "Seite 2").performClick();
        kiosk.findViewById(R.id.p4p_tmgs_options_delete_confirm).performClick();
        StartApp.idle(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the local value to disappear, then checks the server, the local cloud and the
        // bookmarks manager.
        for (int i = 0; i < 100 && CloudManager.get().getValue("bmp_1003_2") != null; i++)
            StartApp.idle(50);
        assertFalse(mServer.get().getCloudValues("sso:SSO-1").containsKey("bmp_1003_2"));
        assertNull(CloudManager.get().getValue("bmp_1003_2"));
        assertFalse(CloudBookmarksManager.get().hasBookmark(1003, 1));
    }

    /**
     * The install's App ID and P4P SSO id, set as App's App ID and SSO code set them (the SSO id's change starts the
     * cloud); waits for the cloud's first sync
     */
    static void signIn(P4PStubServer server, String appId, String ssoId) throws Exception {
        // Counts the index requests before the settings change. That way only a sync started by
        // this sign-in ends the wait.
        long syncs = indexRequests(server);
        Settings.get().setAppId(appId);
        Settings.get().setP4PSsoId(ssoId);
        // Waits up to 100 rounds of 50 ms. If no sync comes, the loop just ends without failing.
        for (int i = 0; i < 100 && indexRequests(server) == syncs; i++)
            StartApp.idle(50);
        // The index request is only the sync's last request, so a further idle lets its answer be
        // handled.
        StartApp.idle(300);
    }

    /** the number of the cloud syncs so far (each asks for the file index last) */
    static long indexRequests(P4PStubServer server) {
        // Only an exact request line counts; the same path with a query string does not.
        return server.getRequests().stream().filter(r -> r.equals("GET /api/cloud/files/index")).count();
    }

    /**
     * As a new install of the app on another device: no files (so no issues and a new UDID), no App ID or SSO id, the
     * app's cloud, bookmarks and TMGS objects new as in a new process
     */
    static void newInstall() {
        deleteTree(App.get().getFilesDir());
        deleteTree(App.get().getExternalFilesDir(null));
        Settings.initForUser(App.get(), "other install"); // the next init reads the app's settings again
        CloudBookmarksManager.init(App.get());
        TMGSManager.init(new MOLTMGSAppCallback());
    }

    private static void deleteTree(File f) {
        // listFiles returns null for a plain file, which ends the recursion. Children go first
        // because File.delete does not remove a non-empty directory.
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            deleteTree(children[i]);
        f.delete();
    }

    /** the row of the TMGS list shown in the main activity that shows the text, waited for */
    static View waitForRow(MainActivity activity, String text) throws Exception {
        return waitForRow(activity.findViewById(android.R.id.content), text);
    }

    /** the row of the TMGS list under the view that shows the text, waited for */
    static View waitForRow(View root, String text) throws Exception {
        // The list is looked up again each round because it may appear only after the organizer
        // opens. Only attached rows are searched, which is why the class uses the tall
        // w360dp-h2000dp screen.
        for (int i = 0; i < 200; i++) {
            RecyclerView list = root.findViewById(R.id.tmgsRecyclerView);
            for (int j = 0; list != null && j < list.getChildCount(); j++) {
                // This uses String.contains, so the first row in child order whose texts include
                // the text wins; "Seite 2" would also match "Seite 20".
                if (texts(list.getChildAt(j)).contains(text))
                    return list.getChildAt(j);
            }
            StartApp.idle(50);
        }
        // The failure message lists every text under the root.
        throw new AssertionError("no row " + text + " in " + texts(root));
    }

    static String texts(View v) {
        // This also covers TextView subclasses such as Button and EditText. Texts are joined
        // depth-first with a space after each child; other views add nothing.
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            texts.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
        return texts.toString();
    }
}
