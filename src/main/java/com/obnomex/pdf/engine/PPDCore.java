/*
 * Gives a PDF split into one file per page a single-document view, opening each page's own PDFCore
 * only when asked for and keeping a few open at once. load() reads the page map from the directory
 * and builds one PdfRawPage per raw index with its box size; it must run before getPdfLibForPage,
 * which relies on the LRU cache it creates. The availability array pushed in by
 * updateSingleFilesAvailabilityMap gates which page files getSingleFile may return. selectPageHint
 * records recently chosen pages, and getPdfLibForPage touches them so they survive cache eviction.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

/**
 * PPDCore - Progressive PDF core (the PDF that can be downloaded page by page in a progressive way)
 */
public class PPDCore implements PdfLib {

    private static final String TAG = "PPDCore";
    private static final boolean DBG = false;

    /**
     * Page count from the map; closeFile sets it to -1.
     */
    private int mNumPages;
    private PdfRawPage[] mPages;
    private File mPdfDir;
    private PPDPagesMap mPagesMap;
    /**
     * Holds every PDFCore ever built, keyed by raw page index, so a core closed on eviction can be
     * reused and reloaded later; mLoadedPdfs holds only the open ones.
     */
    private SparseArray<PDFCore> mPdfs;
    private LruCache<Integer, PDFCore> mLoadedPdfs;
    private String mFilename;
    private String mSingleFileNameTemplate;

    private boolean[] mPagesAvailable;

    /**
     * Ring buffer of the last three distinct hinted pages; -1 marks an empty slot and never
     * matches a cache key.
     */
    private int[] mMostRecentSelectedPages = {-1, -1, -1};
    private int mMRSPageIdx = 0;

    public PPDCore(File pdfDir) {
        mPdfDir = pdfDir;
        mFilename = mPdfDir.getAbsolutePath();
        mPdfs = new SparseArray<>();
        // For a directory named "abc", raw index 0 maps to "abc.1.pdf".
        mSingleFileNameTemplate = mPdfDir.getName() + ".%d.pdf";
    }

    /**
     * On a configuration change every open file and all state are kept; otherwise evictAll reports
     * each entry as evicted, so the cache listener closes every open PDFCore before the tables are
     * dropped.
     */
    public void closeFile(boolean configChange) {
        if (configChange)
            return;
        if (mLoadedPdfs != null)
            mLoadedPdfs.evictAll();
        mPdfs.clear();
        mPages = null;
        mFilename = null;
        mNumPages = -1;
    }

    public PdfRawPage[] getAllPages() {
        return mPages;
    }

    /**
     * Maps a raw index to the PageNumber read from the page map, or -1 when the index is out of
     * range or has no entry.
     */
    public int getPPDPageNo(int idx) {
        if (idx < 0 || idx >= mPagesMap.mPageCount) {
            return -1;
        }
        PPDPagesMap.PPDPage pageInfo = mPagesMap.getPageAt(idx);
        if (pageInfo == null) {
            return -1;
        }
        return pageInfo.getPageNo();
    }

    public PdfRawPage getPage(int i) {
        if (mPages == null)
            return null;
        return mPages[i];
    }

    public int getPageCount() {
        return mNumPages;
    }

    public File getPdfDir() {
        return mPdfDir;
    }

    public String getPdfFilePath() {
        return mFilename;
    }

    /**
     * Synchronized because the LRU order, the core table and the load/close sequence are shared by
     * every caller.
     */
    public synchronized PdfLib getPdfLibForPage(int pageIdx) {
        // touch the most recently selected pages so they stay in the LRU cache
        for (int i = 0; i < mMostRecentSelectedPages.length; i++) {
            // A get on the cache moves an entry to most-recently-used, so the hinted pages are the
            // last to be evicted by the put below.
            mLoadedPdfs.get(mMostRecentSelectedPages[i]);
        }
        PDFCore mrPdf = mLoadedPdfs.get(pageIdx);
        if (mrPdf != null) {
            return mrPdf;
        }

        PDFCore core = mPdfs.get(pageIdx);
        // First request for this page, or its file was absent before: build a core only if the
        // page is marked available and its file exists; any construction error yields null.
        if (core == null) {
            try {
                File pdfFile = getSingleFile(pageIdx);
                if (pdfFile == null) {
                    return null;
                }
                core = new PDFCore(this, pdfFile, 16);
                mPdfs.put(pageIdx, core);
            } catch (Throwable ex) {
                core = null;
            }
        }
        if (core == null) {
            return null;
        }
        // Putting into a full cache of four evicts the least recently used core, which the
        // listener closes.
        mLoadedPdfs.put(pageIdx, core);
        // A core that fails to load is closed and removed; remove reports evicted as false, so the
        // listener does not close it a second time.
        if (!core.load()) {
            core.closeFile(false);
            mLoadedPdfs.remove(pageIdx);
            return null;
        } else {
            return core;
        }
    }

    /**
     * Returns null when the availability map marks the page as missing, or when the file is not on
     * disk.
     */
    public synchronized File getSingleFile(int pPageIdx) {
        if (mPagesAvailable != null && mPagesAvailable[pPageIdx] == false) {
            return null;
        }
        File f = new File(mPdfDir, String.format(mSingleFileNameTemplate, pPageIdx + 1));
        if (!f.exists()) {
            return null;
        } else {
            return f;
        }
    }

    public boolean isPageReady(int pRawPageIdx) {
        if (mPagesAvailable == null) {
            return false;
        } else if (pRawPageIdx < 0 || pRawPageIdx >= mPagesAvailable.length) {
            return false;
        }
        return mPagesAvailable[pRawPageIdx];
    }

    /**
     * Any exception from reading or parsing the page map makes this return false.
     */
    public boolean load() {
        try {
            mPagesMap = new PPDPagesMap(mPdfDir);

            mNumPages = mPagesMap.getPageCount();

            if (mNumPages <= 0) {
                return false;
            }

            mPages = new PdfRawPage[mNumPages];
            for (int i = 0; i < mNumPages; i++) {
                PPDPagesMap.PPDPage pageInfo = mPagesMap.getPageAt(i);
                mPages[i] = new PdfRawPage(this, i, pageInfo.getBox().width(), pageInfo.getBox().height());
            }

            // At most four page PDFs stay open.
            mLoadedPdfs = new LruCache<Integer, PDFCore>(4) {

                @Override
                protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
                    closeEvictedFile(evicted, key, oldValue, newValue);
                }

                protected void closeEvictedFile(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
                    // Only evictions close the file; explicit remove or replacement leaves closing
                    // to the caller.
                    if (evicted) {
                        oldValue.closeFile(false);
                    }
                }
            };
            return true;
        } catch (Throwable pEx) {
            return false;
        }
    }

    /**
     * Always throws; pages are drawn through the per-page PdfLib objects returned by
     * getPdfLibForPage.
     */
    public boolean render(int pageIdx, Bitmap bm,
                          int leftBoundX, int topBoundY,
                          int pageWidth, int pageHeight,
                          int cookie, int flags) {
        // This must not be called
        throw new IllegalStateException("should not ever get in here..");
    }

    @Override
    public void cancel() { }
    

    /**
     * Example: with slots {5,7,9} and the next write at slot 0, hinting 11 gives {11,7,9}, while
     * hinting 7 changes nothing.
     */
    public void selectPageHint(int rawPageIdx) {
        boolean exists = false;
        for (int i = 0; i < mMostRecentSelectedPages.length; i++) {
            if (mMostRecentSelectedPages[i] == rawPageIdx) {
                exists = true;
            }
        }
        if (!exists) {
            mMostRecentSelectedPages[mMRSPageIdx] = rawPageIdx;
            mMRSPageIdx = (mMRSPageIdx + 1) % mMostRecentSelectedPages.length;
        }
    }
    
    /**
     * The local array is sized by the first map passed and then overwritten in place by each later
     * one.
     */
    public synchronized void updateSingleFilesAvailabilityMap(boolean[] downloadAvailabilityMap) {
        if (mPagesAvailable == null) {
            mPagesAvailable = new boolean[downloadAvailabilityMap.length];
        }
        System.arraycopy(downloadAvailabilityMap, 0, mPagesAvailable, 0, downloadAvailabilityMap.length);
    }

    @Override
    public boolean isSearchAvailable() {
        return false;
    }

    @Override
    public PdfTextSearchTask searchText(String query, PdfTextSearchListener callback) {
        return null;
    }

    @Override
    public List<PdfTextSearchResult> scanPage(int pageNumber, String query) {
        return null;
    }

}
