// Stand-in for the native PDF renderer (PDFCore of the maker's native library, not rebuilt here): page count and page sizes come from the file's page objects (/Type /Page, /MediaBox); rendering fills the target white (no text); the text search finds nothing.
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFCore implements PdfLib {

    /** A4 in points: the size of a page whose MediaBox is not found */
    private static final int[] DEFAULT_PAGE_SIZE = {595, 842};
    private static final Pattern PAGE_TYPE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES_TYPE = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

    private final PPDCore mPPDCore;
    private final File mFile;
    private final int mMaxCachedPages;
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
            List<int[]> sizes = readPageSizes(mFile);
            if (sizes.isEmpty()) {
                return false;
            }
            PdfRawPage[] pages = new PdfRawPage[sizes.size()];
            for (int i = 0; i < pages.length; i++) {
                pages[i] = new PdfRawPage(this, i, sizes.get(i)[0], sizes.get(i)[1]);
            }
            mPages = pages;
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** the sizes (width, height in points) of the page objects in the order of the file */
    private static List<int[]> readPageSizes(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            int read;
            while (off < data.length && (read = in.read(data, off, data.length - off)) > 0) {
                off += read;
            }
        } finally {
            in.close();
        }
        String pdf = new String(data, "ISO-8859-1");
        if (!pdf.startsWith("%PDF")) {
            return Collections.emptyList();
        }

        int[] inherited = DEFAULT_PAGE_SIZE;
        Matcher pagesMatcher = PAGES_TYPE.matcher(pdf);
        if (pagesMatcher.find()) {
            int[] box = readMediaBox(objectAround(pdf, pagesMatcher.start()));
            if (box != null) {
                inherited = box;
            }
        }

        List<int[]> sizes = new ArrayList<int[]>();
        Matcher pageMatcher = PAGE_TYPE.matcher(pdf);
        while (pageMatcher.find()) {
            int[] box = readMediaBox(objectAround(pdf, pageMatcher.start()));
            sizes.add(box != null ? box : inherited);
        }
        return sizes;
    }

    /** the text of the object ("obj" ... "endobj") around pos */
    private static String objectAround(String pdf, int pos) {
        int start = pdf.lastIndexOf(" obj", pos);
        int end = pdf.indexOf("endobj", pos);
        return pdf.substring(start < 0 ? 0 : start, end < 0 ? pdf.length() : end);
    }

    private static int[] readMediaBox(String obj) {
        Matcher m = MEDIA_BOX.matcher(obj);
        if (!m.find()) {
            return null;
        }
        float x0 = Float.parseFloat(m.group(1));
        float y0 = Float.parseFloat(m.group(2));
        float x1 = Float.parseFloat(m.group(3));
        float y1 = Float.parseFloat(m.group(4));
        int w = Math.round(Math.abs(x1 - x0));
        int h = Math.round(Math.abs(y1 - y0));
        if (w <= 0 || h <= 0) {
            return null;
        }
        return new int[]{w, h};
    }

    @Override
    public synchronized void closeFile(boolean configChange) {
        if (configChange) {
            return;
        }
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
    public boolean render(int pageIdx, Bitmap bm, int pageWidth, int pageHeight, int left, int top, int width, int height) {
        bm.eraseColor(Color.WHITE);
        return true;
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

    @Override
    public List<PdfTextSearchResult> scanPage(int pageNumber, String query) {
        return new ArrayList<PdfTextSearchResult>();
    }
}
