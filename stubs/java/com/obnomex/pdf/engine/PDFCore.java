// Stand-in for the native PDF renderer (PDFCore of the maker's native library, not rebuilt here): pdfbox-android does the work; page count and page sizes (CropBox) come from the document, the text search from the text of each page with the positions of its characters, rendering from its PDFRenderer (under Robolectric's legacy graphics the tiles stay white).
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFCore implements PdfLib {

    private final PPDCore mPPDCore;
    private final File mFile;
    private final int mMaxCachedPages;
    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    private PdfRawPage[] mPages;

    /**
     * @param ppdCore the page-by-page pdf this file is one page of; null for a whole pdf
     */
    public PDFCore(PPDCore ppdCore, File pdfFile, int maxCachedPages) {
        mPPDCore = ppdCore;
        mFile = pdfFile;
        mMaxCachedPages = maxCachedPages;
    }

    @Override
    public synchronized boolean load() {
        if (mPages != null) {
            return true;
        }
        try {
            PDFBoxResourceLoader.init(App.get());
            PDDocument document = PDDocument.load(mFile);
            PdfRawPage[] pages = new PdfRawPage[document.getNumberOfPages()];
            if (pages.length == 0) {
                document.close();
                return false;
            }
            for (int i = 0; i < pages.length; i++) {
                PDRectangle box = document.getPage(i).getCropBox();
                pages[i] = new PdfRawPage(this, i, Math.round(box.getWidth()), Math.round(box.getHeight()));
            }
            mDocument = document;
            mRenderer = new PDFRenderer(document);
            mPages = pages;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public synchronized void closeFile(boolean configChange) {
        if (configChange) {
            return;
        }
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
            }
        }
        mDocument = null;
        mRenderer = null;
        mPages = null;
    }

    @Override
    public int getPageCount() {
        PdfRawPage[] pages = mPages;
        return pages == null ? -1 : pages.length;
    }

    @Override
    public PdfRawPage[] getAllPages() {
        return mPages;
    }

    @Override
    public PdfRawPage getPage(int i) {
        PdfRawPage[] pages = mPages;
        return pages == null ? null : pages[i];
    }

    @Override
    public String getPdfFilePath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public synchronized boolean render(int pageIdx, Bitmap bm, int pageWidth, int pageHeight, int left, int top, int width, int height) {
        bm.eraseColor(Color.WHITE);
        if (mRenderer == null) {
            return false;
        }
        // the file of a page-by-page pdf holds only the page of that index
        int idx = mPPDCore != null ? 0 : pageIdx;
        try {
            PDRectangle box = mDocument.getPage(idx).getCropBox();
            Canvas canvas = new Canvas(bm);
            canvas.translate(-left, -top);
            Paint background = new Paint();
            background.setColor(Color.WHITE);
            mRenderer.renderPageToGraphics(idx, background, canvas, pageWidth / box.getWidth(), pageHeight / box.getHeight());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void selectPageHint(int rawPageIdx) {
    }

    @Override
    public boolean isSearchAvailable() {
        return true;
    }

    @Override
    public PdfTextSearchTask searchText(String query, PdfTextSearchListener callback) {
        PdfTextSearchTask task = new PdfTextSearchTask(this, query, callback);
        task.start();
        return task;
    }

    /** the hits of the query on the page, ignoring case; a hit's rect is relative to the page size, from its top left */
    @Override
    public synchronized List<PdfTextSearchResult> scanPage(int pageNumber, String query) {
        List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();
        if (mDocument == null) {
            return results;
        }
        try {
            PageText pageText = new PageText();
            pageText.setStartPage(pageNumber + 1);
            pageText.setEndPage(pageNumber + 1);
            pageText.getText(mDocument);
            String text = pageText.mText.toString();
            PDRectangle box = mDocument.getPage(pageNumber).getCropBox();
            int i = 0;
            while (i + query.length() <= text.length()) {
                if (!text.regionMatches(true, i, query, 0, query.length())) {
                    i++;
                    continue;
                }
                RectF rect = null;
                for (int c = i; c < i + query.length(); c++) {
                    TextPosition tp = pageText.mPositions.get(c);
                    if (tp == null) {
                        continue;
                    }
                    RectF r = new RectF(tp.getXDirAdj() / box.getWidth(), (tp.getYDirAdj() - tp.getHeightDir()) / box.getHeight(),
                            (tp.getXDirAdj() + tp.getWidthDirAdj()) / box.getWidth(), tp.getYDirAdj() / box.getHeight());
                    if (rect == null) {
                        rect = r;
                    } else {
                        rect.union(r);
                    }
                }
                int lineEnd = text.indexOf('\n', i);
                String line = text.substring(text.lastIndexOf('\n', i) + 1, lineEnd < 0 ? text.length() : lineEnd);
                results.add(new PdfTextSearchResult(mPages[pageNumber], line.trim(), new RectF[]{rect}));
                i += query.length();
            }
        } catch (Throwable t) {
        }
        return results;
    }

    /** the text of the pages as lines, with the position of each character (null for the separators) */
    private static class PageText extends PDFTextStripper {

        final StringBuilder mText = new StringBuilder();
        final List<TextPosition> mPositions = new ArrayList<TextPosition>();

        PageText() throws IOException {
        }

        @Override
        protected void writeString(String text, List<TextPosition> textPositions) {
            for (TextPosition tp : textPositions) {
                String unicode = tp.getUnicode();
                for (int i = 0; i < unicode.length(); i++) {
                    mText.append(unicode.charAt(i));
                    mPositions.add(tp);
                }
            }
        }

        @Override
        protected void writeWordSeparator() {
            mText.append(' ');
            mPositions.add(null);
        }

        @Override
        protected void writeLineSeparator() {
            mText.append('\n');
            mPositions.add(null);
        }
    }
}
