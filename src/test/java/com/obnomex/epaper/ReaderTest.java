/*
 * Drives the PDF reader under Robolectric the way a user reaches it. Each test opens an issue
 * through the kiosk with openFromKiosk: a tap downloads the issue, a second tap starts the reader,
 * and the reader is built from the intent that tap recorded. The tests then check paging,
 * page-by-page fetching through PdfPPDService, landscape double pages and zoom, the thumbnail
 * strip, bookmarks and the share of a cut-out. The Server rule gives each test its own server and
 * clears statics afterwards, while a reopen inside one test sees what the previous reader stored.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.uilib.HorizontalListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;

/**
 * Reading an issue as a user does: from the kiosk's tap on a downloaded issue into the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Starts the server and an empty P4PCache before each test; after() stops it and resets the
     * statics the app leaves behind.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /**
     * Kept in a field only by the tests that reopen the reader, since they must drive the first
     * instance through to destroy before opening the second.
     */
    private ActivityController<PdfReaderActivity> mReader;

    /** downloads the issue from the kiosk, taps it again and starts the reader the tap asks for */
    static ActivityController<PdfReaderActivity> openFromKiosk(int docId) throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        StartApp.tapAndWaitForDownload(kiosk, docId);
        // The second tap on a row that is already downloaded starts the reader instead of
        // downloading again. Robolectric records that start rather than running it, so the intent
        // is read back below.
        StartApp.row(kiosk, docId).itemView.performClick();
        Intent intent = shadowOf(kiosk).getNextStartedActivity();
        // setup() runs the activity through create, start and resume. The idle that follows lets
        // the pager lay out its first pages.
        ActivityController<PdfReaderActivity> reader = Robolectric.buildActivity(PdfReaderActivity.class, intent).setup();
        StartApp.idle(300);
        return reader;
    }

    /** the PdfView of the page the reader shows */
    static PdfView shownPdfView(PdfReaderActivity reader) {
        // The ViewPager keeps neighbouring pages alive, so several PageFragments can exist at
        // once. Only the one whose view page is the current one counts, and null comes back when
        // none matches.
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof PageFragment && ((PageFragment) f).getViewPage() == reader.getCurrentViewPage())
                return ((PageFragment) f).getPdfView();
        }
        return null;
    }

    /** draws the view as the screen's frames would for that long */
    static void drawFrames(View view, long millis) throws Exception {
        // The bitmap takes the view's size, so the view must already be laid out, because
        // createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        long end = System.currentTimeMillis() + millis;
        // The do-while draws at least once. Each draw is followed by at least 20 ms of looper
        // time, so 100 ms gives roughly four frames of animation.
        do {
            view.draw(canvas);
            StartApp.idle(20);
        } while (System.currentTimeMillis() < end);
    }

    @Test
    public void opensOnTheFirstPagePagesThroughTheIssueAndReopensOnThePageLastRead() throws Exception {
        mReader = openFromKiosk(1003);
        PdfReaderActivity reader = mReader.get();

        assertEquals(4, reader.getAllPdfRawPages().length);
        assertArrayEquals(new int[]{0}, reader.getCurrRawPageIdx());
        ViewPager pager = reader.findViewById(R.id.pdfReaderViewPager);
        pager.setCurrentItem(2);
        StartApp.idle(300);
        assertArrayEquals(new int[]{2}, reader.getCurrRawPageIdx());
        // Raw page indexes start at 0 and logical page numbers at 1, so raw index 2 is page 3.
        assertArrayEquals(new int[]{3}, reader.getCurrLogicalPageNo());
        assertNotNull(shownPdfView(reader));

        // The first reader is destroyed before the reopen, which must land on raw index 2 rather
        // than on the title page.
        mReader.pause().stop().destroy();
        reader = openFromKiosk(1003).get();
        assertArrayEquals(new int[]{2}, reader.getCurrRawPageIdx());
        ((ViewPager) reader.findViewById(R.id.pdfReaderViewPager)).setCurrentItem(0);
        // Moving back to the first page shows that paging still works in the reopened reader.
        StartApp.idle(300);
        assertArrayEquals(new int[]{0}, reader.getCurrRawPageIdx());
    }

    @Test
    public void aPageByPageIssueAsksForThePagesItShows() throws Exception {
        KioskTest.startKiosk();
        // With region group 102 selected, issue 2003 opens in page-by-page mode, as the assert
        // below checks.
        BaseApp.get().regionModel().setSelectedRegionPdfGroup(App.get().getState().getPdfPlaces().findGroupById(102));
        PdfReaderActivity reader = openFromKiosk(2003).get();
        File dir = reader.getPdfDir();
        assertTrue(reader.isPPDMode());
        assertFalse(new File(dir, "2003.3.pdf").exists());
        // Earlier starts are cleared so that the next started service is the request caused by the
        // page change.
        shadowOf(App.get()).clearStartedServices();

        ((ViewPager) reader.findViewById(R.id.pdfReaderViewPager)).setCurrentItem(2);
        StartApp.idle(300);

        Intent request = shadowOf(App.get()).getNextStartedService();
        assertArrayEquals(new int[]{3}, request.getIntArrayExtra(PdfPPDService.PPD_CURRENT_PAGES_EXTRA));
        // Robolectric does not run started services by itself, so the recorded request is fed to a
        // service built here.
        Robolectric.buildService(PdfPPDService.class, request).create().startCommand(0, 1);
        // The fetch runs in the background; the loop polls for the page file for up to 100 × 50
        // ms.
        for (int i = 0; i < 100 && !new File(dir, "2003.3.pdf").isFile(); i++)
            StartApp.idle(50);
        assertTrue(new File(dir, "2003.3.pdf").isFile());
    }

    @Test
    public void landscapeShowsDoublePagesAndADoubleTapZooms() throws Exception {
        // The "+land" qualifier is added before the activity is built, so the reader lays out its
        // pages as spreads.
        RuntimeEnvironment.setQualifiers("+land");
        PdfReaderActivity reader = openFromKiosk(1003).get();

        // the title page alone, then two pages side by side
        assertArrayEquals(new int[]{0}, reader.getViewPage(0).getRawPageIdx());
        assertArrayEquals(new int[]{1, 2}, reader.getViewPage(1).getRawPageIdx());
        assertArrayEquals(new int[]{3}, reader.getViewPage(2).getRawPageIdx());
        PdfView view = shownPdfView(reader);
        // Frames are drawn first so that page 0 has a settled zoom rectangle to compare against.
        drawFrames(view, 100);
        float before = reader.getAllPdfRawPages()[0].getZoomRectF().width();
        long now = SystemClock.uptimeMillis();
        // The double tap is sent straight to the view at its centre. The second of drawing that
        // follows lets the zoom animation finish.
        view.onDoubleTap(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        drawFrames(view, 1000);
        // the pages are drawn larger
        float after = reader.getAllPdfRawPages()[0].getZoomRectF().width();
        // The check needs the width to grow by more than half, for example from 400 to over 600.
        // The message shows both values.
        assertTrue(before + " -> " + after, after > 1.5f * before);
    }

    @Test
    public void theThumbnailStripListsEveryPageAndATapJumpsToIt() throws Exception {
        PdfReaderActivity reader = openFromKiosk(1003).get();
        reader.showOverlay();
        StartApp.idle(300);

        HorizontalListView thumbs = reader.findViewById(R.id.pdfOverlayThumbsListView);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        // The strip's first child holds one item per page, so the index of a child is also a raw
        // page index.
        ViewGroup items = (ViewGroup) thumbs.getChildAt(0);
        assertEquals(4, items.getChildCount());
        items.getChildAt(3).performClick();
        StartApp.idle(300);
        assertArrayEquals(new int[]{3}, reader.getCurrRawPageIdx());
    }

    @Test
    public void aBookmarkOnPage2IsListedSurvivesReopeningAndCanBeDeleted() throws Exception {
        mReader = openFromKiosk(1003);
        PdfReaderActivity reader = mReader.get();
        ((ViewPager) reader.findViewById(R.id.pdfReaderViewPager)).setCurrentItem(1);
        reader.showOverlay();
        StartApp.idle(300);
        // The overlay's bookmark button opens the choice between setting and removing; the set
        // button then bookmarks the current page.
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        reader.findViewById(R.id.pdfSetBookmarkBtn).performClick();
        StartApp.idle(300);
        assertTrue(reader.hasBookmark(new int[]{1}));
        assertFalse(reader.hasBookmark(new int[]{0}));
        // the thumbnail strip marks page 2 only
        ViewGroup thumbs = (ViewGroup) ((ViewGroup) reader.findViewById(R.id.pdfOverlayThumbsListView)).getChildAt(0);
        assertEquals(View.VISIBLE, thumbs.getChildAt(1).findViewById(R.id.pdfOThumbBookmark).getVisibility());
        // The marker of a page without a bookmark is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, thumbs.getChildAt(0).findViewById(R.id.pdfOThumbBookmark).getVisibility());

        // After a full destroy the bookmark must still be there when the issue is reopened.
        mReader.pause().stop().destroy();
        reader = openFromKiosk(1003).get();
        assertTrue(reader.hasBookmark(new int[]{1}));
        ((ViewPager) reader.findViewById(R.id.pdfReaderViewPager)).setCurrentItem(1);
        reader.showOverlay();
        StartApp.idle(300);
        reader.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        reader.findViewById(R.id.pdfUnsetBookmarkBtn).performClick();
        StartApp.idle(300);
        assertFalse(reader.hasBookmark(new int[]{1}));
    }

    @Test
    public void aCutOutIsHandedToTheShareIntentAsAnImageFile() throws Exception {
        PdfReaderActivity reader = openFromKiosk(1003).get();
        reader.showOverlay();
        StartApp.idle(300);
        reader.findViewById(R.id.pdfOverlayCutOptionBtn).performClick();
        reader.findViewById(R.id.pdfRectCutBtn).performClick();
        // Drawing frames lets the rectangular cut lay out its area before the share is asked for.
        drawFrames(shownPdfView(reader), 100);

        reader.findViewById(R.id.pdfCutFinalCopyShareBtn).performClick();
        Intent chooser = null;
        // The image is written in the background, so the chooser is polled for up to 100 × 50 ms.
        for (int i = 0; i < 100 && chooser == null; i++) {
            StartApp.idle(50);
            chooser = shadowOf(reader).getNextStartedActivity();
        }

        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI is opened through the content resolver and must decode to a picture with
        // a non-zero size.
        try (InputStream in = reader.getContentResolver().openInputStream(image)) {
            Bitmap cut = BitmapFactory.decodeStream(in);
            assertTrue(cut.getWidth() > 0 && cut.getHeight() > 0);
        }
    }
}
