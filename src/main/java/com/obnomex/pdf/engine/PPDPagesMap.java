/*
 * Reads PagesMap.json in a split-PDF directory and turns each entry into a PPDPage that knows its
 * page-number file names, logical page numbers and box. Entries are read under the keys "1" to N,
 * where N is the count of keys in the JSON object, so raw index i comes from key i+1. Each PPDPage
 * is an inner instance sharing the map's directory, thumbnail cache folder and availability array.
 * updateDownloadState checks whether a page file has arrived, moves its thumbnail into the cache
 * folder and records the result in that shared array.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PPDPagesMap - the class provides the map between RAW (all-pages) page indexes
 * and the individual PDF pages files
 *
 */

public class PPDPagesMap {
    /**
     * Cache thumbnails are named by zero-based page number, e.g. PageNumber 3 becomes "2.thumb".
     */
    protected static final String THUMB_CACHE_FILENAME_FORMAT = "%1$s.thumb";
    protected File mThumbsCacheDir;
    
    protected PPDPage[] mPages;
    protected int mPageCount = 0;
    protected File mPdfDir;
    protected static final String PDF_FILENAME_FORMAT = "%1$s.%2$s.pdf";
    protected static final String THUMB_FILENAME_FORMAT = "Page_%1$s.png";
    
    /**
     * Shared with every PPDPage and indexed by raw page index; it is written only by
     * verifyAndPreparePage.
     */
    protected boolean[] mPagesAvailable;
    protected int mLastVerifiedPage;
    
    /**
     * Leaves every field at its default, so mPages stays null.
     */
    protected PPDPagesMap() {
    }

    public PPDPagesMap(File pdfDir) throws JSONException {
        mPdfDir = pdfDir;
        // The thumbnail cache folder is created before parsing, so it exists even when the JSON
        // later fails.
        mThumbsCacheDir = new File(mPdfDir, "cache/");
        if (!mThumbsCacheDir.exists()) {
            mThumbsCacheDir.mkdir();
        }
        final String copyIssueId = mPdfDir.getName();
        String pagesMapJSONString = TextUtils.loadTextFile(new File(pdfDir, "PagesMap.json"));
        JSONObject pagesMap = new JSONObject(pagesMapJSONString);
        // The page count is the number of keys in the JSON object.
        mPageCount = pagesMap.length();
        mPagesAvailable = new boolean[mPageCount];
        mPages = new PPDPage[mPageCount];
        for (int i = 0; i < mPageCount; i++) {
            int pageNo = i + 1;
            // A missing key, such as "3" in a three-entry object keyed 1, 2, 4, throws
            // JSONException and aborts construction.
            JSONObject pageJSON = pagesMap.getJSONObject(Integer.toString(pageNo));
            mPages[i] = new PPDPage(i, copyIssueId, pageJSON);
        }
    }
    
    public PPDPage getPageAt(int raw) {
        return mPages[raw];
    }
    
    /**
     * Linear search on PageNumber rather than raw index; returns null when no page matches.
     */
    public PPDPage getPage(int pPageNo) {
        for (int i = 0; i < mPages.length; i++) {
            PPDPage pg = mPages[i];
            if (pg.mPageNo == pPageNo) {
                return pg;
            }
        }
        return null;
    }
    
    public int getPageCount() {
        return mPageCount;
    }
    
    public boolean[] getPagesAvailable() {
        return mPagesAvailable;
    }
    
    /**
     * A negative number verifies every page; otherwise only the page with that PageNumber; any
     * exception ends the pass silently.
     */
    public void updateDownloadState(int pPageNo) {
        try {
            if (pPageNo < 0) {
                for (int i = 0; i < mPages.length; i++) {
                    mPages[i].verifyAndPreparePage();
                }
            } else {
                PPDPage pg = getPage(pPageNo);
                if (pg != null) {
                    pg.verifyAndPreparePage();
                }
            }
        } catch (Throwable epg) {
        }
    }
    
    /**
     * Non-static so it can read the outer directory, cache folder and availability array.
     */
    public class PPDPage {
        protected int mRawPageIdx;
        
        /** the PAGE number, starting with 1 */
        protected int mPageNo;
        
        /** the LOGICAL page number. there can be multiple. 1(2), 13, 14, 15 */
        protected int[] mLogicalPageNumber;
        
        /** whether is a double page */
        protected boolean mIsDoublePage;
        
        protected Rect mBox;
        protected String mIssueId;
        protected File mPdfFile;
        protected File mThumbFile;
        protected boolean mPdfDataReady = false;
    
        public Rect getBox() {
            return mBox;
        }
        
        public String getIssueId() {
            return mIssueId;
        }
        
        public int[] getLogicalPageNumber() {
            return mLogicalPageNumber;
        }
        
        public int getOrder() {
            return mPageNo;
        }
        
        public int getPageNo() {
            return mPageNo;
        }
        
        public File getPdfFile() {
            return mPdfFile;
        }
        
        public File getThumbFile() {
            return mThumbFile;
        }
        
        public boolean isPdfDataReady() {
            return mPdfDataReady;
        }
        
        public boolean ismIsDoublePage() {
            return mIsDoublePage;
        }
        
        /**
         * If the PDF file is absent, the flag keeps its previous value, so a page already marked
         * ready stays ready.
         */
        public boolean verifyAndPreparePage() {
            if (mPdfFile.exists()) {
                if (mThumbFile.exists()) {
                    // Moving the thumbnail decides readiness: if the rename fails, the page is
                    // reported not ready even though its PDF exists.
                    mPdfDataReady = mThumbFile.renameTo(new File(mThumbsCacheDir, String.format(THUMB_CACHE_FILENAME_FORMAT, mPageNo - 1)));
                } else {
                    mPdfDataReady = true;
                }
            }
            // Publishes the result in the shared array by raw index.
            mPagesAvailable[mRawPageIdx] = mPdfDataReady;
            if (mPdfDataReady) {
                mLastVerifiedPage = mRawPageIdx;
            }
            return mPdfDataReady;
        }
        
        protected PPDPage(int pRawPageIdx, int pageNo) {
            this.mRawPageIdx = pRawPageIdx;
            this.mPageNo = pageNo;
        }
        
        public PPDPage(int pRawPageIdx, String copyIssueId, JSONObject json) throws JSONException {
            mIssueId = copyIssueId;
            this.mRawPageIdx = pRawPageIdx;
            mPageNo = json.getInt("PageNumber");
            // With issue "abc" and PageNumber 4 this yields "abc.4.pdf" and "Page_4.png".
            mPdfFile = new File(mPdfDir, String.format(PDF_FILENAME_FORMAT, mIssueId, mPageNo));
            mThumbFile = new File(mPdfDir, String.format(THUMB_FILENAME_FORMAT, mPageNo));
            
            int realPageNumber = json.getInt("RealPageNumber");
            mIsDoublePage = json.getBoolean("DoublePage");
            // A double page with RealPageNumber 12 gets logical numbers {12, 13}.
            if (mIsDoublePage) {
                mLogicalPageNumber = new int[2];
                mLogicalPageNumber[0] = realPageNumber;
                mLogicalPageNumber[1] = realPageNumber + 1;
            } else {
                mLogicalPageNumber = new int[1];
                mLogicalPageNumber[0] = realPageNumber;
            }
            
            // Example: "{0, 0, 600, 800}" becomes "0,0,600,800", giving a Rect with left 0, top 0,
            // right 600, bottom 800, so width 600 and height 800.
            String box = json.getString("Box");
            box = box.replace(" ", "").replace("{", "").replace("}", "");
            String[] painSep = box.split(",");
            int px0 = Integer.parseInt(painSep[0]);
            int py0 = Integer.parseInt(painSep[1]);
            int px1 = Integer.parseInt(painSep[2]);
            int py1 = Integer.parseInt(painSep[3]);
            mBox = new Rect(px0, py0, px1, py1);
        }
    }
}
