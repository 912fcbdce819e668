/*
 * Runs a text search on its own thread: it scans the PdfLib pages in order, hands each non-empty
 * result list to the listener, and ends with one finished call.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfLib;

import java.util.List;

/**
 * Searches a text page by page (PdfLib.scanPage) on its own thread and reports the results of each
 * page to the listener.
 */
public class PdfTextSearchTask extends Thread {

    protected final PdfLib mPdfLib;
    protected final String mQuery;
    protected final PdfTextSearchListener mListener;
    /**
     * Volatile because cancel() runs on another thread while run() reads the flag between pages.
     */
    protected volatile boolean mCancelled = false;

    public PdfTextSearchTask(PdfLib pdfLib, String query, PdfTextSearchListener listener) {
        super("PdfTextSearch");
        mPdfLib = pdfLib;
        mQuery = query;
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            int count = mPdfLib.getPageCount();
            for (int i = 0; i < count && !mCancelled; i++) {
                List<PdfTextSearchResult> results = mPdfLib.scanPage(i, mQuery);
                // Checked again after the scan, so the results of a page that was scanned while
                // cancel() ran are not reported.
                if (!mCancelled && results != null && !results.isEmpty()) {
                    mListener.onTextSearchResults(this, results);
                }
            }
        } catch (Throwable t) {
        }
        // Reached after a normal end, after cancellation or after any thrown error, so the
        // listener always learns that the task is over.
        mListener.onTextSearchFinished(this);
    }

    public void cancel() {
        mCancelled = true;
        // The flag is only checked between pages, so PdfLib is told to cancel as well.
        mPdfLib.cancel();
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public String getQuery() {
        return mQuery;
    }
}
