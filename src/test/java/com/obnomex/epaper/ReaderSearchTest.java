package com.obnomex.epaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reader's text search on a downloaded issue (Tagblatt 1003: "Rathaus" is on page 2), through its search field and results list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ReaderSearchTest {

    @Rule
    public final StartApp.Server mServer = new StartApp.Server();

    /** downloads the issue in the kiosk, opens it and opens the reader's search */
    private static PdfReaderActivity openSearch() throws Exception {
        PdfReaderActivity reader = ReaderTest.openFromKiosk(1003).get();
        // The search button is on the overlay, which has to be shown first.
        reader.showOverlay();
        reader.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
        return reader;
    }

    /** types the phrase into the search field, confirms it and waits until the results list changes */
    private static ListView search(PdfReaderActivity reader, String phrase) throws Exception {
        EditText edit = reader.findViewById(R.id.pdfSearchEditText);
        ListView list = reader.findViewById(R.id.pdfSearchListView);
        edit.setText(phrase);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An array, so the anonymous observer can change the count.
        int[] changes = {0};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        };
        list.getAdapter().registerDataSetObserver(observer);
        // Waits up to 60 × 50 ms = 3 s; if the list never changes, the list is returned as it is.
        for (int i = 0; i < 60 && changes[0] == 0; i++)
            StartApp.idle(50);
        // Unregistering lets the next search count its own changes.
        list.getAdapter().unregisterDataSetObserver(observer);
        return list;
    }

    @Test
    public void aWordIsListedOnItsPageAndSelectingItShowsThatPage() throws Exception {
        PdfReaderActivity reader = openSearch();
        // Logical page numbers are 1-based; page 2 is raw index 1.
        assertArrayEquals(new int[]{1}, reader.getCurrLogicalPageNo());

        ListView list = search(reader, "rathaus");

        assertEquals(1, list.getAdapter().getCount());
        TextView item = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("S. 2: Rathaus", item.getText().toString());
        list.performItemClick(item, 0, 0);
        StartApp.idle(200);
        assertArrayEquals(new int[]{2}, reader.getCurrLogicalPageNo());
        assertEquals(1, reader.getTextSearch().getSelectedResult().getRawPage().getIdx());

        assertEquals(0, search(reader, "Zeppelin").getAdapter().getCount());
    }

    @Test
    public void anEmptyOrTooShortSearchIsRefused() throws Exception {
        PdfReaderActivity reader = openSearch();

        // "Ra" would find "Rathaus"; a search of fewer than 3 characters does not start
        assertEquals(0, search(reader, "Ra").getAdapter().getCount());
        // Blanks only count as empty and start no search.
        assertEquals(0, search(reader, "   ").getAdapter().getCount());
    }
}
