/*
 * Drives the kiosk screen through Robolectric against the stub server, from covers and section
 * order to tapping issues and the files that land on disk. startKiosk marks the onboarding as
 * shown before building MainActivity and waits for the app's init; other test classes reuse it as
 * their entry point. Downloads go through StartApp.tapAndWaitForDownload, which returns the
 * issue's ZipDir. Tests then compare its status, its files and the row's status text, and use the
 * stub server's hooks to cut, refuse or stop downloads.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.obnomex.epaper.menu.MenuStoreFilterFragment;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * The kiosk as a user sees it after the onboarding: covers, sections, the kiosk filter, tapping an issue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class KioskTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    static MainActivity startKiosk() throws Exception {
        // commit, unlike apply, writes the flag synchronously, so MainActivity finds it set on its
        // first start and shows the kiosk and not the onboarding.
        App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartApp.waitForInit();
        return activity;
    }

    @Test
    public void kioskShowsCoversAndSectionsAndTheFilterHidesASectionAtOnce() throws Exception {
        MainActivity activity = startKiosk();
        // Covers load asynchronously, so the test idles up to 100 rounds of 50 ms, about 5
        // seconds, until the newest issue's cover has a drawable.
        for (int i = 0; i < 100 && StartApp.row(activity, 1003).mCover.getDrawable() == null; i++)
            StartApp.idle(50);

        assertNotNull("cover of the newest issue", StartApp.row(activity, 1003).mCover.getDrawable());
        List<String> texts = StartApp.screenTexts(activity);
        // the region's newspaper, then its Beilagen and Prospekte, then the Themenspecials
        int zeitung = texts.indexOf("Zeitung");
        int beilagen = texts.indexOf("Beilagen");
        int prospekte = texts.indexOf("Prospekte");
        int themen = texts.indexOf("Themenspecials");
        // Section headers are found by their texts and each must come after the previous one; the
        // text right after each header names the issue listed under it.
        assertTrue(texts.toString(), 0 <= zeitung && zeitung < beilagen && beilagen < prospekte && prospekte < themen);
        assertEquals("Wochenend-Magazin", texts.get(beilagen + 1));
        assertEquals("Wochenprospekt", texts.get(prospekte + 1));
        assertEquals("Weihnachtsmarkt", texts.get(themen + 1));

        // The store filter is switched on before its Prospekte button is clicked, and the idling
        // lets the kiosk redraw around the click.
        App.editPreferences().putBoolean(MenuStoreFilterFragment.PREF_STORE_FILTER, true).apply();
        StartApp.idle(200);
        activity.findViewById(R.id.main_filterProspekte).performClick();
        StartApp.idle(200);

        texts = StartApp.screenTexts(activity);
        assertFalse(texts.toString(), texts.contains("Wochenprospekt"));
        assertTrue(texts.contains("Wochenend-Magazin"));
        assertTrue(texts.contains("Weihnachtsmarkt"));
        // Because the default here is true, this passes only if the click wrote false, not if the
        // key is merely absent.
        assertFalse(App.getPreferences().getBoolean(MenuStoreFilterFragment.PREF_STORE_FILTER_PROSPEKTE, true));
    }

    @Test
    public void tapDownloadsTheIssueAndASecondTapOpensTheReaderOnItsFiles() throws Exception {
        MainActivity activity = startKiosk();
        List<String> shown = new ArrayList<>();
        // The TextWatcher records, in order, every text the status line shows during the download.
        StartApp.row(activity, 1003).mStatus.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });

        ZipDir zipDir = StartApp.tapAndWaitForDownload(activity, 1003);

        assertEquals(3, zipDir.getStatus());
        // the row showed the download's progress, then that the issue is on disk
        assertTrue(shown.toString(), shown.get(0).endsWith(" %"));
        assertEquals(activity.getString(R.string.main_issueDownloaded), shown.get(shown.size() - 1));
        // On a downloaded issue the click starts the reader and no new download; Robolectric
        // records the started intent without launching it.
        StartApp.row(activity, 1003).itemView.performClick();
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1003, reader.getIntExtra(PdfReaderActivity.EXTRA_ISSUE_ID, 0));
        // The reader receives the directory of the unpacked files, which must contain the PDF
        // named after the issue id.
        assertTrue(new File(reader.getStringExtra(PdfReaderActivity.EXTRA_PDF_DIR), "1003.pdf").isFile());
    }

    @Test
    public void aDownloadCutOffHalfwayResumesWithARangeRequest() throws Exception {
        MainActivity activity = startKiosk();
        PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(1001);
        // The server drops the next download after half the PDF size, for example 600 bytes of a
        // 1200-byte file, so the app has to resume the download.
        mServer.get().cutNextDownloadAfter(doc.getPdfSize() / 2);

        ZipDir zipDir = StartApp.tapAndWaitForDownload(activity, 1001);

        assertEquals(3, zipDir.getStatus());
        List<String> ranges = mServer.get().getRangeRequests();
        assertEquals(ranges.toString(), 1, ranges.size());
        Matcher range = Pattern.compile(".*/pdf-1001\\.zip bytes=(\\d+)-").matcher(ranges.get(0));
        // A start above zero in the range header shows the resumed request asked only for the
        // remainder and not the whole zip.
        assertTrue(ranges.get(0), range.matches() && Integer.parseInt(range.group(1)) > 0);
        // the resumed download unpacks the same PDF as the server's zip holds
        try (ZipFile zip = new ZipFile("stubs/data/pdf/published/company/1/pdfplace/101/files/1001/pdf-1001.zip")) {
            byte[] pdf = Files.readAllBytes(new File(zipDir, "1001.pdf").toPath());
            // Byte equality with the entry in the stub zip shows the two parts were joined with no
            // gap or overlap.
            assertArrayEquals(zip.getInputStream(zip.getEntry("1001.pdf")).readAllBytes(), pdf);
        }
    }

    @Test
    public void anIssueTheServerRefusesShowsTheErrorAndIsNotMarkedDownloaded() throws Exception {
        MainActivity activity = startKiosk();
        assertTrue(App.get().isSecureDownload());

        ZipDir zipDir = StartApp.tapAndWaitForDownload(activity, 1002);

        // Status 0 with no extracted PDF; the row shows the error text formatted with the server's
        // message.
        assertEquals(0, zipDir.getStatus());
        assertFalse(new File(zipDir, "1002.pdf").exists());
        assertEquals(activity.getString(R.string.main_issueDownloadError, "DOWNLOAD FAILED"), StartApp.row(activity, 1002).mStatus.getText().toString());
    }

    @Test
    public void aFailedDownloadShowsTheErrorAndTheRowCanBeTappedAgain() throws Exception {
        MainActivity activity = startKiosk();
        // With the server stopped the download cannot connect, and the row shows the same error
        // text as for a refused issue.
        mServer.get().stop();

        ZipDir zipDir = StartApp.tapAndWaitForDownload(activity, 1003);

        assertEquals(0, zipDir.getStatus());
        assertEquals(activity.getString(R.string.main_issueDownloadError, "DOWNLOAD FAILED"), StartApp.row(activity, 1003).mStatus.getText().toString());
        // The server is restarted before the failed row is tapped again, and that tap must start a
        // new download that ends at status 3.
        mServer.get().start(18471);
        assertEquals(3, StartApp.tapAndWaitForDownload(activity, 1003).getStatus());
        assertEquals(activity.getString(R.string.main_issueDownloaded), StartApp.row(activity, 1003).mStatus.getText().toString());
    }

    @Test
    public void aPageByPageIssueFetchesItsFirstPageThenTheOthers() throws Exception {
        MainActivity activity = startKiosk();
        // Selecting group 102 brings issue 2003's row on screen; the idling lets the kiosk show it
        // before the tap.
        BaseApp.get().regionModel().setSelectedRegionPdfGroup(App.get().getState().getPdfPlaces().findGroupById(102));
        StartApp.idle(200);

        ZipDir zipDir = StartApp.tapAndWaitForDownload(activity, 2003);

        assertEquals(3, zipDir.getStatus());
        assertTrue(new File(zipDir, "PagesMap.json").isFile());
        // The tap fetches only the pages map and the first page, so page 2 is still missing at
        // this point.
        assertTrue(new File(zipDir, "2003.1.pdf").isFile());
        assertFalse(new File(zipDir, "2003.2.pdf").exists());
        // the first page's download hands the others to the page-by-page service
        Intent ppd = shadowOf(App.get()).getNextStartedService();
        // Robolectric records started services without running them, so the test builds
        // PdfPPDService from the recorded intent and delivers one start command itself.
        assertEquals(PdfPPDService.class.getName(), ppd.getComponent().getClassName());
        Robolectric.buildService(PdfPPDService.class, ppd).create().startCommand(0, 1);
        // Waits for page 4, the last one checked, before asserting that pages 2 to 4 all exist.
        for (int i = 0; i < 100 && !new File(zipDir, "2003.4.pdf").isFile(); i++)
            StartApp.idle(50);
        for (int page = 2; page <= 4; page++)
            assertTrue("page " + page, new File(zipDir, "2003." + page + ".pdf").isFile());
    }

    @Test
    public void autoDeleteRemovesOnlyTheIssuesOlderThanTheSetDaysAndSparesBookmarkedOnes() throws Exception {
        MainActivity activity = startKiosk();
        StartApp.tapAndWaitForDownload(activity, 1001); // 4 days old
        StartApp.tapAndWaitForDownload(activity, 1003); // today's
        PdfDocument bookmarked = App.get().getState().getPdfPlaces().findDocumentById(2001); // 4 days old
        // 2001 is downloaded through App.downloadDoc and not by a row tap, then polled until it
        // reaches status 3.
        App.get().downloadDoc(bookmarked);
        for (int i = 0; i < 100 && App.get().getZipDirForDoc(bookmarked).getStatus() != 3; i++)
            StartApp.idle(50);
        // The bookmark must keep 2001 on disk although it is as old as 1001; a tiny bitmap is
        // enough for putBookmark.
        BookmarksManager.get().putBookmark(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 102, 2001,
                bookmarked.getReleaseDateFull().getTime(), 1);
        App.get().setOldIssuesAutoDeleteEnabled(true);
        // With 3 days set, the issues that are 4 days old qualify for deletion and today's issue
        // does not.
        App.get().setOldIssuesAutoDeleteDays(3);

        // the next init deletes
        App.get().initApp(true);
        StartApp.waitForInit();

        PdfPlaces places = App.get().getState().getPdfPlaces();
        // 1001, old and without a bookmark, drops to status 0, while today's 1003 and the
        // bookmarked 2001 stay at status 3.
        assertEquals(0, App.get().getZipDirForDoc(places.findDocumentById(1001)).getStatus());
        assertEquals(3, App.get().getZipDirForDoc(places.findDocumentById(1003)).getStatus());
        assertEquals(3, App.get().getZipDirForDoc(places.findDocumentById(2001)).getStatus());
    }
}
