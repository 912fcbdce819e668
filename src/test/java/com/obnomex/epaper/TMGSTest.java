/*
 * Tests of the full-text search and the topic monitor, driven through MainActivity's buttons and
 * text field against the test server. A search is always awaited in the same way: take
 * TMGSManager's last query before the action, then poll until a different query with a response is
 * there. search, option and the dates filter all rely on this, so each assertion reads the result
 * of the request it started. The server's request log lets a test check that no request was sent.
 * A static filter is reset before each test.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * The TMGS full-text search and topic monitor of the main activity, answered by the stand-in server from the articles
 * of the issue zips (issue 1003: "Neuer Trainer beim TSV" on page 3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class TMGSTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** the search keeps its filter for the next searches in a static: each test starts as a new process would */
    @Before
    public void newProcess() throws Exception {
        // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails every
        // test in the class before it starts.
        Field filter = TMGSSearchFragment.class.getDeclaredField("mRunPersistedFilter");
        filter.setAccessible(true);
        // Passing null as the target is what a static field needs; setAccessible(true) lets the
        // private field be written.
        filter.set(null, null);
    }

    @Test
    public void aSearchListsTheArticleWithTheWordHighlightedAndOpensItsPageOthersListNone() throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        kiosk.findViewById(R.id.main_searchBtn).performClick();
        StartApp.idle(300);

        // The phrase is lowercase, but the span below covers "Trainer" as the title spells it: the
        // highlight marks the text as written, not as typed.
        search(kiosk, "trainer");
        View row = CloudBookmarksTest.waitForRow(kiosk, "Neuer Trainer beim TSV");
        TextView title = findText(row, "Neuer Trainer beim TSV");
        Spanned highlighted = (Spanned) title.getText();
        StyleSpan[] em = highlighted.getSpans(0, highlighted.length(), StyleSpan.class);
        // Exactly one bold or italic span is allowed, so the word is marked once and nothing else
        // in the title is.
        assertEquals(1, em.length);
        assertEquals("Trainer", highlighted.subSequence(highlighted.getSpanStart(em[0]), highlighted.getSpanEnd(em[0])).toString());
        row.performClick(); // issue 1003 is downloaded, then opened on the article's page
        Intent intent = null;
        // Polls for up to 200 × 50 ms = 10 s of idle time while the issue downloads; if no intent
        // comes, the getIntExtra below throws a NullPointerException.
        for (int i = 0; i < 200 && intent == null; i++) {
            StartApp.idle(50);
            intent = shadowOf(kiosk).getNextStartedActivity();
        }
        assertEquals(1003, intent.getIntExtra(PdfReaderActivity.EXTRA_ISSUE_ID, 0));
        // The raw page index is zero-based: 2 is page 3, the article's page.
        assertEquals(2, intent.getIntExtra(PdfReaderActivity.EXTRA_RAW_PAGE_IDX, 0));

        search(kiosk, "Zeppelin");
        assertEquals(0, TMGSManager.get().getLastSearchQuery().getReponse().getTotalResults());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.p4p_tmgs_no_results_text).getVisibility());

        // The count is taken before the blank phrase, so an unchanged count proves the click sent
        // no request.
        long searches = searchRequests();
        ((TextView) kiosk.findViewById(R.id.tmgsSearchEdit)).setText(" ");
        kiosk.findViewById(R.id.tmgsSearchActionBtn).performClick();
        StartApp.idle(300);
        // Only the request count is compared, because waitForSearch cannot be used when no new
        // query is made.
        assertEquals("an empty phrase is not searched", searches, searchRequests());

        // the dates filter ending yesterday drops today's issue 1003
        search(kiosk, "Trainer");
        // Searching again first brings the one hit back, so the 0 after the date filter comes from
        // the filter and not from "Zeppelin".
        assertEquals(1, TMGSManager.get().getLastSearchQuery().getReponse().getTotalResults());
        Fragment searchFragment = kiosk.getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
        kiosk.findViewById(R.id.tmgsFilterBtnDates).performClick();
        StartApp.idle(300);
        // The dates button opens the same fragment tag as the options button in option().
        DialogFragment dates = (DialogFragment) searchFragment.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        dates.getView().findViewById(R.id.tmgs_filter_end_date).performClick();
        StartApp.idle(200);
        Calendar yesterday = Calendar.getInstance();
        // Yesterday is taken from the device clock, the same clock that makes issue 1003 today's
        // issue.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the value is passed on
        // unchanged.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle(200);
        // The query is taken before dismiss, because closing the popup starts the new search.
        TMGSQuery before = TMGSManager.get().getLastSearchQuery();
        dates.dismiss();
        waitForSearch(before);
        assertEquals(0, TMGSManager.get().getLastSearchQuery().getReponse().getTotalResults());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.p4p_tmgs_no_results_text).getVisibility());
    }

    @Test
    public void theOptionsSearchOnlyTheBoughtOrTheDownloadedIssues() throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        kiosk.findViewById(R.id.main_searchBtn).performClick();
        StartApp.idle(300);
        search(kiosk, "Trainer");
        assertEquals(1, TMGSManager.get().getLastSearchQuery().getReponse().getTotalResults());

        // The accessible option keeps the hit, since the server lists 1003 for this device.
        option(kiosk, R.id.tmgs_filter_option_accessible); // 1003 is open to everyone: the server lists it as this device's
        assertEquals(1, TMGSManager.get().getLastSearchQuery().getReponse().getTotalResults());
        option(kiosk, R.id.tmgs_filter_option_downloaded);
        // 1003 is not downloaded yet in this test, so the downloaded option leaves nothing.
        assertEquals(0, TMGSManager.get().getLastSearchQuery().getReponse().getTotalResults());
        StartApp.tapAndWaitForDownload(kiosk, 1003);
        // The downloaded option stays set, so this new search shows that the download made 1003
        // count.
        search(kiosk, "Trainer");
        assertEquals(1, TMGSManager.get().getLastSearchQuery().getReponse().getTotalResults());
    }

    /** chooses the option in the search's options popup and closes it: the search runs again */
    private static void option(MainActivity kiosk, int optionId) throws Exception {
        Fragment searchFragment = kiosk.getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container);
        kiosk.findViewById(R.id.tmgsFilterBtnOptions).performClick();
        StartApp.idle(300);
        DialogFragment options = (DialogFragment) searchFragment.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
        // The choice is taken when the popup closes, not at this click.
        options.getView().findViewById(optionId).performClick();
        TMGSQuery before = TMGSManager.get().getLastSearchQuery();
        options.dismiss();
        waitForSearch(before);
    }

    @Test
    public void aTopicIsSavedListedWithItsHitsAndDeletedAfterTheConfirmation() throws Exception {
        MainActivity kiosk = KioskTest.startKiosk();
        kiosk.findViewById(R.id.main_topicMonitorBtn).performClick();
        StartApp.idle(300);
        ((TextView) kiosk.findViewById(R.id.tmgsSearchEdit)).setText("Derby");
        kiosk.findViewById(R.id.tmgsSearchActionBtn).performClick();
        StartApp.idle(300);
        // the search for the new topic: following it saves the topic and goes back to the topic monitor
        View search = kiosk.findViewById(R.id.main_full_screen_container);
        CloudBookmarksTest.waitForRow(search, "Derbysieg im Stadion");
        // The loop waits up to 100 × 50 ms for the search fragment to leave the full-screen
        // container, which shows the topic was saved.
        search.findViewById(R.id.tmgsSetThemeSwitch).performClick();
        for (int i = 0; i < 100 && kiosk.getSupportFragmentManager().findFragmentById(R.id.main_full_screen_container) != null; i++)
            StartApp.idle(50);

        // Back and then the monitor button open the monitor afresh, so the list shows the saved
        // topic rather than a stale view.
        kiosk.onBackPressed(); // the topic monitor is opened again: the topic and its hits
        StartApp.idle(200);
        kiosk.findViewById(R.id.main_topicMonitorBtn).performClick();
        CloudBookmarksTest.waitForRow(kiosk, "Derbysieg im Stadion");
        RecyclerView topics = kiosk.findViewById(R.id.tmgsTopicsRecyclerView);
        assertEquals("Derby", ((TextView) topics.getChildAt(0).findViewById(R.id.tmgs_topic_item_text)).getText().toString());

        assertTrue(topics.getChildAt(0).performLongClick()); // handled: the release does not also toggle the topic
        StartApp.idle(300);
        // The monitor lives in main_container, not in the full-screen container, so its child
        // manager holds the confirm dialog.
        Fragment monitor = kiosk.getSupportFragmentManager().findFragmentById(R.id.main_container);
        DialogFragment confirm = (DialogFragment) monitor.getChildFragmentManager().findFragmentByTag("TMGSDeleteTopicConfirmFragment");
        confirm.getView().findViewById(R.id.tmgs_delete_btn).performClick();
        // Deletion ends on another thread's time, so the loop polls TMGSManager for up to 5 s
        // before the asserts.
        for (int i = 0; i < 100 && !TMGSManager.get().getTopicFolders().isEmpty(); i++)
            StartApp.idle(50);
        StartApp.idle(200);
        assertTrue(TMGSManager.get().getTopicFolders().isEmpty());
        assertFalse(confirm.isAdded());
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.p4p_tmgs_add_first_tm_container).getVisibility());
    }

    /**
     * The query taken before the click lets waitForSearch tell the new search from the last one.
     */
    private void search(MainActivity kiosk, String phrase) throws Exception {
        TMGSQuery before = TMGSManager.get().getLastSearchQuery();
        ((TextView) kiosk.findViewById(R.id.tmgsSearchEdit)).setText(phrase);
        kiosk.findViewById(R.id.tmgsSearchActionBtn).performClick();
        waitForSearch(before);
    }

    /**
     * The check is by identity: a query counts only once it is a new object with a response. After
     * 100 × 50 ms it gives up without failing, and the asserts of the caller report the result.
     */
    private static void waitForSearch(TMGSQuery before) throws Exception {
        for (int i = 0; i < 100; i++) {
            TMGSQuery query = TMGSManager.get().getLastSearchQuery();
            if (query != before && query.getReponse() != null)
                break;
            StartApp.idle(50);
        }
        // The extra idle lets the UI show the response before the asserts read it.
        StartApp.idle(200);
    }

    private long searchRequests() {
        // Only the exact log entry "POST /api/tmgs/search" is counted; other methods or paths do
        // not add to the count.
        return mServer.get().getRequests().stream().filter(r -> r.equals("POST /api/tmgs/search")).count();
    }

    /**
     * Depth-first search in pre-order for a TextView whose whole text equals text; returns the
     * first match, or null if none.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return (TextView) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }
}
