package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager.InteractivePage;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the reader's pager: one raw page, or two raw pages side by side (mPage2 right of mPage1,
 * both in the same height). A page without raw pages carries custom data instead (e.g. an advert).
 */
public class PdfViewPage {

    protected int mViewPageIdx;
    protected int[] mRawPageIdx;
    protected PdfRawPage mPage1;
    protected PdfRawPage mPage2;
    protected Object mCustomPageData;
    protected RectF mFitRectF = new RectF();

    /** a page without pdf pages of its own */
    public PdfViewPage(int viewPageIdx, int[] rawPageIdx, Object customPageData) {
        mViewPageIdx = viewPageIdx;
        mRawPageIdx = rawPageIdx;
        mCustomPageData = customPageData;
    }

    /** @param page2 the right page of a double page; null for a single one */
    public PdfViewPage(int viewPageIdx, PdfRawPage page1, PdfRawPage page2) {
        mViewPageIdx = viewPageIdx;
        mPage1 = page1;
        mPage2 = page2;
        // Page 1's index comes first. page1 must not be null here; only the custom-data
        // constructor leaves it unset.
        mRawPageIdx = page2 == null ? new int[]{page1.getIdx()} : new int[]{page1.getIdx(), page2.getIdx()};
    }

    public int[] getRawPageIdx() {
        return mRawPageIdx;
    }

    public Object getCustomPageData() {
        return mCustomPageData;
    }

    /**
     * Fits the page to the width.
     *
     * @param paired the pages are shown in pairs (50% of the width each): a single page alone gets half the width
     * @return the height of the page
     */
    public int fitToWidth(int width, boolean paired) {
        // A page with custom data only has no pdf size, so it reports 0.
        if (mPage1 == null) {
            return 0;
        }
        int height;
        if (mPage2 == null) {
            // With paired pages, a lone single page takes one slot of a pair, e.g. width 1000
            // gives it 500.
            height = mPage1.fitToWidth(paired && mPage1.isSinglePage() ? width / 2 : width);
        } else {
            // Both pages get one shared height, so their widths add up to the given width. Each
            // page adds its width/height ratio: 600x800 and 600x800 give 0.75 + 0.75 = 1.5, and
            // width 1200 gives height 800.
            float ratio = (float) mPage1.getRawWidth() / mPage1.getRawHeight() + (float) mPage2.getRawWidth() / mPage2.getRawHeight();
            height = (int) (width / ratio);
            mPage1.fitToHeight(height);
            mPage2.fitToHeight(height);
        }
        updateFitRect();
        return height;
    }

    /** @return the width of the page */
    public int fitToHeight(int height) {
        if (mPage1 == null) {
            return 0;
        }
        int width = mPage1.fitToHeight(height);
        if (mPage2 != null) {
            width += mPage2.fitToHeight(height);
        }
        updateFitRect();
        return width;
    }

    /**
     * mPage1 must be set; both callers return early without it. The rect is the unzoomed size: the
     * widths added, the taller of the two heights.
     */
    private void updateFitRect() {
        float width = mPage1.getFitWidthF();
        float height = mPage1.getFitHeightF();
        if (mPage2 != null) {
            width += mPage2.getFitWidthF();
            height = Math.max(height, mPage2.getFitHeightF());
        }
        mFitRectF.set(0, 0, width, height);
    }

    public RectF getFitRectF() {
        return mFitRectF;
    }

    /** the zoom factor at which one pdf page (half of a double page) is pageWidthPx wide; at least 1 */
    public float getZoomFactor(float pageWidthPx) {
        // Before the first fit the width is 0; returning 1 avoids dividing by it.
        if (mPage1 == null || mPage1.getFitWidthF() <= 0) {
            return 1;
        }
        // When mPage1 is not a single page, it holds two pages in one pdf page, so one page is
        // half its width. Example: fit width 800 gives 400, and pageWidthPx 1000 gives factor 2.5.
        float fitPageWidth = mPage1.isSinglePage() ? mPage1.getFitWidthF() : mPage1.getFitWidthF() / 2;
        return Math.max(1, pageWidthPx / fitPageWidth);
    }

    public void setZoom(float zoom, boolean immediately) {
        if (mPage1 != null) {
            mPage1.setZoom(zoom, immediately);
        }
        if (mPage2 != null) {
            mPage2.setZoom(zoom, immediately);
        }
    }

    /** the left of the raw page in the zoomed page */
    public float getRawPageLeft(int rawPageIdx) {
        // Only page 2 is offset, by page 1's zoomed width. Page 1, or an index not on this page,
        // gives 0.
        if (mPage1 != null && mPage2 != null && mPage2.getIdx() == rawPageIdx) {
            return mPage1.getZoomRectF().width();
        }
        return 0;
    }

    /**
     * Draws the zoomed page at (0, 0).
     *
     * @param moving the page is scrolled or zoomed: the tiles are drawn without filtering
     */
    public void draw(Canvas canvas, PdfView pdfView, boolean isCurrent, boolean moving) {
        if (mPage1 == null) {
            return;
        }
        drawRawPage(canvas, pdfView, mPage1, isCurrent, moving);
        if (mPage2 != null) {
            // save/restore keeps the shift from reaching whatever the caller draws next.
            canvas.save();
            canvas.translate(mPage1.getZoomRectF().width(), 0);
            drawRawPage(canvas, pdfView, mPage2, isCurrent, moving);
            canvas.restore();
        }
    }

    protected void drawRawPage(Canvas canvas, PdfView pdfView, PdfRawPage page, boolean isCurrent, boolean moving) {
        page.draw(canvas, pdfView, isCurrent, isCurrent, moving);
        InteractivePage iPage = getInteractivePage(page);
        if (iPage != null) {
            // The scale is the zoomed width over the raw width. It is set on every draw so the
            // objects follow the current zoom.
            iPage.setupScale(Math.round(page.getZoomRectF().width()), page.getRawWidth());
            iPage.draw(canvas, pdfView, false, false, true);
        }
    }

    /** the crosswords etc. of the page; null if it has none or they are not loaded yet */
    protected InteractivePage getInteractivePage(PdfRawPage page) {
        if (!PdfReaderActivity.get().hasInteractiveObjects(page.getIdx())) {
            return null;
        }
        return InteractiveObjectsManager.get().getInteractivePage(page.getIdx());
    }

    /** the rich media at (x, y) of the zoomed page */
    public List<PdfMediaItem> handleRichMediaSingleTap(PdfViewDelegate delegate, float x, float y) {
        List<PdfMediaItem> ret = new ArrayList<PdfMediaItem>();
        if (mPage1 != null) {
            addMediaAt(ret, delegate, mPage1, x, y);
        }
        if (mPage2 != null) {
            // Shifts x so it counts from page 2's left edge. mPage1 is always set when mPage2 is.
            addMediaAt(ret, delegate, mPage2, x - mPage1.getZoomRectF().width(), y);
        }
        return ret;
    }

    private void addMediaAt(List<PdfMediaItem> ret, PdfViewDelegate delegate, PdfRawPage page, float x, float y) {
        List<PdfMediaItem> items = delegate.getMediaForPage(page.getIdx());
        if (items == null) {
            return;
        }
        for (PdfMediaItem mi : items) {
            RectF r = mi.getOnPageRect(page.getZoomRectF().width(), page.getZoomRectF().height());
            if (r != null && r.contains(x, y)) {
                ret.add(mi);
            }
        }
    }

    /** the interactive objects (crosswords) at (x, y) of the zoomed page */
    public List<InteractiveObject> handleInteractiveObjectSingleTap(PdfViewDelegate delegate, float x, float y) {
        List<InteractiveObject> ret = new ArrayList<InteractiveObject>();
        if (mPage1 != null) {
            InteractivePage iPage1 = getInteractivePage(mPage1);
            if (iPage1 != null) {
                ret.addAll(iPage1.objectsAtScaledCoords(x, y, false));
            }
        }
        if (mPage2 != null) {
            InteractivePage iPage2 = getInteractivePage(mPage2);
            if (iPage2 != null) {
                // x is passed unshifted; the true flag tells the objects the point counts from the
                // left page.
                ret.addAll(iPage2.objectsAtScaledCoords(x, y, true));
            }
        }
        return ret;
    }
}
