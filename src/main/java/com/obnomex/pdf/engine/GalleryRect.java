package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfGallery;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfPhoto;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The images of a photo or gallery item drawn by a {@link PdfView}: embedded in the item's rect on the
 * page, or fullscreen over the page. Swiping shows the next or previous image.
 */
public class GalleryRect {

    private static final float SWITCH_FLING_VELOCITY = 500f;

    /**
     * One fullscreen gallery at most, shared by all views; null when none is shown.
     */
    private static GalleryRect smActiveFullscreenGallery;

    private static Paint smFullscreenBgPaint = new Paint();
    private static Paint smImagePaint = new Paint();
    static {
        smFullscreenBgPaint.setColor(Color.BLACK);
        smFullscreenBgPaint.setStyle(Paint.Style.FILL);
        smImagePaint.setFilterBitmap(true);
    }

    protected boolean mFullscreen;
    protected PdfMediaItem mMediaItem;
    protected List<File> mFiles = new ArrayList<File>();
    protected int mCurrIdx = 0;
    /** the horizontal offset of the images while swiping */
    protected float mScrollX = 0;
    protected boolean mSwiping = false;
    /** the rect of the gallery as drawn last (page coordinates when embedded, view coordinates when fullscreen) */
    protected RectF mRect = new RectF();
    private RectF mImageRect = new RectF();
    private Rect mBitmapRect = new Rect();

    public GalleryRect(boolean fullscreen, PdfMediaItem mediaItem) {
        this(fullscreen, mediaItem, 0);
    }

    public GalleryRect(boolean fullscreen, PdfMediaItem mediaItem, int currIdx) {
        mFullscreen = fullscreen;
        mMediaItem = mediaItem;
        if (mediaItem instanceof PdfGallery) {
            for (PdfPhoto photo : ((PdfGallery) mediaItem).getPhotos()) {
                mFiles.add(photo.getImageFile());
            }
        } else if (mediaItem instanceof PdfPhoto) {
            mFiles.add(((PdfPhoto) mediaItem).getImageFile());
        }
        // A start index out of range is ignored, and the first image is shown.
        if (currIdx >= 0 && currIdx < mFiles.size()) {
            mCurrIdx = currIdx;
        }
    }

    public static void setActiveFullscreenGallery(GalleryRect gallery) {
        smActiveFullscreenGallery = gallery;
    }

    public static GalleryRect getCurrActiveFullscreenGallery() {
        return smActiveFullscreenGallery;
    }

    public boolean isFullscreen() {
        return mFullscreen;
    }

    public PdfMediaItem getMediaItem() {
        return mMediaItem;
    }

    public int getCurrIdx() {
        return mCurrIdx;
    }

    /**
     * Draws the gallery: fullscreen into the canvas of the view, embedded into the canvas of the page
     * (translated to the page's top left).
     *
     * @return true while the images are swiped (the view draws the next frame)
     */
    public boolean draw(Canvas canvas, PdfView pdfView) {
        // Nothing is drawn if the rect can not be placed, or if the item is neither a photo nor a
        // gallery and so has no files.
        if (!updateRect(pdfView) || mFiles.isEmpty()) {
            return false;
        }
        canvas.save();
        // The clip keeps the neighbouring image from spilling outside the gallery while swiping.
        canvas.clipRect(mRect);
        if (mFullscreen) {
            canvas.drawRect(mRect, smFullscreenBgPaint);
        }
        drawImage(canvas, pdfView, mCurrIdx, mScrollX);
        // A negative offset brings in the next image one rect width to the right, and a positive
        // one brings in the previous image from the left. Example: width 300 and offset -100 put
        // the current image at -100 and the next at +200.
        if (mScrollX < 0 && mCurrIdx + 1 < mFiles.size()) {
            drawImage(canvas, pdfView, mCurrIdx + 1, mScrollX + mRect.width());
        } else if (mScrollX > 0 && mCurrIdx > 0) {
            drawImage(canvas, pdfView, mCurrIdx - 1, mScrollX - mRect.width());
        }
        canvas.restore();
        return mSwiping;
    }

    private boolean updateRect(PdfView pdfView) {
        if (mFullscreen) {
            mRect.set(pdfView.getCanvasRect());
            return !mRect.isEmpty();
        }
        int rawPageIdx = mMediaItem.getRawPageIdx();
        PdfReaderActivity activity = PdfReaderActivity.get();
        PdfRawPage[] pages = activity.getAllPdfRawPages();
        PdfViewPage viewPage = activity.getViewPageOfRawPage(rawPageIdx);
        // The item's page must exist and be shown in a view page.
        if (rawPageIdx < 0 || rawPageIdx >= pages.length || viewPage == null) {
            return false;
        }
        RectF zoomRect = pages[rawPageIdx].getZoomRectF();
        mRect.set(mMediaItem.getOnPageRect(zoomRect.width(), zoomRect.height()));
        // Embedded: the rect is in zoomed page size, shifted by the raw page's left inside its
        // view page.
        mRect.offset(viewPage.getRawPageLeft(rawPageIdx), 0);
        return !mRect.isEmpty();
    }

    private void drawImage(Canvas canvas, PdfView pdfView, int idx, float offsetX) {
        Rect canvasRect = pdfView.getCanvasRect();
        // Always requested at canvas size, with the view as listener. While the tile is not ready,
        // this image is skipped for the frame.
        PdfTileManager.Tile tile = pdfView.getTilaManager().requestGalleryFileTile(mFiles.get(idx), idx, canvasRect.width(), canvasRect.height(), pdfView);
        Bitmap bitmap = tile != null ? tile.getBitmap() : null;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // fit the image into the rect, centered
        float scale = Math.min(mRect.width() / bitmap.getWidth(), mRect.height() / bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        mImageRect.set(0, 0, w, h);
        mImageRect.offset(mRect.centerX() - w / 2 + offsetX, mRect.centerY() - h / 2);
        mBitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, mBitmapRect, mImageRect, smImagePaint);
    }

    private boolean contains(float dx, float dy, MotionEvent e) {
        if (e == null) {
            return false;
        }
        // The fullscreen rect is in view coordinates, so the event is used as is. The embedded
        // rect is in page coordinates, so the event is shifted by the page offset.
        if (mFullscreen) {
            return mRect.contains(e.getX(), e.getY());
        }
        return mRect.contains(e.getX() + dx, e.getY() + dy);
    }

    /** switches to the image next to the current one in the direction of the swipe */
    private void switchImage(boolean next) {
        if (next && mCurrIdx + 1 < mFiles.size()) {
            mCurrIdx++;
        } else if (!next && mCurrIdx > 0) {
            mCurrIdx--;
        }
        mScrollX = 0;
        mSwiping = false;
    }

    /**
     * @param dx, dy the offset of the page's top left in the view (negated)
     * @return true if the tap hit the gallery
     */
    public boolean onDoubleTap(float dx, float dy, MotionEvent e) {
        return contains(dx, dy, e);
    }

    public boolean onScroll(float dx, float dy, MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A single image does not swipe, and the scroll must have started inside the gallery.
        if (mFiles.size() < 2 || !contains(dx, dy, e1)) {
            return false;
        }
        mSwiping = true;
        // GestureDetector's distanceX is the last position minus the current one, so subtracting
        // it makes the images follow the finger.
        mScrollX -= distanceX;
        return true;
    }

    public boolean onFling(float dx, float dy, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mFiles.size() < 2 || !contains(dx, dy, e1) || Math.abs(velocityX) < SWITCH_FLING_VELOCITY) {
            return false;
        }
        // A fling to the left (negative velocity) shows the next image.
        switchImage(velocityX < 0);
        return true;
    }

    public void onAllTouchReleased() {
        if (!mSwiping) {
            return;
        }
        // A swipe of more than a third of the width switches the image, and a shorter one snaps
        // back. Example: with width 300, more than 100 px switches.
        if (Math.abs(mScrollX) > mRect.width() / 3) {
            switchImage(mScrollX < 0);
        } else {
            mScrollX = 0;
            mSwiping = false;
        }
    }
}
