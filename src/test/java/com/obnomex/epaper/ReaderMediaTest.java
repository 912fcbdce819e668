/*
 * Uses the reader's page media and crosswords through simulated touches, pixel reads of the drawn
 * view, and text committed through the view's input connection. showPage brings a raw page
 * (zero-based) into view and draws it. onView maps page fractions to view pixels, tap sends a
 * down/up pair, and shownColor renders the view to a bitmap. The crossword helpers read the
 * interactive objects of the issue currently open and the JSON files they are saved to. Because
 * the manager holds only the open issue's pages, crossword() always refers to the reader opened
 * last.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfGallery;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfPhoto;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager.InteractivePage;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * The media of page 2 of issue 1003 (a photo, a gallery, an article) and the crosswords on page 4 of 1003 and 1001,
 * used as a user does: taps on the page and letters typed in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2000dp")
public class ReaderMediaTest {

    /**
     * Serves the issues that openFromKiosk downloads.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** the reader showing the raw page, drawn */
    private static PdfView showPage(PdfReaderActivity reader, int rawPageIdx) throws Exception {
        ((ViewPager) reader.findViewById(R.id.pdfReaderViewPager)).setCurrentItem(rawPageIdx);
        // Lets the pager settle on the page before the shown view is taken.
        StartApp.idle(300);
        PdfView view = ReaderTest.shownPdfView(reader);
        ReaderTest.drawFrames(view, 300);
        return view;
    }

    /** where the view shows the point of the raw page at (fx, fy), fractions of its size; the page is centred when it fits */
    private static float[] onView(PdfView view, PdfReaderActivity reader, int rawPageIdx, float fx, float fy) {
        // The page's rectangle at its current zoom, in view pixels.
        RectF page = reader.getAllPdfRawPages()[rawPageIdx].getZoomRectF();
        // If the page is narrower than the view, it is centred. For example, a view 1000 px wide
        // and a page 800 px wide give left = 100; a wider page gives 0.
        float left = Math.max(0, (view.getWidth() - page.width()) / 2);
        float top = Math.max(0, (view.getHeight() - page.height()) / 2);
        // fx = 0.25 on that 800 px page at left 100 gives x = 100 + 200 = 300.
        return new float[]{left + fx * page.width(), top + fy * page.height()};
    }

    /** a finger's tap; the single tap is confirmed once the double tap time has passed */
    private static void tap(PdfView view, float[] at) {
        // Both events share one down time, and the up comes 50 ms later, short enough to count as
        // a tap and not a press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        // Advances the main looper by 400 ms, longer than the double-tap wait, so the tap is
        // delivered as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** the colour the view shows at the point */
    private static int shownColor(PdfView view, float[] at) throws Exception {
        // Finishes pending frames so that the bitmap shows the settled state, not an animation
        // step.
        ReaderTest.drawFrames(view, 300);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Coordinates are rounded to the nearest pixel; a point outside the view makes getPixel
        // throw.
        return bitmap.getPixel(Math.round(at[0]), Math.round(at[1]));
    }

    private static Crossword crossword(int rawPageIdx) {
        // Assumes the page's first interactive object is the crossword; any other type fails with
        // a ClassCastException.
        return (Crossword) InteractiveObjectsManager.get().getInteractivePage(rawPageIdx).objects.get(0);
    }

    /** the letters in the first row of the crossword, '.' for an empty cell */
    private static String firstRow(Crossword crossword) {
        StringBuilder sb = new StringBuilder();
        for (Crossword.Cell cell : crossword.getCells()[0])
            sb.append(cell.getContent() == null ? "." : cell.getContent());
        return sb.toString();
    }

    /** taps the first cell of the crossword on the page and types the letters as the keyboard does */
    private static void typeIntoCrossword(PdfReaderActivity reader, int rawPageIdx, String letters) throws Exception {
        PdfView view = showPage(reader, rawPageIdx);
        // The top-left cell; tapping it focuses the crossword's entry field.
        Crossword.Cell first = crossword(rawPageIdx).getCells()[0][0];
        // Fractions (0, 0) give the page's top-left corner on the view, to which the cell's scaled
        // centre is added.
        float[] page = onView(view, reader, rawPageIdx, 0, 0);
        tap(view, new float[]{page[0] + first.scaledCenterX(), page[1] + first.scaledCenterY()});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the keyboard comes a moment later
        // After the tap the focused view is the crossword's EditText. Its input connection
        // receives each letter as a separate commitText, as a keyboard sends them.
        InputConnection keyboard = ((EditText) view.findFocus()).onCreateInputConnection(new EditorInfo());
        for (char c : letters.toCharArray())
            keyboard.commitText(String.valueOf(c), 1);
        StartApp.idle(300);
    }

    /** the saved state of the crossword of the issue's page */
    private static String savedState(int docId, int pageNo) throws Exception {
        // Crossword states are saved as files in this directory under the app's storage.
        File dir = new File(App.get().getBaseStorageDir(), InteractiveObjectsManager.INTERACTIVE_OBJECTS_STATE_DATA_DIR_NAME);
        for (File f : dir.listFiles()) {
            // Page numbers here are one-based. Raw page 3 of issue 1003 is saved in a file ending
            // "-1003-4.json"; the first match is read, and null means nothing was saved.
            if (f.getName().endsWith("-" + docId + "-" + pageNo + ".json"))
                return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        }
        return null;
    }

    @Test
    public void page2ShowsTheMarkersOfItsPhotoAndGalleryAndListsItsArticle() throws Exception {
        PdfReaderActivity reader = ReaderTest.openFromKiosk(1003).get();
        PdfView view = showPage(reader, 1);

        // Media are looked up by raw page index: page 1 has three items in this order, and page 0
        // has none (null, not an empty list).
        List<PdfMediaItem> media = view.getMediaForPage(1);
        assertEquals(3, media.size());
        assertTrue(media.get(0) instanceof PdfPhoto);
        assertTrue(media.get(1) instanceof PdfGallery);
        assertTrue(media.get(2) instanceof PdfArticleJson);
        assertNull(view.getMediaForPage(0));
        // without an icons zip the photo and the gallery get the default marker (blue) at their rect's top left
        float marker = 16 * reader.getResources().getDisplayMetrics().density;
        for (float[] rectTopLeft : new float[][]{{0.1f, 0.3f}, {0.55f, 0.3f}}) {
            float[] at = onView(view, reader, 1, rectTopLeft[0], rectTopLeft[1]);
            int color = shownColor(view, new float[]{at[0] + marker, at[1] + marker});
            // Only the blue and red channels are checked, so small shading differences pass; the
            // hex colour is shown on failure.
            assertTrue(Integer.toHexString(color), Color.blue(color) > 200 && Color.red(color) < 100);
        }
    }

    @Test
    public void aTapOnThePhotoShowsItFullscreenAndAnotherTapClosesIt() throws Exception {
        PdfReaderActivity reader = ReaderTest.openFromKiosk(1003).get();
        PdfView view = showPage(reader, 1);
        float[] centre = {view.getWidth() / 2f, view.getHeight() / 2f};

        // (0.25, 0.4) lies inside the photo's rect, which begins at (0.1, 0.3).
        tap(view, onView(view, reader, 1, 0.25f, 0.4f));
        GalleryRect shown = GalleryRect.getCurrActiveFullscreenGallery();
        assertTrue(shown.isFullscreen());
        assertEquals("foto-rathaus.png", ((PdfPhoto) shown.getMediaItem()).getImageFile().getName());
        // Fullscreen, the photo's own colour fills the view's centre.
        assertEquals(Color.rgb(200, 30, 30), shownColor(view, centre));

        tap(view, centre);
        assertNull(GalleryRect.getCurrActiveFullscreenGallery());
    }

    @Test
    public void aTapOnTheGalleryShowsItsPhotosFullscreenOneAfterTheOther() throws Exception {
        PdfReaderActivity reader = ReaderTest.openFromKiosk(1003).get();
        PdfView view = showPage(reader, 1);
        float[] centre = {view.getWidth() / 2f, view.getHeight() / 2f};

        // (0.7, 0.4) lies inside the gallery's rect, which begins at (0.55, 0.3).
        tap(view, onView(view, reader, 1, 0.7f, 0.4f));
        GalleryRect shown = GalleryRect.getCurrActiveFullscreenGallery();
        assertEquals(3, ((PdfGallery) shown.getMediaItem()).getPhotos().size());
        assertEquals(Color.rgb(30, 160, 30), shownColor(view, centre));
        // a swipe to the left shows the next photo
        long now = SystemClock.uptimeMillis();
        // The down event is 100 px right of centre and the up 100 px left of it, so the movement
        // and the negative x velocity both point left.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre[0] + 100, centre[1], 0);
        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, centre[0] - 100, centre[1], 0);
        view.onFling(down, up, -2000, 0);
        // The gallery moves from photo 0 to photo 1.
        assertEquals(1, shown.getCurrIdx());
        assertEquals(Color.rgb(30, 30, 200), shownColor(view, centre));
        // The same fling again moves on to the third photo.
        view.onFling(down, up, -2000, 0);
        assertEquals(Color.rgb(220, 200, 30), shownColor(view, centre));
    }

    @Test
    public void lettersTypedIntoTheCrosswordAreKeptWhenThePageIsLeftAndAfterReopening() throws Exception {
        ActivityController<PdfReaderActivity> controller = ReaderTest.openFromKiosk(1003);
        PdfReaderActivity reader = controller.get();
        // Raw index 3, the issue's page 4, carries an interactive object.
        assertTrue(reader.hasInteractiveObjects(3));

        typeIntoCrossword(reader, 3, "HAUS");
        assertEquals("HAUS", firstRow(crossword(3)));
        // Leaving for page 0 and coming back makes the page show the crossword again, with the
        // letters still in it.
        showPage(reader, 0);
        showPage(reader, 3);
        assertEquals("HAUS", firstRow(crossword(3)));
        // the word is complete: its state is saved
        assertTrue(savedState(1003, 4).contains("\"content\":\"S\""));

        // Destroying the reader means the letters seen after reopening must come from the saved
        // state.
        controller.pause().stop().destroy();
        reader = ReaderTest.openFromKiosk(1003).get();
        showPage(reader, 3);
        assertEquals("HAUS", firstRow(crossword(3)));
    }

    @Test
    public void aSecondIssuesCrosswordIsItsOwnAndTheFirstKeepsItsLetters() throws Exception {
        ActivityController<PdfReaderActivity> controller = ReaderTest.openFromKiosk(1003);
        typeIntoCrossword(controller.get(), 3, "HAUS");
        controller.pause().stop().destroy();

        controller = ReaderTest.openFromKiosk(1001);
        showPage(controller.get(), 3);
        // After 1001 is opened, the manager's page 3 belongs to that issue and not to 1003.
        InteractivePage page = InteractiveObjectsManager.get().getInteractivePage(3);
        assertEquals(1001, page.issueId);
        // Issue 1001's crossword starts empty and does not show 1003's letters.
        assertEquals("...", firstRow(crossword(3)));
        typeIntoCrossword(controller.get(), 3, "OHR");
        // Each issue keeps its own state file, so saving 1001's word leaves 1003's file as it was.
        assertTrue(savedState(1001, 4).contains("\"content\":\"R\""));
        assertTrue(savedState(1003, 4).contains("\"content\":\"S\""));
        controller.pause().stop().destroy();

        // read again from the saved state
        PdfReaderActivity reader = ReaderTest.openFromKiosk(1003).get();
        showPage(reader, 3);
        assertEquals("HAUS", firstRow(crossword(3)));
    }
}
