package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * Gets the results of a {@link PdfTextSearchTask}; called on the search thread.
 */
public interface PdfTextSearchListener {

    /** results found on one page */
    void onTextSearchResults(PdfTextSearchTask task, List<PdfTextSearchResult> results);

    /** all pages scanned or the task was cancelled */
    void onTextSearchFinished(PdfTextSearchTask task);
}
