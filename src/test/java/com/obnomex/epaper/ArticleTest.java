/*
 * Drives issue 1003's reading mode through the UI against the test server: a tap on page 2 opens
 * an article view. Its WebView HTML, index, speech output, gallery, print job and tracked reading
 * time are then checked. Helpers find the WebView whose loaded HTML holds the current title, click
 * index rows by their text, and poll a condition while the main looper idles. Two further tests
 * edit a copy of the served data to show that the article template zip is fetched again only when
 * the main JSON's modified stamp changes, and that the main JSON's HTML files reach the text
 * assets.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.epaper.reader.MOLArticleActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.util.TextUtils;
import com.obnomex.util.print.PrintJobMonitorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The reading mode of issue 1003 (its articles from their article JSON through the article view template),
 * its index, reading aloud, its photos in the gallery, printing, the tracking of its reading time, and the updates of the template and the HTML files after init, as a user gets to them.
 * The stand-in server serves a copy of stubs/data, so a test can put a newer template there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = ArticleTest.RecordingPrintManager.class)
public class ArticleTest {

    /**
     * The exact request line the server records. templateFetches counts equal strings, so a query
     * string or a different method would not be counted.
     */
    private static final String TEMPLATE_ZIP = "GET /pdf/av-template.zip";

    /**
     * Each test gets its own server, so request counts start from zero.
     */
    @Rule
    public final StartApp.Server mServer = new StartApp.Server();
    /**
     * A new folder per test, removed afterwards, holds data a test may change.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /** Robolectric has no print manager: this one keeps the names of the jobs it is handed (a WebView's print adapter is null there) */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static final List<String> sJobTitles = new ArrayList<>();

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            sJobTitles.add(printJobName);
            // No PrintJob is returned; the tests only look at the job's name.
            return null;
        }
    }

    @Before
    public void clearPrintJobs() {
        // Runs before every test, because the shadow's list would otherwise keep titles from
        // earlier tests.
        RecordingPrintManager.sJobTitles.clear();
    }

    /** the reader on page 2 of 1003 (with the template fetched after init); a tap on its article, the article view the tap asks for */
    private static MOLArticleActivity openArticleFromPage() throws Exception {
        // Opens issue 1003 through the kiosk UI, as a user would.
        PdfReaderActivity reader = ReaderTest.openFromKiosk(1003).get();
        // The template is fetched after init, so the test polls until template.html exists before
        // tapping.
        waitFor(() -> new File(PdfReader.getArticleViewHtmlTemplateDir(), "template.html").isFile());
        ((ViewPager) reader.findViewById(R.id.pdfReaderViewPager)).setCurrentItem(1);
        StartApp.idle(300);
        PdfView view = ReaderTest.shownPdfView(reader);
        // The view is drawn for a while before the page's zoom rect is read below.
        ReaderTest.drawFrames(view, 300);

        // The page's rect gives its drawn size inside the view.
        RectF page = reader.getAllPdfRawPages()[1].getZoomRectF();
        // A page narrower than the view is centred, so half the free space is the left offset; a
        // wider one is clamped to 0. For example, a 360 px view and a 300 px page give 30 + 150 =
        // 180, the page's horizontal middle. y lands 70% down the page, where article 11 lies.
        float x = Math.max(0, (view.getWidth() - page.width()) / 2) + 0.5f * page.width();
        float y = Math.max(0, (view.getHeight() - page.height()) / 2) + 0.7f * page.height();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form a single tap, with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The looper gets 400 ms so any delayed tap handling runs and starts the article view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // the app's article view (MOLArticleActivity, with the index)
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(MOLArticleActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist.
        MOLArticleActivity articleView = Robolectric.buildActivity(MOLArticleActivity.class, intent).setup().get();
        StartApp.idle(300);
        return articleView;
    }

    /** the html the article view handed to the WebView of its current article */
    private static String shownHtml(PdfArticleViewActivity articleView) {
        // The pager keeps WebViews for neighbouring articles too, so the one loaded with the
        // current article's title is picked.
        WebView webView = findWebView(articleView.findViewById(R.id.articleView_pager), articleView.getCurrentArticle().getContent("title"));
        assertNotNull("WebView of the article", webView);
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data.data;
    }

    /**
     * Searches depth first and returns the first WebView whose last loaded HTML contains the text.
     * A WebView that has loaded nothing, and any other leaf view, yields null.
     */
    private static WebView findWebView(View v, String text) {
        if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            return data != null && data.data.contains(text) ? (WebView) v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** clicks the index row that shows the text */
    private static void clickIndexRow(MOLArticleActivity activity, String text) throws Exception {
        RecyclerView list = activity.findViewById(R.id.pdfIndex_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            if (texts.contains(text)) {
                row.performClick();
                StartApp.idle(300);
                return;
            }
        }
        throw new AssertionError("no index row " + text);
    }

    /**
     * Collects the view's own text first, then its children's, depth first.
     */
    private static void collectTexts(View v, List<String> out) {
        if (v instanceof android.widget.TextView)
            out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /**
     * Runs at most 200 rounds of 50 ms of looper time, which is 10 s. The final assert checks once
     * more, so a condition still false fails the test instead of passing silently.
     */
    private static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.met(); i++)
            StartApp.idle(50);
        assertTrue(condition.met());
    }

    private long templateFetches() {
        return mServer.get().getRequests().stream().filter(TEMPLATE_ZIP::equals).count();
    }

    @Test
    public void anArticleOpenedFromItsPageShowsItsHeadlineAndTextInTheServersTemplate() throws Exception {
        PdfArticleViewActivity articleView = openArticleFromPage();

        // Article 11 is the one under the tapped point on page 2.
        assertEquals(11, articleView.getCurrentArticle().getArticleId());
        String html = shownHtml(articleView);
        assertTrue(html, html.contains("<body class=\"p4p-article\">"));
        assertTrue(html, html.contains("<h1>Neuer Platz vor dem Rathaus</h1>"));
        assertTrue(html, html.contains("<h3>Bauarbeiten ab Montag</h3>"));
        assertTrue(html, html.contains("<div class=\"text\"><p>Der Platz vor dem Rathaus wird neu gestaltet.</p></div>"));
        assertTrue(html, html.contains("foto-rathaus.png"));
        // The stylesheet is linked by its absolute path in the local template directory, so the
        // HTML uses the stored template files.
        assertTrue(html, html.contains(new File(PdfReader.getArticleViewHtmlTemplateDir(), "av.css").getAbsolutePath()));
    }

    @Test
    public void theIndexListsBothRessortsWithTheirArticlesAndOpensTheOneChosen() throws Exception {
        MOLArticleActivity articleView = openArticleFromPage();

        articleView.findViewById(R.id.articleView_indexBtn).performClick();
        StartApp.idle(300);
        List<String> texts = StartApp.screenTexts(articleView);
        // Opening the index shows the ressort headings, but Sport's articles stay hidden until
        // Sport is clicked.
        assertTrue(texts.toString(), texts.contains("Lokales"));
        assertTrue(texts.toString(), texts.contains("Neuer Platz vor dem Rathaus"));
        assertTrue(texts.toString(), texts.contains("Sport"));
        assertFalse(texts.toString(), texts.contains("Derbysieg im Stadion"));

        clickIndexRow(articleView, "Sport");
        texts = StartApp.screenTexts(articleView);
        assertTrue(texts.toString(), texts.contains("Derbysieg im Stadion"));
        assertTrue(texts.toString(), texts.contains("Neuer Trainer beim TSV"));

        clickIndexRow(articleView, "Neuer Trainer beim TSV");
        // Choosing an article closes the index and shows that article.
        assertEquals(View.GONE, articleView.findViewById(R.id.articleView_indexContainer).getVisibility());
        assertEquals(13, articleView.getCurrentArticle().getArticleId());
        String html = shownHtml(articleView);
        assertTrue(html, html.contains("<h1>Neuer Trainer beim TSV</h1>"));
        assertTrue(html, html.contains("Der TSV stellt seinen neuen Trainer vor."));
    }

    @Test
    public void readAloudHandsTheArticlesTextToTextToSpeechAndStopsOnRequest() throws Exception {
        // Marks German as available in the shadow engine, so the app can speak in that language.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de"));
        PdfArticleViewActivity articleView = openArticleFromPage();

        articleView.findViewById(R.id.articleView_speechBtn).performClick();
        StartApp.idle(300);
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // Robolectric's engine binds to no service: its init is reported here
        // the app hears of it (after what else the main looper had queued, such as an image load); the engine's report that it
        // has finished speaking is still to come
        for (int i = 0; i < 50 && tts.getLastSpokenText() == null; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The text spoken is the headline, a newline, then the body text without markup.
        assertEquals("Neuer Platz vor dem Rathaus\nDer Platz vor dem Rathaus wird neu gestaltet.", tts.getLastSpokenText());
        assertFalse(tts.isStopped());

        // A second click on the same button stops the speech.
        articleView.findViewById(R.id.articleView_speechBtn).performClick();
        assertTrue(tts.isStopped());
    }

    /** the texts of the gallery's page that is shown */
    private static List<String> shownGalleryTexts(ViewPager pager) {
        // Asks the adapter for the item at the current position to get its fragment and, through
        // it, its views.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return List.of(((TextView) page.getView().findViewById(R.id.galleryInfoNumber)).getText().toString(),
                ((TextView) page.getView().findViewById(R.id.galleryInfoDescription)).getText().toString(),
                ((TextView) page.getView().findViewById(R.id.galleryInfoCredit)).getText().toString());
    }

    @Test
    public void theArticlesPhotosOpenInTheGalleryWithCaptionAndCreditAndASwipeShowsTheNext() throws Exception {
        PdfArticleViewActivity articleView = openArticleFromPage();

        View photos = articleView.findViewById(R.id.articleView_galleryBtn);
        assertEquals(View.VISIBLE, photos.getVisibility());
        photos.performClick();
        StartApp.idle(300);
        ViewPager pager = articleView.findViewById(R.id.galleryViewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Position 1 of 4, with the first photo's caption and credit.
        assertEquals(List.of("1 / 4", "Das Rathaus am Markt", "Foto: Stadtarchiv"), shownGalleryTexts(pager));

        // a finger swipes from right to left
        long t = SystemClock.uptimeMillis();
        // Starts 10 px from the right edge. Each of the 10 moves adds 8% of the width, 80% in all:
        // with a 360 px pager, x runs from 350 down to 62 within 110 ms. That is far and fast
        // enough to turn the page.
        float y = pager.getHeight() / 2f, x = pager.getWidth() - 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 0.08f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        StartApp.idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(List.of("2 / 4", "Der Markt am Morgen", "Foto: A. Berger"), shownGalleryTexts(pager));

        // Back closes the gallery instead of leaving the article view.
        articleView.onBackPressed();
        assertEquals(View.GONE, articleView.findViewById(R.id.articleView_galleryContainer).getVisibility());
    }

    /** the tracking events the server received (the tracker sends them for the install's AppID) */
    private List<JSONObject> trackedEvents() throws Exception {
        // The events arrive in batches; each string of each batch is parsed as one JSON event.
        List<JSONObject> events = new ArrayList<>();
        for (List<String> batch : mServer.get().getTrackedEventBatches())
            for (String e : batch)
                events.add(new JSONObject(e));
        return events;
    }

    @Test
    public void theReadingTimeOfAnArticleIsTrackedWhenTheNextOneIsShown() throws Exception {
        MOLArticleActivity articleView = openArticleFromPage();
        // Real time passes, not just looper time, so the reading time of article 11 reaches the
        // one second asserted below.
        Thread.sleep(1100);

        articleView.findViewById(R.id.articleView_indexBtn).performClick();
        StartApp.idle(300);
        clickIndexRow(articleView, "Sport");
        // Showing article 12 ends the reading of article 11, which is what sends its read event.
        clickIndexRow(articleView, "Derbysieg im Stadion");
        assertEquals(12, articleView.getCurrentArticle().getArticleId());

        JSONObject read = null;
        // Polls up to 100 rounds; if several read events match, the last one found is kept.
        for (int i = 0; i < 100 && read == null; i++) {
            for (JSONObject e : trackedEvents())
                if (e.toString().contains("\"" + ArticleTimeTracker.TRACKING_ARTICLE_READ_EVENT + "\""))
                    read = e;
            StartApp.idle(50);
        }
        assertNotNull("article_read event", read);
        // doc, article, ressort, title, start (s), seconds read
        assertEquals("1003", read.getString("p1"));
        assertEquals("11", read.getString("p2"));
        // The ressort is sent upper-cased, while the index shows "Lokales".
        assertEquals("LOKALES", read.getString("p3"));
        assertEquals("Neuer Platz vor dem Rathaus", read.getString("p4"));
        assertTrue(read.toString(), Long.parseLong(read.getString("p6")) >= 1);
    }

    @Test
    public void printingHandsTheArticleToThePrintManagerUnderItsTitle() throws Exception {
        PdfArticleViewActivity articleView = openArticleFromPage();

        articleView.findViewById(R.id.articleView_printBtn).performClick();
        // The print job is named after the article's headline.
        assertEquals(List.of("Neuer Platz vor dem Rathaus"), RecordingPrintManager.sJobTitles);
        // A monitor service is started next to the print job.
        assertEquals(PrintJobMonitorService.class.getName(), shadowOf(articleView).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNewerTemplateZipReplacesTheStoredOneAfterTheNextInitAndAnUnchangedOneIsNotFetchedAgain() throws Exception {
        // a copy of the stand-in data, whose template the server changes
        File data = mServer.serveCopy(mTmp.newFolder("data"));
        KioskTest.startKiosk();
        File template = new File(PdfReader.getArticleViewHtmlTemplateDir(), "template.html");
        waitFor(() -> template.isFile());
        assertTrue(TextUtils.loadTextFile(template).contains("p4p-article"));
        // The first init fetched the template exactly once.
        assertEquals(1, templateFetches());

        // the server gets a newer template
        File zip = new File(data, "pdf/av-template.zip");
        // The new zip holds only template.html, with no av.css; this is what lets the check below
        // show the stored directory being replaced rather than merged.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("template.html"));
            out.write("<html><body class=\"p4p-article-2\"><h1>{{title}}</h1>{{text}}</body></html>".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        File main = new File(data, "pdf/companies_v2.json");
        String json = new String(Files.readAllBytes(main.toPath()), StandardCharsets.UTF_8);
        // The changed modified stamp in the main JSON is what makes the next init fetch the zip.
        // The replaced text must match the file exactly, or nothing changes and the wait below
        // times out.
        Files.write(main.toPath(), json.replace("\"avTemplateZipModified\": \"2025-12-01 00:00:00\"",
                "\"avTemplateZipModified\": \"2025-12-05 00:00:00\"").getBytes(StandardCharsets.UTF_8));

        App.get().initApp(true);
        waitFor(() -> template.isFile() && TextUtils.loadTextFile(template).contains("p4p-article-2"));
        assertEquals(2, templateFetches());
        // av.css is gone, so the old template files did not survive the update.
        assertFalse(new File(PdfReader.getArticleViewHtmlTemplateDir(), "av.css").exists());

        // unchanged: not fetched again, by the next init once this one has ended (it started the update beside it)
        StartApp.idle(1000);
        // Snapshot of the request count, used to notice when the next init has reached the server.
        int requests = mServer.get().getRequests().size();
        App.get().initApp(true);
        // Waits until the new init has made at least one request before checking that no template
        // fetch came with it.
        waitFor(() -> mServer.get().getRequests().size() > requests);
        StartApp.idle(2000);
        // With the stamp unchanged, the count stays at 2 and the stored template is kept.
        assertEquals(2, templateFetches());
        assertTrue(TextUtils.loadTextFile(template).contains("p4p-article-2"));
    }

    @Test
    public void theHtmlFilesOfTheMainJsonLandInTheTextAssets() throws Exception {
        KioskTest.startKiosk();
        // The text asset arrives some time after init, so it is polled for.
        waitFor(() -> App.get().getTextAssetManager().getText("impressum.html") != null);
        assertTrue(App.get().getTextAssetManager().getText("impressum.html").contains("P4P E-Paper, Musterstraße 1"));
        // The HTML file was fetched once only.
        assertEquals(1, mServer.get().getRequests().stream().filter("GET /pdf/html/impressum.html"::equals).count());
    }
}
