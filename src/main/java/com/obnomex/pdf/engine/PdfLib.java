package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.util.List;

/** An opened pdf as the reader engine uses it: its pages, their rendering and the text search. */
public interface PdfLib {

    /** opens the file and reads its pages; false if it can not be read */
    boolean load();

    void closeFile(boolean configChange);

    int getPageCount();

    PdfRawPage[] getAllPages();

    PdfRawPage getPage(int i);

    String getPdfFilePath();

    /**
     * Renders the part (left, top, width, height) of the page scaled to pageWidth x pageHeight into bm.
     */
    boolean render(int pageIdx, Bitmap bm, int pageWidth, int pageHeight, int left, int top, int width, int height);

    void cancel();

    /** the page the user looks at: its data is kept loaded */
    void selectPageHint(int rawPageIdx);

    boolean isSearchAvailable();

    /** starts a search over all pages; the results go to the callback */
    PdfTextSearchTask searchText(String query, PdfTextSearchListener callback);

    List<PdfTextSearchResult> scanPage(int pageNumber, String query);
}
