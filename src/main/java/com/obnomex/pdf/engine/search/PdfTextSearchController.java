/*
 * Connects a search field and a result list to the pdf text search. Confirming the field text
 * cancels any running task, clears the list and starts a new PdfLib search, whose results come
 * back through the listener callbacks. Those callbacks run on the search thread, so each one posts
 * to the UI thread and keeps its results only while its task is still the current one; this drops
 * late results of a replaced or cancelled search. The controller is also the list's adapter:
 * clicking a row stores that result as the selection, jumps to its raw page and redraws the pages.
 * setSearchEdit and setResultsListView must be called to wire the views.
 */
package com.obnomex.pdf.engine.search;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfLib;

import java.util.ArrayList;
import java.util.List;

/**
 * The text search of the reader: starts a search of the pdf when the user confirms the text in the
 * search field, lists the results and shows the page of a selected result with the text highlighted.
 */
public class PdfTextSearchController extends BaseAdapter implements PdfTextSearchListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {

    protected PdfReaderActivity mActivity;
    protected PdfLib mPdfLib;
    protected EditText mSearchEdit;
    protected ListView mResultsListView;
    protected List<PdfTextSearchResult> mResults = new ArrayList<PdfTextSearchResult>();
    protected PdfTextSearchTask mTask;
    protected PdfTextSearchResult mSelectedResult;
    /**
     * Read once from resources; a phrase shorter than this after trimming is not searched.
     */
    protected int mMinSearchPhraseLen;
    /**
     * Format of a result row, filled with the page number first and the found text second.
     */
    protected String mResultFormat;

    public PdfTextSearchController(PdfReaderActivity activity, PdfLib pdfLib) {
        mActivity = activity;
        mPdfLib = pdfLib;
        mMinSearchPhraseLen = activity.getResources().getInteger(R.integer.pdfSearchMinPhraseLen);
        mResultFormat = activity.getString(R.string.pdf_search_result_format);
    }

    public void setSearchEdit(EditText searchEdit) {
        mSearchEdit = searchEdit;
        // The search action together with single-line mode makes the keyboard offer a search key
        // and keeps Enter from adding a new line, so onEditorAction receives the action.
        mSearchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchEdit.setSingleLine(true);
        mSearchEdit.setOnEditorActionListener(this);
    }

    public void setResultsListView(ListView resultsListView) {
        mResultsListView = resultsListView;
        mResultsListView.setAdapter(this);
        mResultsListView.setOnItemClickListener(this);
    }

    public int getMinSearchPhraseLen() {
        return mMinSearchPhraseLen;
    }

    public PdfTextSearchResult getSelectedResult() {
        return mSelectedResult;
    }

    /** starts a new search; false if the phrase is too short */
    public boolean search(String phrase) {
        // The old task, results and selection are dropped before the length check, so a rejected
        // phrase still leaves an empty list.
        cancel();
        mResults.clear();
        mSelectedResult = null;
        notifyDataSetChanged();
        if (phrase == null || phrase.trim().length() < mMinSearchPhraseLen) {
            return false;
        }
        // The trimmed phrase is searched; a null task counts as no search started, and the method
        // returns false.
        mTask = mPdfLib.searchText(phrase.trim(), this);
        return mTask != null;
    }

    /** stops a running search */
    public void cancel() {
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter counts only on key down, so the up event of the same press does not
        // start a second search.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (search(v.getText().toString())) {
                hideKeyboard();
            }
            // The action is consumed even when the phrase was rejected; the keyboard then stays
            // open for more typing.
            return true;
        }
        return false;
    }

    @Override
    public void onTextSearchResults(final PdfTextSearchTask task, final List<PdfTextSearchResult> results) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This identity check against the current task discards batches from a search that
                // was replaced or cancelled meanwhile.
                if (task == mTask) {
                    mResults.addAll(results);
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onTextSearchFinished(final PdfTextSearchTask task) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (task == mTask) {
                    // Clearing the task means a later cancel() has nothing to stop; the list is
                    // refreshed once more.
                    mTask = null;
                    notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mSelectedResult = mResults.get(position);
        hideKeyboard();
        // Jumps to the raw page of the result; invalidating the pages lets them redraw with the
        // new selection.
        mActivity.selectRawPage(mSelectedResult.getRawPage().getIdx(), false);
        mActivity.invalidatePages();
    }

    protected void hideKeyboard() {
        if (mSearchEdit != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(PdfReaderActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
        }
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        PdfTextSearchResult result = mResults.get(position);
        // Shows the first logical page number when the page has one, else the zero-based raw index
        // plus one; for example, raw index 4 shows as page 5.
        int[] pageNo = result.getRawPage().getLogicalPageNumber();
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(
                String.format(mResultFormat, pageNo != null && pageNo.length > 0 ? pageNo[0] : result.getRawPage().getIdx() + 1, result.getText()));
        return convertView;
    }
}
