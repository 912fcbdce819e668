/*
 * Holds one physical page's raw size, derives from it a fit-to-view size and a zoomed rectangle,
 * and draws the page into a canvas from bitmaps served by the view's tile manager. A caller first
 * sizes the page with fitToWidth or fitToHeight, which rebuild the fit rects. It then calls
 * setZoom or resetZoom, which copy or scale those fit rects into the zoom rects that draw uses as
 * its target. draw picks a thumbnail, fit-page tile or large tile for the visible clip, then
 * overlays media items, registers galleries and paints the selected text-search highlight.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaIcon;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;

import java.util.List;

public class PdfRawPage {

    private static final String TAG = "PdfRawPage";

    protected PPDCore mPPDCore;

    protected int mIdx;
    /**
     * Index and number arrays are stored by reference as given to the assing methods and returned
     * the same way by the getters.
     */
    protected int[] mLogicalPageIdx;
    protected int[] mLogicalPageNo;

    /**
     * Integer and float fit sizes are kept in pairs: fitToWidth and fitToHeight set both, and draw
     * compares tile pixel sizes against the integer rect.
     */
    protected int mFitWidth, mFitHeight;
    protected float mFitWidthF, mFitHeightF;
    protected Rect mFitRect = new Rect();
    protected RectF mFitRectF = new RectF();

    protected int mRawWidth, mRawHeight;

    protected PdfLib mPdfLib = null;

    /**
     * A zoom of 1 shows the fit rect unscaled; setZoom raises anything lower to 1.
     */
    protected float mZoom = 1;
    /**
     * Set from setZoom's immediately flag or by lockZoom; only when true does draw request a large
     * high-resolution tile for a zoomed double page.
     */
    protected boolean mIsZoomLocked = false;
    protected Rect mZoomRect = new Rect();
    protected RectF mZoomRectF = new RectF();

    protected Paint mTilePaintSmooth = new Paint();
    protected Paint mTilePaintDefault = new Paint();

    protected Paint mMediaPaint = new Paint();

    /**
     * Reused on each draw to hold the canvas clip, then narrowed by intersect to the part
     * overlapping the zoom rect.
     */
    protected Rect mCurrClipBounds = new Rect();

    /**
     * Shared by every page for black-box media items; configured once in the static initializer.
     */
    protected static Paint mBlackBoxPaint;

    /**
     * Takes the library directly and leaves mPPDCore null, so getPdfLib returns this library. Only
     * the smooth paint filters bitmaps when scaling.
     */
    public PdfRawPage(PdfLib pdfLib, int idx, int rawWidth, int rawHeight) {
        mPdfLib = pdfLib;
        mIdx = idx;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;
        mTilePaintDefault.setAntiAlias(false);
        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    /**
     * Leaves mPdfLib null, so each getPdfLib call asks ppdCore for the library of this page index.
     */
    public PdfRawPage(PPDCore ppdCore, int idx, int rawWidth, int rawHeight) {
        mPPDCore = ppdCore;
        mIdx = idx;
        mRawWidth = rawWidth;
        mRawHeight = rawHeight;
        mTilePaintDefault.setAntiAlias(false);
        mTilePaintSmooth.setAntiAlias(false);
        mTilePaintSmooth.setFilterBitmap(true);
    }

    /**
     * Keeps the fit rects anchored at the origin so setZoom can scale them by multiplying each
     * edge.
     */
    private void resetFitRects() {
        mFitRectF.left = 0;
        mFitRectF.top = 0;
        mFitRectF.right = mFitWidthF;
        mFitRectF.bottom = mFitHeightF;
        mFitRect.left = 0;
        mFitRect.top = 0;
        mFitRect.right = mFitWidth;
        mFitRect.bottom = mFitHeight;
    }

    public void assingLogicalPageIdx(int[] logicalPageIdx) {
        this.mLogicalPageIdx = logicalPageIdx;
    }

    public void assingLogicalPageNumber(int[] logicalPageNo) {
        this.mLogicalPageNo = logicalPageNo;
    }

    public void draw(Canvas canvas, PdfView pdfView, boolean doublePage, boolean landscape, boolean smooth) {
        try {
            PdfTileManager tileManager = pdfView.getTilaManager();
            PdfTileManager.Tile fitPageThumb = tileManager.requestThumbTile(mIdx, pdfView);
            PdfTileManager.Tile fitPageTile = tileManager.requestFitPageTile(mIdx, landscape, doublePage, mFitRect.width(), mFitRect.height(), pdfView);
            // The clip bounds are read before the thumb and fit tiles are used, so the checks
            // below work on the area actually visible.
            canvas.getClipBounds(mCurrClipBounds);

            Paint paint;
            if (smooth) {
                paint = mTilePaintDefault;
            } else {
                paint = mTilePaintSmooth;
            }

            // intersect mutates mCurrClipBounds; with no overlap nothing is drawn for this page,
            // not even media or the search highlight.
            if (mCurrClipBounds.intersect(mZoomRect)) {
                if (doublePage && (mZoom > 1) && mIsZoomLocked) {
                    int renderWidth = mZoomRect.width();
                    int renderHeight = mZoomRect.height();
                    PdfTileManager.Tile currPageTile = tileManager.requestLargePageTile(mIdx, landscape, doublePage, renderWidth, renderHeight, mCurrClipBounds, pdfView);
                    // The large tile is used only if its rendered area contains the whole visible
                    // clip; when it lacks the required rect, the fit tile or thumbnail is first
                    // stretched underneath as a backdrop.
                    if (currPageTile != null && currPageTile.getRenderedRect().contains(mCurrClipBounds)) {
                        if (!currPageTile.coversRequiredRect(mCurrClipBounds)) {
                            if(fitPageTile != null && fitPageTile.getBitmap() != null) {
                                fitPageTile.draw(canvas, mZoomRect, paint);
                            }
                            else if(fitPageThumb != null && fitPageThumb.getBitmap() != null) {
                                fitPageThumb.draw(canvas, mZoomRect, paint);
                            }
                        }
                        currPageTile.draw(canvas, currPageTile.getRenderedRect(), paint);
                    } else {
                        // A re-render for the current clip is requested only when neither a scroll
                        // nor an auto-scroll is in progress; meanwhile the stretched fit tile or
                        // thumbnail fills the zoom rect.
                        if (currPageTile != null && !pdfView.isViewScrollInProgress() && !pdfView.isAutoScrollInProgress()) {
                            currPageTile.setupRenderRectForRequired(mCurrClipBounds);
                            tileManager.requestReRender(currPageTile);
                        }
                        if(fitPageTile != null && fitPageTile.getBitmap() != null) {
                            fitPageTile.draw(canvas, mZoomRect, paint);
                        }
                        else if(fitPageThumb != null && fitPageThumb.getBitmap() != null) {
                            fitPageThumb.draw(canvas, mZoomRect, paint);
                        }
                    }
                } else if(mZoom > 1) {
                    if(doublePage && fitPageTile != null && fitPageTile.getBitmap() != null) {
                        fitPageTile.draw(canvas, mZoomRect, paint);
                    }
                    else if(fitPageThumb != null && fitPageThumb.getBitmap() != null) {
                        fitPageThumb.draw(canvas, mZoomRect, paint);
                    }
                } else if (mZoom == 1) {
                    if (fitPageTile != null  && fitPageTile.getBitmap() != null) {
                        // The fit tile is drawn directly only when its pixel size equals the fit
                        // rect exactly, such as an 800x1131 tile for an 800x1131 rect; any
                        // mismatch falls through to a large tile for the clip.
                        if (fitPageTile.getRenderedRect().width() == mFitRect.width() && fitPageTile.getRenderedRect().height() == mFitRect.height()) {
                            fitPageTile.draw(canvas, mFitRect, paint);
                        } else {
                            PdfTileManager.Tile currPageTile = tileManager.requestLargePageTile(mIdx, landscape, doublePage, mFitRect.width(), mFitRect.height(), mCurrClipBounds, pdfView);
                            if (currPageTile != null && currPageTile.isRendered() && currPageTile.getRenderedRect().contains(mCurrClipBounds)) {
                                currPageTile.draw(canvas, currPageTile.getRenderedRect(), paint);
                            } else {
                                if (currPageTile != null && currPageTile.getBitmap() != null && !pdfView.isViewScrollInProgress() && !pdfView.isAutoScrollInProgress()) {
                                    currPageTile.setupRenderRectForRequired(mCurrClipBounds);
                                    tileManager.requestReRender(currPageTile);
                                }
                                fitPageTile.draw(canvas, mFitRect, paint);
                            }
                        }
                    } else if(fitPageThumb != null  && fitPageThumb.getBitmap() != null) {
                        fitPageThumb.draw(canvas, mFitRect, paint);
                    }
                }

                List<PdfMedia.PdfMediaItem> mediaItems = pdfView.getMediaForPage(mIdx);
                if (mediaItems != null) {

                    mMediaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    mMediaPaint.setAntiAlias(true);
                    mMediaPaint.setStrokeWidth(0);
                    mMediaPaint.setColor(Color.GREEN);
                    mMediaPaint.setAlpha(150);

                    for (PdfMedia.PdfMediaItem mi : mediaItems) {
                        // The media rect comes back in page coordinates scaled to the zoom rect's
                        // size and is shifted by its origin into canvas coordinates.
                        RectF rr = mi.getOnPageRect(mZoomRectF.width(), mZoomRectF.height());
                        rr.offset(mZoomRectF.left, mZoomRectF.top);

                        mi.getOnScreenRect(rr, mCurrClipBounds);

                        PdfMediaIcon mediaIcon = PdfMediaManager.get().getPdfMediaIconByType(mi.getType(), true);

                        if (mi instanceof PdfMedia.PdfBlackBox) {
                            canvas.drawRect(rr, mBlackBoxPaint);
                        } else if (mediaIcon == null || !mediaIcon.draw(canvas, rr, mZoom)) {
                            // no icon drawn: fall back to the default icon, except for articles
                            if (!(mi instanceof PdfMedia.PdfArticleHtml) && !(mi instanceof PdfMedia.PdfArticleJson)) {
                                Bitmap defaultBitmap = PdfMediaManager.get().getDefaultRmIcon(R.drawable.pdf_media_img_default);
                                if (defaultBitmap != null) {
                                    canvas.drawBitmap(defaultBitmap, rr.left, rr.top, null);
                                }
                            }
                        }

                        // Each embedded gallery is registered with the view once; existing gallery
                        // rects are compared by identity so repeated draws add no duplicates.
                        if (mi instanceof PdfMedia.PdfGalleryEmbedded) {
                            boolean calcRect = true;
                            for (int i = 0; i < pdfView.galleryRects.size(); i++) {
                                GalleryRect gr = (GalleryRect) pdfView.galleryRects.get(i);
                                if (gr.getMediaItem() == mi) {
                                    calcRect = false;
                                    break;
                                }
                            }
                            if (calcRect) {
                                GalleryRect gr = new GalleryRect(false, mi);
                                pdfView.addActiveGalleryRect(gr);
                            }
                        }

                        // draw decoration, if any
                        pdfView.drawRichMediaRectDecoration(canvas, mi, rr, mZoom);

                    }
                }
                PdfTextSearchController searchController = PdfReaderActivity.get().getTextSearch();
                // Only the page that owns the selected result, compared by identity, draws its
                // highlight in zoom-rect coordinates.
                if (searchController != null && searchController.getSelectedResult() != null && (searchController.getSelectedResult().getRawPage() == this)) {
                    PdfTextSearchResult pdtsr = searchController.getSelectedResult();
                    pdtsr.draw(canvas, mZoomRectF.width(), mZoomRectF.height(), mZoomRectF.left, mZoomRectF.top);
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The integer width uses integer division, e.g. raw 600x800 fitted to height 1000 gives
     * 1000*600/800 = 750; the float width is computed separately to keep fractions. A raw height
     * of 0 makes the integer division throw ArithmeticException.
     */
    public int fitToHeight(int height) {
        mFitHeight = height;
        int w = mFitHeight * mRawWidth / mRawHeight;
        mFitWidth = w;
        mFitHeightF = (float) height;
        float wf = mFitHeightF * mRawWidth / mRawHeight;
        mFitWidthF = wf;
        resetFitRects();
        return w;
    }

    /**
     * For raw 600x800 fitted to width 750 the height is 800*750/600 = 1000; the float height keeps
     * any fraction the integer one drops.
     */
    public int fitToWidth(int width) {
        mFitWidth = width;
        int h = mRawHeight * mFitWidth / mRawWidth;
        mFitHeight = h;
        mFitWidthF = (float) width;
        float hf = mRawHeight * mFitWidthF / mRawWidth;
        mFitHeightF = hf;
        resetFitRects();
        return h;
    }

    public int getFitHeight() {
        return mFitHeight;
    }

    public float getFitHeightF() {
        return mFitHeightF;
    }

    public Rect getFitRect() {
        return mFitRect;
    }

    public RectF getFitRectF() {
        return mFitRectF;
    }

    public int getFitWidth() {
        return mFitWidth;
    }

    public float getFitWidthF() {
        return mFitWidthF;
    }

    public int getIdx() {
        return this.mIdx;
    }

    public int[] getLogicalPageIdx() {
        return this.mLogicalPageIdx;
    }

    public int[] getLogicalPageNumber() {
        return mLogicalPageNo;
    }

    public PdfLib getPdfLib() {
        // Pages built with a PPDCore resolve their library through it by page index on every call.
        if (mPdfLib == null) {
            return mPPDCore.getPdfLibForPage(mIdx);
        } else {
            return mPdfLib;
        }
    }

    public int getRawHeight() {
        return mRawHeight;
    }

    public int getRawWidth() {
        return mRawWidth;
    }

    public Rect getZoomRect() {
        return mZoomRect;
    }

    public RectF getZoomRectF() {
        return mZoomRectF;
    }

    public boolean isDoublePage() {
        return !isSinglePage();
    }

    public boolean isSinglePage() {
        // A page counts as single only when taller than wide, so square pages count as double.
        return mRawHeight > mRawWidth;
    }

    public void lockZoom() {
        mIsZoomLocked = true;
    }

    public void resetZoom() {
        setZoom(1, true);
    }

    /**
     * For zoom at or below 1 the zoom rects become copies of the fit rects and mZoom is stored as
     * 1, while the immediately flag still sets the lock. Example: fit 0,0,800,1131.5 at zoom 1.5
     * gives float 0,0,1200,1697.25 and integer 0,0,1200,1697.
     */
    public void setZoom(float zoom, boolean immediately) {
        mIsZoomLocked = immediately;
        mZoom = zoom;
        if (zoom <= 1) {
            mZoom = 1;
            mZoomRect.set(mFitRect);
            mZoomRectF.set(mFitRectF);
            return;
        }
        // gfmsl holds the same value just assigned to mZoomRectF.left; each integer edge is the
        // floor of its float edge.
        float gfmsl = mZoomRectF.left = mFitRectF.left * zoom;
        mZoomRectF.top = mFitRectF.top * zoom;
        mZoomRectF.right = mFitRectF.right * zoom;
        mZoomRectF.bottom = mFitRectF.bottom * zoom;
        mZoomRect.left = (int) Math.floor(gfmsl);
        mZoomRect.top = (int) Math.floor(mZoomRectF.top);
        mZoomRect.right = (int) Math.floor(mZoomRectF.right);
        mZoomRect.bottom = (int) Math.floor(mZoomRectF.bottom);
    }

    static {
        // Gray fill used for black-box media items in draw.
        mBlackBoxPaint = new Paint();
        mBlackBoxPaint.setColor(Color.GRAY);
        mBlackBoxPaint.setStyle(Paint.Style.FILL);
    }
}
