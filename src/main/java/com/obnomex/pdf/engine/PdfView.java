/*
 * Shows one PdfViewPage that the user can zoom and pan, and lets the user cut out a rectangle or a
 * freehand region of it as a bitmap. Touches go through a GestureDetector and a
 * ScaleGestureDetector into the callbacks below. Those callbacks move or resize mRect, the page's
 * on-screen rectangle, and pass it through applyCanvasBoundsToRect, then post a redraw. onDraw
 * drives both the double-tap auto-zoom and the fling by reposting invalidations until each one
 * finishes. onDraw also lays out the page through resetIfNeeded, draws the page and gallery
 * overlays, and draws the cut-mode overlay on top. The effective zoom is the committed mZoom times
 * the gesture's mScale. setDelegate must be called before the first draw or touch, because those
 * paths read the delegate.
 */
package com.obnomex.pdf.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsCompat;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfGallery;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfGalleryEmbedded;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfPhoto;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.CrosswordUIHelper;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager.InteractivePage;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.Crossword.CELL_TYPE;
import com.obnomex.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The view is the listener for its own gesture, scale, tile, click and PPD callbacks, so all input
 * and readiness events end up in the methods below.
 */
public final class PdfView extends FrameLayout implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener, PdfTileListener, View.OnClickListener, PdfPPDService.PPDListener{

    private static final String TAG = "PdfView";
    private static final String TAG_TOUCH = "PdfViewTouch";
    private static final boolean DBG = false;
    private static final boolean DBG_TOUCH = false;
    /**
     * In onFling, the slower axis is zeroed when the faster axis exceeds it by more than this
     * factor. For example, with velocityX 1000 and velocityY 200: 1000 > 600, so the fling becomes
     * purely horizontal.
     */
    private static final float FLING_DIRECTION_SPEED_FACTOR = 3f;
    /**
     * Duration over which getAutoZoomAnimTimeFrac rises from 0 to 1.
     */
    private static final float AUTO_ZOOM_ANIM_TIME_MS = 600f;

    /**
     * Interaction modes held in mMode. Only MODE_VIEW allows panning and zooming; the two cut
     * modes reuse the scroll and tap gestures for cutting.
     */
    public final static int MODE_VIEW = 0;
    public final static int MODE_CUT_RECT = 1;
    public final static int MODE_CUT_FREE = 2;

    /**
     * Records which canvas edges the page rectangle was pushed against by the last
     * applyCanvasBoundsToRect call. Double-tap pivoting and edge handover to the parent read these
     * flags.
     */
    class BoundHits{
        boolean hitLeft = false;
        boolean hitTop = false;
        boolean hitRight = false;
        boolean hitBottom = false;
        void reset(){
            this.hitLeft = false;
            this.hitTop = false;
            this.hitRight = false;
            this.hitBottom = false;
        }

        @Override
        public String toString() {
            return "BoundHits [left=" + hitLeft + ", top=" + hitTop + ", right=" + hitRight + ", bottom="
                    + hitBottom + "]";
        }
    }

    /**
     * Computed in the constructor as (dpi + dpi) / 320, so a 320 dpi screen gives 2. It scales the
     * scroll dead zone and the per-event scroll cap.
     */
    private float mDensity = 1;
    /**
     * Size of the scroll dead zone, 10 × density. Scroll deltas are swallowed until their running
     * sum reaches this magnitude.
     */
    private float mScrollFilterVal;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Delay in milliseconds between animation frames posted from onDraw, giving at most about 100
     * redraws per second.
     */
    private static final int MIN_FRAME_INTERVAL = 10;

    /**
     * Fraction of the canvas width or height, measured from an edge, inside which a double-tap
     * snaps its zoom pivot to that edge.
     */
    private static final float DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT = 0.2f;
    private boolean mDoubleTapOptimalZoomEnabled = false; //Optional
    private Scroller mScroll;
    /**
     * Cap on one scroll step, 40 × density pixels, so a single jumpy event cannot throw the page
     * far.
     */
    private float MAX_SINGLE_SCROLL_EVENT_DISTANCE;

    /**
     * Horizontal dpi scaled by a resource integer. resetIfNeeded turns it into MAX_ZOOM_FACTOR
     * through page.getZoomFactor.
     */
    private float MAX_ZOOM_WIDTH_PX;
    /**
     * Running sums used by getFilteredDx and getFilteredDy. They are clamped to ±mScrollFilterVal
     * and kept between gestures.
     */
    private float mScrollFilterDx = 0;
    private float mScrollFilterDy = 0;
    private PdfViewDelegate mDelegate = null;
    /**
     * The page's current rectangle in view pixels at the effective zoom. Drawing translates the
     * canvas to its top-left corner, and touch coordinates are made page-relative by subtracting
     * that corner.
     */
    private RectF mRect = new RectF();
    /**
     * Chooses whether a page wider than the view starts aligned to its left or right edge after a
     * full reset.
     */
    private boolean mResetToLeft = true;
    private BoundHits mBoundHits = new BoundHits();
    /**
     * The page's fit rectangle at zoom 1. applyScale and onScale rebuild mRect by multiplying it
     * by the new zoom.
     */
    private RectF mFitRect = new RectF();
    /**
     * The view's own bounds, (0,0,width,height). An empty value, or one that no longer matches the
     * measured size, makes resetIfNeeded lay the page out again.
     */
    private Rect mCanvasRect = new Rect();
    private int mMode = MODE_VIEW;
    private boolean mViewScaleInProgress = false;
    private boolean mViewScrollInProgress = false;
    /** Number of scroll events to be ignored after a scale gesture ended **/
    private int mOnScrollEventIgnoreCount = 0;
    private boolean mPortraitFitWidthOnly;
    private float mScalePrevFx = 0;
    private float mScalePrevFy = 0;
    private float mScaleFx = 0;
    private float mScaleFy = 0;
    /**
     * Transient factor from the current pinch or auto-zoom, relative to mZoom. It is folded into
     * mZoom and reset to 1 when the gesture or animation ends.
     */
    private float mScale = 1f;
    /**
     * Committed zoom level. getCurrScaledZoom multiplies it by mScale.
     */
    private float mZoom = 1f;
    private boolean mAutoScrollInProgress = false;
    private boolean mAutoZoomInProgress = false;
    /**
     * Absolute zoom level the running auto-zoom animates toward, not a factor relative to the
     * current zoom.
     */
    private float mAutoZoomTargetZoomFactor = 1f;
    private long mAutoZoomAnimStart = 0;
    private float mAutoZoomFpx = 0;// Zoom focus point X
    private float mAutoZoomFpy = 0;// Zoom focus point Y
    /**
     * Static, so every PdfView shares one cut-options overlay looked up from the activity root.
     * resetStatics clears it, which forces setupCutOptBtns to look all the buttons up again.
     */
    private static ViewGroup mCutFinalOpts;

    private Interpolator mAutoZoomInterpolator;

    private long mLastDrawTime = 0;

    /**
     * Static buttons inside the shared cut-options overlay. onClick recognises them by reference.
     */
    private static View mCutFinalCloseBtn;
    private static View mCutFinalCopyShareBtn;
    private static View mCutFinalToBookmarksBtn;

    private boolean mScaleEventTracked = false;
    private boolean mOverlayToggleEnabled = true;
    /**
     * Pointer count of the previous touch event. onTouchEvent uses it on the final ACTION_UP to
     * detect that a second finger was just lifted.
     */
    private int mLastTouchDownPointerCount = 0;
    /**
     * Set by onScaleEnd after a real pinch, so that the pinch's final finger lift is not also
     * taken as a two-finger tap.
     */
    private boolean mSkipOne2FingerTap = false;
    /**
     * Zoom level a double-tap zooms to. resetIfNeeded recalculates it from the page, so the
     * initial 2 is only used before the first layout.
     */
    private float DOUBLE_TAP_ZOOM_FACTOR = 2;
    private float DOUBLE_TAP_ZOOM_WIDTH_PX;
    /**
     * Upper limit on the effective zoom, recalculated in resetIfNeeded and enforced through
     * limitMaxScale during pinches.
     */
    private float MAX_ZOOM_FACTOR = 3;

    /**
     * Duplicates are skipped through contains. A fullscreen gallery is appended last, so
     * reverse-order touch loops reach it first and it is drawn after the page. Non-fullscreen
     * galleries are inserted at the front.
     */
    public void addActiveGalleryRect(GalleryRect gallery) {
        if(!galleryRects.contains(gallery)) {
            if (gallery.isFullscreen()) {
                this.galleryRects.add(gallery);
                GalleryRect.setActiveFullscreenGallery(gallery);
            } else {
                this.galleryRects.add(0, gallery);
            }
        }
    }
    ArrayList<GalleryRect> galleryRects = new ArrayList<>();

    /**
     * Clamps the rectangle to the canvas on each axis and resets the hit flags first. When the
     * page fits on an axis it is centred. For example, with a canvas 1080 wide and a rect 800 wide
     * centred at 300, diffCenter = 240, so the rect moves right by 240 and only hitRight is set.
     * When the page is wider than the canvas, a gap at either side is closed by snapping that edge
     * to the canvas, with 1px slack for rounding.
     */
    protected void applyCanvasBoundsToRect(RectF rect, BoundHits boundHits){
        boundHits.reset();
        //Shift to middle / apply bounds
        if(rect.width() <= this.mCanvasRect.width()){// Pdf NARROWER than CANVAS => Horiz. CENTER
            int diffCenter = this.mCanvasRect.centerX() - (int)Math.floor(rect.centerX());
            rect.offset(diffCenter, 0);
            boundHits.hitLeft = diffCenter <= 1;//+1 margin due rounding
            boundHits.hitRight = diffCenter >= -1;//+1 margin due rounding
        }else { // Pdf WIDER than CANVAS => Horiz. BORDER DETECT
            if(rect.left >= this.mCanvasRect.left-1) {
                rect.offset(this.mCanvasRect.left-rect.left, 0);
                boundHits.hitLeft = true;
            }
            if(rect.right <= this.mCanvasRect.right+1) {
                rect.offset(this.mCanvasRect.right-rect.right, 0);
                boundHits.hitRight = true;
            }
        }

        if(rect.height() <= this.mCanvasRect.height()){// Pdf SMALLER than CANVAS => Vert. CENTER
            // Same rule as the horizontal pass: centre when the page is shorter than the canvas,
            // otherwise close any gap at the top or bottom.
            int diffCenter = this.mCanvasRect.centerY() - (int)Math.floor(rect.centerY());
            rect.offset(0, diffCenter);
            boundHits.hitTop = diffCenter <= 1;
            boundHits.hitBottom = diffCenter >= -1;
        }else{// Pdf LARGER than CANVAS => Vert. BORDER DETECT
            if(rect.top >= this.mCanvasRect.top-1){
                rect.offset(0, this.mCanvasRect.top-rect.top);
                boundHits.hitTop = true;
            }
            if(rect.bottom <= this.mCanvasRect.bottom+1){
                rect.offset(0, this.mCanvasRect.bottom-rect.bottom);
                boundHits.hitBottom = true;
            }
        }
    }

    /**
     * Sets mScale to scaleBy and keeps the page point under (scaleCenterWin, scaleCenterWin2)
     * fixed. currZoom and the focus offsets are captured before mScale changes, so this order
     * matters. For example, at zoom 1 with left 0 and focus x 500, fdwx = 500; at a new zoom of 2
     * the left edge becomes 500 − 500/1·2 = −500.
     */
    public void applyScale(final float scaleBy, final float scaleCenterWin, final float scaleCenterWin2){
        float currZoom = getCurrScaledZoom();
        mScale = scaleBy;
        float fdwx = scaleCenterWin-mRect.left;
        float fdwy = scaleCenterWin2-mRect.top;
        float newZoom = getCurrScaledZoom();
        mRect.left = mFitRect.left * newZoom;
        mRect.top = mFitRect.top * newZoom;
        mRect.right = mFitRect.right * newZoom;
        mRect.bottom = mFitRect.bottom * newZoom;
        mRect.offsetTo(scaleCenterWin-fdwx/currZoom*newZoom, scaleCenterWin2 - fdwy/currZoom*newZoom);
        applyCanvasBoundsToRect(mRect, mBoundHits);
    }

    /**
     * Keeps the cut rectangle inside the canvas. It first shrinks the rectangle to at most the
     * canvas size, so that the following shifts can always fit it, and then moves each edge back
     * inside. Finally it rebuilds the four corner handles as squares centred on the corners.
     */
    public void assureCutRectInCanvasBounds(){
        if(mCanvasRect== null)
            return;

        if(mCurrCutRect.width()> mCanvasRect.width())
            mCurrCutRect.right = mCurrCutRect.left + mCanvasRect.width();
        if(mCurrCutRect.height()> mCanvasRect.height())
            mCurrCutRect.bottom = mCurrCutRect.top + mCanvasRect.height();

        if(mCurrCutRect.right>mCanvasRect.right)
            mCurrCutRect.offset(mCanvasRect.right-mCurrCutRect.right, 0);
        if(mCurrCutRect.top<mCanvasRect.top)
            mCurrCutRect.offset(0, mCanvasRect.top-mCurrCutRect.top);
        if(mCurrCutRect.left<mCanvasRect.left)
            mCurrCutRect.offset(mCanvasRect.left-mCurrCutRect.left, 0);
        if(mCurrCutRect.bottom>mCanvasRect.bottom)
            mCurrCutRect.offset(0, mCanvasRect.bottom-mCurrCutRect.bottom);
        // The handle rectangles extend half the corner dimension to each side of the corner point.
        int btnSize = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth) >> 1;
        mCurrCutRectTL.set(mCurrCutRect.left - btnSize, mCurrCutRect.top - btnSize,
                mCurrCutRect.left + btnSize, mCurrCutRect.top + btnSize);
        mCurrCutRectTR.set(mCurrCutRect.right - btnSize, mCurrCutRect.top - btnSize,
                mCurrCutRect.right + btnSize, mCurrCutRect.top + btnSize);
        mCurrCutRectBL.set(mCurrCutRect.left - btnSize, mCurrCutRect.bottom - btnSize,
                mCurrCutRect.left + btnSize, mCurrCutRect.bottom + btnSize);
        mCurrCutRectBR.set(mCurrCutRect.right - btnSize, mCurrCutRect.bottom - btnSize,
                mCurrCutRect.right + btnSize, mCurrCutRect.bottom + btnSize);
    }

    /**
     * Cut rectangle in view coordinates. In rect mode it is null until the first drawCutRect
     * creates it. In free mode it is set to the closed path's bounds when the finger lifts.
     */
    private RectF mCurrCutRect;

    private static Bitmap mCutRectCornerBitmap;

    /**
     * Touch targets for the four corner handles. They are recreated by drawCutRect and reset in
     * place by assureCutRectInCanvasBounds.
     */
    private RectF mCurrCutRectTL, mCurrCutRectTR, mCurrCutRectBL, mCurrCutRectBR;

    /**
     * The handle being dragged, compared by reference against the four handle rects. It is null
     * when no corner is held, and onAllTouchReleased clears it.
     */
    private RectF mCurrCutRectScrollingCorner;
    /**
     * Static paints shared by all instances: a yellow stroke for the freehand path, a
     * half-transparent black fill for the shaded area outside the cut, and a grey outline for the
     * cut rectangle.
     */
    private static Paint mCutFreePathPaint = new Paint();
    private static Paint mCutRegionMarkPaint = new Paint();
    private static Paint mCutRectPaint;
    static{
        mCutFreePathPaint.setStyle(Paint.Style.STROKE);
        mCutFreePathPaint.setStrokeWidth(4);
        mCutFreePathPaint.setColor(Color.YELLOW);

        mCutRegionMarkPaint.setColor(Color.BLACK);
        mCutRegionMarkPaint.setStyle(Paint.Style.FILL);
        mCutRegionMarkPaint.setAlpha(128);

        mCutRectPaint = new Paint();
        mCutRectPaint.setStyle(Paint.Style.STROKE);
        mCutRectPaint.setStrokeWidth(2);
        mCutRectPaint.setColor(Color.GRAY);
    }

    private static Bitmap mCutRectIconBitmap;
    private static Bitmap mCutFreeIconBitmap;
    private RectF mCutBouncingIconRect;
    /**
     * Starts as an empty rect, so contains() is false until drawBouncingCutIcon first computes the
     * real touch area at the top-right.
     */
    private RectF mCutBouncingIconRectTouchRect = new RectF(-1,-1,-1,-1);
    private Rect mTmpRect = new Rect();
    private Rect mCutIconRect = new Rect();
    /**
     * Draws the cut-mode icon near the top-right corner with a pulsing scale. It also posts the
     * next frame, so the pulse keeps animating for as long as a cut mode is drawn. The icons and
     * the icon rects are created once, and the touch rect uses the first canvas width seen.
     */
    private void drawBouncingCutIcon(Canvas canvas, boolean isRectMode){
        if(mCutRectIconBitmap == null){
            mCutRectIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_pdf_rectcut_rr);
        }
        if(mCutFreeIconBitmap == null){
            mCutFreeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_pdf_freecut_rr);
        }
        if(mCutBouncingIconRect == null){
            int btnSize = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeCancelRectWidth) >> 1;
            mCutBouncingIconRect = new RectF(-btnSize-0, -btnSize-0, btnSize+0, btnSize+0);
            float touchSize = btnSize * 3.4f;
            mCutBouncingIconRectTouchRect = new RectF(canvas.getWidth()+0-touchSize, 0, canvas.getWidth()+0, touchSize);
        }
        canvas.save();
        // Puts the icon's centre 0.8 × its size in from the right edge and down from the top.
        canvas.translate(canvas.getWidth() + 0 - mCutBouncingIconRect.width() * 0.8f, 0 + mCutBouncingIconRect.height() * 0.8f);
        // The scale repeats every second. At 500 ms into the second it is 1 + 500·0.2/1000 = 1.1,
        // rising from 1.0 to just under 1.2.
        long dxBounce = System.currentTimeMillis() %1000L;
        float scaleBounde = 1 + (dxBounce * 0.2f)/1000;
        canvas.scale(scaleBounde, scaleBounde);
        Bitmap iconBitmap = isRectMode ? mCutRectIconBitmap : mCutFreeIconBitmap;
        mCutIconRect.set(0,0, iconBitmap.getWidth(), iconBitmap.getHeight());
        canvas.drawBitmap(iconBitmap, mCutIconRect, mCutBouncingIconRect, null);
        canvas.restore();
        postInvalidateDelayed(MIN_FRAME_INTERVAL);
     }
    /**
     * Drops the cut rectangle, hides the shared options, returns to view mode and tells the
     * activity the cut ended.
     */
    private void cancelCutMode() {
        mCurrCutRect = null;
        if(mCutFinalOpts != null)
            mCutFinalOpts.setVisibility(View.INVISIBLE);
        mMode = MODE_VIEW;
        postInvalidate();
        PdfReaderActivity.get().onPdfViewCutModeFinished();
    }

    /**
     * On first use this creates a square whose side is half the canvas width and centres it. For
     * example, on a 1080×1920 canvas the side is 540, the left is 270 and the top is 960 − 270 =
     * 690. It then shades everything outside the square and draws the outline and the four corner
     * bitmaps.
     */
    private void drawCutRect(Canvas canvas){
       if(mCurrCutRect == null){
            this.mCurrCutRect = new RectF(0, 0, canvas.getWidth()>>1, canvas.getWidth()>>1);
            mCurrCutRect.offsetTo(canvas.getWidth()>>2, (canvas.getHeight() >> 1)-(canvas.getWidth() >> 2));
            int btnSize = getResources().getDimensionPixelSize(R.dimen.pdfOverlayCutModeRectCornerWidth) >> 1;
            this.mCurrCutRectTL = new RectF(mCurrCutRect.left - btnSize, mCurrCutRect.top - btnSize, mCurrCutRect.left + btnSize, mCurrCutRect.top + btnSize);
            this.mCurrCutRectTR = new RectF(mCurrCutRect.right - btnSize, mCurrCutRect.top - btnSize, mCurrCutRect.right + btnSize, mCurrCutRect.top + btnSize);
            this.mCurrCutRectBL = new RectF(mCurrCutRect.left - btnSize, mCurrCutRect.bottom - btnSize, mCurrCutRect.left + btnSize, mCurrCutRect.bottom + btnSize);
            this.mCurrCutRectBR = new RectF(mCurrCutRect.right - btnSize, mCurrCutRect.bottom - btnSize, mCurrCutRect.right + btnSize, mCurrCutRect.bottom + btnSize);
        }
        if(mCutRectCornerBitmap == null)
            mCutRectCornerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_cut_rect_corner);
        canvas.save();
        canvas.clipRect(mCanvasRect);
        mTmpRect.set((int)mCurrCutRect.left, (int)mCurrCutRect.top, (int)mCurrCutRect.right, (int)mCurrCutRect.bottom);
        fillCanvasExcludinggRect(canvas, mTmpRect, mCutRegionMarkPaint);
        canvas.drawRect(mCurrCutRect, mCutRectPaint);
        // The corner bitmaps are centred on each corner by subtracting half their size.
        int baseHalfW = mCutRectCornerBitmap.getWidth()>>1;
        int baseHalfH = mCutRectCornerBitmap.getHeight()>>1;
        canvas.drawBitmap(mCutRectCornerBitmap, mCurrCutRect.left-baseHalfW, mCurrCutRect.top-baseHalfH, null);
        canvas.drawBitmap(mCutRectCornerBitmap, mCurrCutRect.right-baseHalfW, mCurrCutRect.top-baseHalfH, null);
        canvas.drawBitmap(mCutRectCornerBitmap, mCurrCutRect.right-baseHalfW, mCurrCutRect.bottom-baseHalfH, null);
        canvas.drawBitmap(mCutRectCornerBitmap, mCurrCutRect.left-baseHalfW, mCurrCutRect.bottom-baseHalfH, null);
        canvas.restore();
    }

    /**
     * Shades the canvas around a hole. The top and bottom bands span the full width, while the
     * left and right bands cover only the hole's height, so no area is painted twice and the
     * half-transparent shade stays even.
     */
    private void fillCanvasExcludinggRect(Canvas canvas, Rect rect, Paint markPaint){
        canvas.save();
        //Top + Bottom
        canvas.drawRect(0, 0, canvas.getWidth(), rect.top, markPaint);
        canvas.drawRect(0, rect.bottom, canvas.getWidth(), canvas.getHeight(), markPaint);
        //Left + Right
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, markPaint);
        canvas.drawRect(rect.right, rect.top, canvas.getWidth(), rect.bottom, markPaint);
        canvas.restore();
    }

    public Rect getCanvasRect() {
        return mCanvasRect;
    }

    /**
     * The floor at 1 stops a pinch from shrinking the page below its fitted size.
     */
    private float getCurrScaledZoom(){
        float zoom = this.mZoom*mScale;
        if(zoom < 1){
            zoom = 1;
        }
        return zoom;
    }

    //Keeps the resulting zoom at or below MAX_ZOOM_FACTOR
    private float limitMaxScale(float scale){
        // For example, with MAX_ZOOM_FACTOR 3 and mZoom 2, a pinch factor above 1.5 is capped at
        // 1.5.
        float maxScale = MAX_ZOOM_FACTOR / mZoom;
        if(scale > maxScale){
            return maxScale;
        }
        return scale;
    }

    /**
     * Returns 0 when no auto-zoom is running. Otherwise it returns the elapsed fraction of
     * AUTO_ZOOM_ANIM_TIME_MS, capped at 1; for example, 300 ms in gives 0.5. onDraw ends the
     * animation exactly when this returns 1.
     */
    public float getAutoZoomAnimTimeFrac(){
        if(!mAutoZoomInProgress){
            return 0;
        }
        float frac = (System.currentTimeMillis() - mAutoZoomAnimStart) / AUTO_ZOOM_ANIM_TIME_MS;
        if(frac > 1){
            return 1;
        }
        return frac;
    }

    /**
     * Dead-zone filter. It returns 0 while the running sum stays within ±mScrollFilterVal. Once
     * the sum reaches the limit it is pinned there, and each further step in that direction passes
     * through whole. For example, with a threshold of 20, steps of 8 and 8 return 0 and the next 8
     * returns 8. Reversing direction then needs 40 pixels of travel before anything passes.
     */
    protected float getFilteredDx(float xPx){
        mScrollFilterDx += xPx;
        if(mScrollFilterDx >= mScrollFilterVal) {
            mScrollFilterDx = mScrollFilterVal;
            return xPx;
        }else if(mScrollFilterDx <= -mScrollFilterVal) {
            mScrollFilterDx = -mScrollFilterVal;
            return xPx;
        }else {
            return 0;
        }
    }

    /**
     * Vertical counterpart of getFilteredDx, with its own running sum.
     */
    protected float getFilteredDy(float yPx){
        mScrollFilterDy += yPx;
        if(mScrollFilterDy >= mScrollFilterVal) {
            mScrollFilterDy = mScrollFilterVal;
            return yPx;
        }else if(mScrollFilterDy <= -mScrollFilterVal) {
            mScrollFilterDy = -mScrollFilterVal;
            return yPx;
        }else {
            return 0;
        }
    }

    public List<PdfMediaItem> getMediaForPage(int pageIdx){
        return mDelegate.getMediaForPage(pageIdx);
    }

    public void drawRichMediaRectDecoration(Canvas canvas, PdfMediaItem item, RectF rect, float zoom) {
    }

    public PdfTileManager getTilaManager(){
        return mDelegate.getTileManager();
    }

    public boolean isAutoScrollInProgress() {
        return mAutoScrollInProgress;
    }

    public boolean isAutoZoomInProgress() {
        return mAutoZoomInProgress;
    }

    public boolean isCutModeActive(){
        return mMode == MODE_CUT_RECT || mMode == MODE_CUT_FREE;
    }

    public boolean isViewScaleInProgress() {
        return mViewScaleInProgress;
    }

    public boolean isViewScrollInProgress() {
        return mViewScrollInProgress;
    }

    /**
     * The activity gets the first chance to handle the tap. In cut modes the tap is swallowed. In
     * view mode it toggles the overlay, if toggling is enabled.
     */
    public boolean on2FingerTapConfirmed(){
        Log.i(TAG_TOUCH, "on2FingerTapConfirmed()");
        if(PdfReaderActivity.get().pdfView2FingerTapOverride(this)){
            return true;
        }
        if(mMode != MODE_VIEW){
            return true;
        }
        if(mOverlayToggleEnabled){
            if(mDelegate.isOverlayShown())
                mDelegate.hideOverlay();
            else
                mDelegate.showOverlay();
        }

        return true;
    }

    /**
     * Runs when the last finger lifts. It returns touch interception to the parent, clears the
     * gesture flags and notifies galleries. In rect mode it ends the corner or move drag and shows
     * the options. In free mode, if a path was drawn, it closes the path, stores its bounds as the
     * cut rectangle, marks it closed and shows the options.
     */
    protected void onAllTouchReleased(){
        getParent().requestDisallowInterceptTouchEvent(false);
        mViewScaleInProgress = false;
        mViewScrollInProgress = false;

        richMediaHandleAllTouchReleased();

        switch(mMode){
            default:
            case MODE_VIEW:
                break;
            case MODE_CUT_RECT:
                mCutRectIsScrolling = false;
                mCurrCutRectScrollingCorner = null;
                if (mCutFinalOpts != null)
                    mCutFinalOpts.setVisibility(View.VISIBLE);
                break;
            case MODE_CUT_FREE:
                if(!mCurrCutPath.isEmpty()){
                    this.mCurrCutPath.close();
                    this.mCurrCutRect = new RectF();
                    this.mCurrCutPath.computeBounds(mCurrCutRect, true);
                    mCurrCutPathClosed = true;
                    if (mCutFinalOpts != null)
                        mCutFinalOpts.setVisibility(View.VISIBLE);
                }
                break;
        }
        postInvalidate();
    }

    /**
     * Returns true when back cancelled an active cut mode, so the caller should not handle back as
     * well.
     */
    public boolean onBackPressed() {
        if(mMode == MODE_CUT_RECT || mMode == MODE_CUT_FREE){
            cancelCutMode();
            return true;
        }
        return false;
    }

    /**
     * The override codes passed to the activity are 0 for cancel, 2 for share and 1 for bookmark.
     * When the activity handles the click, this view changes nothing.
     */
    @Override
    public void onClick(View v) {
        if(v == mCutFinalCloseBtn){
            boolean override = PdfReaderActivity.get().pdfViewCutModeBtnOverride(0);//Cancel
            if(!override) {
                mCutFinalOpts.setVisibility(View.INVISIBLE);
                cancelCutMode();
            }
            return;
        }
        if(v == mCutFinalCopyShareBtn){
            boolean override = PdfReaderActivity.get().pdfViewCutModeBtnOverride(2);//Share
            if(!override) {
                mCutFinalOpts.setVisibility(View.INVISIBLE);
                // The bitmap must be taken before mMode returns to MODE_VIEW, because
                // obtainCutRectBitmap picks its rendering path from mMode and returns null in view
                // mode.
                cutBitmap = obtainCutRectBitmap();
                ShareUtil.shareImage(PdfReaderActivity.get(), cutBitmap, "image/png", R.string.pdf_share_choose_app);
                mMode = MODE_VIEW;
                postInvalidate();
                PdfReaderActivity.get().onPdfViewCutModeFinished();
            }
            return;
        }
        if(v == mCutFinalToBookmarksBtn){
            boolean override = PdfReaderActivity.get().pdfViewCutModeBtnOverride(1);//Bookmark
            if(!override) {
                mCutFinalOpts.setVisibility(View.INVISIBLE);
                cutBitmap = obtainCutRectBitmap();
                mMode = MODE_VIEW;
                postInvalidate();
                // The bookmark is stored against the first page of the current page or spread.
                PdfReaderActivity.get().setBookmark(mDelegate.getPage().mPage1, cutBitmap);
                PdfReaderActivity.get().onPdfViewCutModeFinished();
                return;
            }
        }
    }

    /**
     * Galleries get the double-tap first. Otherwise, at or above the double-tap zoom it animates
     * back to zoom 1, and below it zooms to DOUBLE_TAP_ZOOM_FACTOR. A pivot near an edge the page
     * already touches is snapped to that edge, so the zoom grows away from it. For example, on a
     * canvas 1000 wide with hitLeft set, a tap at x = 150 (under 200) pivots at 0 and keeps the
     * left edge in place.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if(mMode != MODE_VIEW)
            return true;
        if(richMediaHandleOnDoubleTap(e)){
            postInvalidate();
            return true;
        }
        if(mAutoZoomInProgress)
            return true;//Ignore
        if(mZoom >= DOUBLE_TAP_ZOOM_FACTOR){
            startAutoZoom(1, e.getX(), e.getY());
        }else {
            float pivotX = e.getX();
            float pivotY = e.getY();
            if(mBoundHits.hitLeft && pivotX < mCanvasRect.width()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT){
                pivotX = 0;
            }
            if(mBoundHits.hitRight && pivotX > mCanvasRect.width() - mCanvasRect.width()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT){
                pivotX = mCanvasRect.width();
            }
            if(mBoundHits.hitTop && pivotY < (mCanvasRect.height()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT)){
                pivotY = 0;
            }
            if(mBoundHits.hitBottom && pivotY > mCanvasRect.height() - mCanvasRect.height()*DOUBLE_TAP_ZOOM_BORDER_THRESHOLD_SCREEN_PERCENT){
                pivotY = mCanvasRect.height();
            }

            startAutoZoom(DOUBLE_TAP_ZOOM_FACTOR, pivotX, pivotY);//Zoom to tap
            richMediaHandleOnDoubleTapZoom(e);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Any new touch stops a running fling and takes touch interception from the parent. It also
     * hides the cut options unless the touch is on the cut icon.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        mAutoScrollInProgress = false; //Start dragging cancels "momentum"
        getParent().requestDisallowInterceptTouchEvent(true);
        if(mCutFinalOpts != null && !mCutBouncingIconRectTouchRect.contains(e.getX(), e.getY())){
            mCutFinalOpts.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    /**
     * Each frame runs in this order: lay out if needed, advance the auto-zoom, advance the fling,
     * draw the page and the page-anchored galleries in page coordinates, draw the fullscreen
     * galleries in view coordinates, and finally draw the cut overlay on top.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // In the layout editor the constructor returns before any setup, so only a placeholder is
        // drawn here.
        if(isInEditMode()){
            Paint p = new Paint();
            p.setStyle(Style.STROKE);
            p.setStrokeWidth(2);
            p.setColor(Color.RED);
            RectF rect = new RectF(canvas.getClipBounds());
            canvas.drawRect(rect, p);
            canvas.drawLine(0, 0, rect.right, rect.bottom, p);
            canvas.drawLine(rect.right, 0, 0, rect.bottom, p);
            p.setColor(Color.YELLOW);
            canvas.drawText(PdfView.class.getName(), rect.left+10, rect.centerY(), p);
            return;
        }
        // While a fullscreen gallery is active, the current page takes it into its own list and
        // redraws once a second.
        if(mDelegate.isCurrentPage() && GalleryRect.getCurrActiveFullscreenGallery() != null){
            addActiveGalleryRect(GalleryRect.getCurrActiveFullscreenGallery());
            postInvalidateDelayed(1000);
        }
        // The cut buttons are static and shared, so the view showing the current page makes itself
        // their click listener on every draw.
        if(mDelegate.isCurrentPage()){
            if(mCutFinalCopyShareBtn != null)
                mCutFinalCopyShareBtn.setOnClickListener(this);
            if(mCutFinalToBookmarksBtn != null)
                mCutFinalToBookmarksBtn.setOnClickListener(this);
            if(mCutFinalCloseBtn != null)
                mCutFinalCloseBtn.setOnClickListener(this);
        }
        if(mDelegate != null){
            // Layout runs first, so mRect, mFitRect and the zoom limits are valid before the
            // animations below use them.
            resetIfNeeded(canvas);
            if(mAutoZoomInProgress){
                // For example, with mZoom 1 and a target of 2, baseZoom is 2; at an interpolated
                // progress of 0.5 the scale is 1 + 1·0.5 = 1.5. When the time fraction reaches 1,
                // the result is committed into mZoom.
                final float baseZoom = mAutoZoomTargetZoomFactor / mZoom; //Translate resulting zoom to scale
                float timeFraction = getAutoZoomAnimTimeFrac();
                float scaleFactor = 1+(baseZoom-1)*(mAutoZoomInterpolator.getInterpolation(timeFraction));
                this.applyScale(scaleFactor, mAutoZoomFpx, mAutoZoomFpy);
                if(timeFraction == 1) {
                    this.mZoom = getCurrScaledZoom();
                    this.mScale = 1f;
                    mAutoZoomInProgress = false;
                }
                postInvalidateDelayed(MIN_FRAME_INTERVAL);
            }

            // Moves the page to the Scroller's current position and clamps it. Once the Scroller
            // finishes, the fling flag clears and no further frames are posted for it.
            if (mAutoScrollInProgress) {
                mScroll.computeScrollOffset();
                mRect.offsetTo(mScroll.getCurrX(), mScroll.getCurrY());
                applyCanvasBoundsToRect(mRect, mBoundHits);
                if (mScroll.isFinished()) {
                    mAutoScrollInProgress = false;
                }
                postInvalidateDelayed(MIN_FRAME_INTERVAL); //Up to 100FPS
            }

            mCrosswordsUIManager.setupCurrentScroll(mRect.left, mRect.top);
            final PdfViewPage page = mDelegate.getPage();
            mDelegate.getTileManager();
            canvas.save();
            if (page != null) {
                // The second argument is true only when no pinch or auto-zoom is changing the zoom
                // and mScale is 1, that is, when the zoom is settled.
                page.setZoom(
                        getCurrScaledZoom(),
                        !mViewScaleInProgress &&
                        !mAutoZoomInProgress && mScale == 1f);
                canvas.translate(mRect.left, mRect.top);
                // The last argument is true while the page is scrolling, scaling, flinging or
                // auto-zooming.
                page.draw(canvas, this, mDelegate.isCurrentPage(), mViewScrollInProgress || mViewScaleInProgress || mAutoScrollInProgress || mAutoZoomInProgress);
            }
            boolean tapDown = false;
            // Galleries that are not fullscreen are drawn while the canvas is still translated to
            // the page origin, so they stay anchored to the page. Any gallery that reports it is
            // held down keeps the frame loop running.
            for (GalleryRect g : galleryRects) {
                if (!g.isFullscreen()) {
                    if(g.draw(canvas, this)) {
                        tapDown = true;
                    }
                }
            }
            canvas.restore();

            // Fullscreen galleries are drawn after restore, in view coordinates, above the page.
            for (GalleryRect g : galleryRects) {
                if (g.isFullscreen()) {
                    if(g.draw(canvas, this)) {
                        tapDown = true;
                    }
                }
            }
            if(mViewScaleInProgress || tapDown){
                postInvalidateDelayed(MIN_FRAME_INTERVAL);
            }

            if(mMode == MODE_CUT_RECT){
                drawCutRect(canvas);
                drawBouncingCutIcon(canvas, true);
            }else if(mMode == MODE_CUT_FREE){
                if(!this.mCurrCutPath.isEmpty()){
                    canvas.save();
                    // Once the path is closed, the area outside its bounding box is shaded first.
                    // Then, clipped to the bounding box, an inverse-winding copy of the path
                    // shades the part of the box outside the path. The result is a shade
                    // everywhere except the freehand region.
                    if(mCurrCutPathClosed){
                        canvas.clipRect(mCanvasRect);
                        mTmpRect.set((int)mCurrCutRect.left, (int)mCurrCutRect.top, (int)mCurrCutRect.right, (int)mCurrCutRect.bottom);
                        fillCanvasExcludinggRect(canvas, mTmpRect, mCutRegionMarkPaint);
                        mCutRegionMarkPath.set(this.mCurrCutPath);
                        mCutRegionMarkPath.setFillType(Path.FillType.INVERSE_WINDING);
                        canvas.clipRect(mTmpRect);
                        canvas.drawPath(mCutRegionMarkPath, mCutRegionMarkPaint);
                    }else{
                        canvas.drawPath(this.mCurrCutPath, mCutFreePathPaint);
                    }
                    canvas.restore();
                }
                drawBouncingCutIcon(canvas, false);
            }
        }
    }

    /**
     * Galleries get the fling first. Otherwise the Scroller flings the page's top-left corner
     * between (canvas right − page width) and 0 on x, and likewise on y. For example, on a canvas
     * 1080 wide with a page 2160 wide, the left edge can travel from −1080 to 0. onDraw then
     * applies the positions frame by frame.
     */
    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(mMode != MODE_VIEW)
            return true;

        if(richMediaHandleOnFling(e1, e2, velocityX, velocityY)){
            postInvalidate();
            return true;
        }
        this.mAutoScrollInProgress = true; //Finished inside onDraw
        if(Math.abs(velocityX)> Math.abs(velocityY * FLING_DIRECTION_SPEED_FACTOR)){
            velocityY = 0;
        }
        if(Math.abs(velocityY)> Math.abs(velocityX * FLING_DIRECTION_SPEED_FACTOR)){
            velocityX = 0;
        }
        this.mScroll.fling((int) (mRect.left + 0.5f), (int) (mRect.top + 0.5f), (int) velocityX, (int) velocityY, (int)(mCanvasRect.right - mRect.width() + 0.5f), 0, (int) (mCanvasRect.bottom - mRect.height() + 0.5f), 0);

        postInvalidate();

        return true;
    }

    /**
     * The activity may take the long press. In view mode it toggles the overlay; in cut modes it
     * only redraws.
     */
    @Override public void onLongPress(MotionEvent e) {
        if(PdfReaderActivity.get().pdfViewLongPressOverride(this))
            return;
        switch (mMode) {
            case MODE_VIEW:
                if(mOverlayToggleEnabled) {
                    if (mDelegate.isOverlayShown())
                        mDelegate.hideOverlay();
                    else
                        mDelegate.showOverlay();
                }

                break;

            default:
                postInvalidate();
                break;

        }
    }

    /**
     * Returns false so the detector keeps accumulating. getScaleFactor is then measured from the
     * start of the gesture, which matches mScale being a factor on top of the committed mZoom. The
     * page also follows the movement of the focus point.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {//AFTER onScaleBegin() returned TRUE
        if(mMode == MODE_VIEW && detector.isInProgress()){
            this.mScalePrevFx = this.mScaleFx;
            this.mScalePrevFy = this.mScaleFy;
            this.mScaleFx = detector.getFocusX();
            this.mScaleFy = detector.getFocusY();

            // The focus fields are 0 after onScaleEnd, so the first event uses the current focus
            // as the previous one and does not jump.
            if(this.mScalePrevFx == 0)this.mScalePrevFx = this.mScaleFx;
            if(this.mScalePrevFy == 0)this.mScalePrevFy = this.mScaleFy;

            //Follow the focus movement
            this.mRect.offset(this.mScaleFx - this.mScalePrevFx, this.mScaleFy - this.mScalePrevFy);

            float currZoom = getCurrScaledZoom();
            mScale = detector.getScaleFactor();
            mScale = limitMaxScale(mScale);
            float fdwx = mScaleFx-mRect.left;
            float fdwy = mScaleFy-mRect.top;
            float newZoom = getCurrScaledZoom();
            mRect.left = mFitRect.left * newZoom;
            mRect.top = mFitRect.top * newZoom;
            mRect.right = mFitRect.right * newZoom;
            mRect.bottom = mFitRect.bottom * newZoom;
            this.mRect.offsetTo(mScaleFx-fdwx/currZoom*newZoom, mScaleFy - fdwy/currZoom*newZoom);

            applyCanvasBoundsToRect(this.mRect, mBoundHits);

            // Reports one zoom-in per pinch, with the focus point given relative to the page's
            // top-left corner.
            if(!mScaleEventTracked && detector.getScaleFactor() > 1) {//Track ONCE per scale-zoom
                richMediaHandleOnZoom(fdwx, fdwy);
                mScaleEventTracked = true;
            }
        }

        return false;
    }

    /**
     * Scaling is refused outside view mode. When it starts, it takes touch interception from the
     * parent and sets the focus and the starting factor.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if(mMode != MODE_VIEW){
            return false;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        mViewScaleInProgress = true;
        mScaleEventTracked = false;
        if(detector.isInProgress()){
            this.mScaleFx = detector.getFocusX();
            this.mScaleFy = detector.getFocusY();
            this.mScalePrevFx = this.mScaleFx;
            this.mScalePrevFy = this.mScaleFy;
            mScale = detector.getScaleFactor();
        }
        postInvalidate();
        return true;
    }

    /**
     * Commits the pinch into mZoom and clears the focus. mOnScrollEventIgnoreCount = 1 drops the
     * next scroll event, so the remaining finger does not jerk the page. A change of more than 5%
     * in scale (for example 1.06) suppresses the following two-finger tap; a change of 1.03 does
     * not.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mViewScaleInProgress = false;
        mScaleEventTracked = false;
        mOnScrollEventIgnoreCount = 1;
        if(mMode != MODE_VIEW){
            return;
        }
        if(Math.abs(1f-mScale) > 0.05f){
            mSkipOne2FingerTap = true;
        }
        this.mZoom = getCurrScaledZoom();
        this.mScale = 1;
        mScalePrevFx = 0;
        mScalePrevFy = 0;
        mScaleFx = 0;
        mScaleFy = 0;
        postInvalidate();
    }


    /**
     * The dead-zone filter runs before the mode switch, so it also applies to freehand drawing and
     * to cut-rectangle drags.
     */
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        distanceX = getFilteredDx(distanceX);
        distanceY = getFilteredDy(distanceY);
        switch(mMode){
            case MODE_VIEW:
                // Post-decrement: a count of 1 skips one event, after which the count keeps
                // falling below zero and has no further effect.
                if (this.mOnScrollEventIgnoreCount-- > 0) {
                    return true;
                }
                if (distanceX > MAX_SINGLE_SCROLL_EVENT_DISTANCE) {
                    distanceX = MAX_SINGLE_SCROLL_EVENT_DISTANCE;
                }
                if (distanceX < -MAX_SINGLE_SCROLL_EVENT_DISTANCE) {
                    distanceX = -MAX_SINGLE_SCROLL_EVENT_DISTANCE;
                }
                if (distanceY > MAX_SINGLE_SCROLL_EVENT_DISTANCE) {
                    distanceY = MAX_SINGLE_SCROLL_EVENT_DISTANCE;
                }
                if (distanceY < -MAX_SINGLE_SCROLL_EVENT_DISTANCE) {
                    distanceY = -MAX_SINGLE_SCROLL_EVENT_DISTANCE;
                }

                // A gallery that consumes the scroll, or a fullscreen gallery, stops the page from
                // moving.
                if (richMediaHandleOnScroll(e1, e2, distanceX, distanceY)) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    postInvalidate();
                    return true;
                }
                mViewScrollInProgress = true;
                mRect.offset(
                        -distanceX,
                        -distanceY
                );
                applyCanvasBoundsToRect(mRect, mBoundHits);
                // At a left or right bound the page stops counting as scrolling. If the drag keeps
                // pushing past that bound (a negative distanceX at the left edge, a positive one
                // at the right), the parent is allowed to intercept the touch and take over, and
                // false is returned.
                if(mBoundHits.hitRight || mBoundHits.hitLeft){
                    mViewScrollInProgress = false;
                    if((mBoundHits.hitLeft && distanceX < 0) || ((mBoundHits.hitRight && distanceX > 0))) {  //Bound hit => let the parent take over
                        getParent().requestDisallowInterceptTouchEvent(false);
                        postInvalidate();
                        return false;
                    }
                }
                else{//In free space -> scroll whole page
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                postInvalidate();

                return false;
            // Once the path is closed, further drags are ignored until a tap on the cut icon
            // resets it. The first segment starts at the down point e1.
            case MODE_CUT_FREE:
                if(this.mCurrCutPathClosed)
                    break;
                if(this.mCurrCutPath.isEmpty())
                    this.mCurrCutPath.moveTo(e1.getX(), e1.getY());
                this.mCurrCutPath.lineTo(e2.getX(), e2.getY());
                postInvalidate();
                break;
            // A drag in rect mode resizes through a corner handle or moves the whole rectangle.
            // The corner is chosen from where the gesture started (e1) and is kept for the whole
            // drag through mCurrCutRectScrollingCorner. The four corner blocks are checked in a
            // fixed order.
            case MODE_CUT_RECT:
                //Keep the parent (scroller) from intercepting
                this.getParent().requestDisallowInterceptTouchEvent(true);
                if(this.mCurrCutRect == null) break;
                //UPPER LEFT edge scrolling?
                if (!mCutRectIsScrolling && (
                        mCurrCutRectScrollingCorner == mCurrCutRectTL ||
                                (mCurrCutRectScrollingCorner == null && mCurrCutRectTL.contains(e1.getX(), e1.getY()))
                )) {
                    this.mCurrCutRectScrollingCorner = this.mCurrCutRectTL;
                    mCurrCutRect.left = mCurrCutRect.left - distanceX;
                    mCurrCutRect.top = mCurrCutRect.top - distanceY;
                    mCurrCutRectTL.offset(-distanceX, -distanceY);
                    if(mCurrCutRectTL.intersect(mCurrCutRectBR)){
                        // TOP LEFT Corner hit BOTTOM RIGHT
                        mCurrCutRect.right = mCurrCutRect.right - distanceX;
                        mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectBR;
                    }else if(mCurrCutRectTL.intersect(mCurrCutRectTR)){
                        mCurrCutRect.right = mCurrCutRect.right - distanceX;
                        mCurrCutRect.top = mCurrCutRect.top - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectTR;
                    }else if(mCurrCutRectTL.intersect(mCurrCutRectBL)){
                        mCurrCutRect.left = mCurrCutRect.left - distanceX;
                        mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectBL;
                    }
                    assureCutRectInCanvasBounds();
                    postInvalidate();
                    break;
                }
                //UPPER RIGHT edge scrolling?
                if (!mCutRectIsScrolling && (
                        mCurrCutRectScrollingCorner == mCurrCutRectTR ||
                                (mCurrCutRectScrollingCorner == null &&
                                        mCurrCutRectTR.contains(e1.getX(), e1.getY()))
                )) {
                    mCurrCutRectScrollingCorner = mCurrCutRectTR;
                    mCurrCutRect.right = mCurrCutRect.right - distanceX;
                    mCurrCutRect.top = mCurrCutRect.top - distanceY;
                    mCurrCutRectTR.offset(-distanceX, -distanceY);;

                    if(mCurrCutRectTR.intersect(mCurrCutRectBL)){
                        mCurrCutRect.left = mCurrCutRect.left - distanceX;
                        mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectBL;
                    }else if(mCurrCutRectTR.intersect(mCurrCutRectBR)){
                        mCurrCutRect.right = mCurrCutRect.right - distanceX;
                        mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectBR;
                    }else if(mCurrCutRectTR.intersect(mCurrCutRectTL)){
                        mCurrCutRect.left = mCurrCutRect.left - distanceX;
                        mCurrCutRect.top = mCurrCutRect.top - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectTL;
                    }
                    assureCutRectInCanvasBounds();
                    postInvalidate();
                    break;
                }
                //BOTTOM RIGHT edge scrolling?
                if (!mCutRectIsScrolling && (
                        mCurrCutRectScrollingCorner == mCurrCutRectBR ||
                                (mCurrCutRectScrollingCorner == null &&
                                        mCurrCutRectBR.contains(e1.getX(), e1.getY()))
                )) {
                    mCurrCutRectScrollingCorner = mCurrCutRectBR;
                    mCurrCutRect.right = mCurrCutRect.right - distanceX;
                    mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                    mCurrCutRectBR.offset(-distanceX, -distanceY);;
                    if(mCurrCutRectBR.intersect(mCurrCutRectTL)){
                        mCurrCutRect.left = mCurrCutRect.left - distanceX;
                        mCurrCutRect.top = mCurrCutRect.top - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectTL;
                    }else if(mCurrCutRectBR.intersect(mCurrCutRectBL)){
                        mCurrCutRect.left = mCurrCutRect.left - distanceX;
                        mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectBL;
                    }else if(mCurrCutRectBR.intersect(mCurrCutRectTR)){
                        mCurrCutRect.right = mCurrCutRect.right - distanceX;
                        mCurrCutRect.top = mCurrCutRect.top - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectTR;
                    }
                    assureCutRectInCanvasBounds();
                    postInvalidate();
                    break;
                }
                //BOTTOM LEFT edge scrolling?
                if (!mCutRectIsScrolling && (
                        mCurrCutRectScrollingCorner == mCurrCutRectBL ||
                                (mCurrCutRectScrollingCorner == null &&
                                        mCurrCutRectBL.contains(e1.getX(), e1.getY()))
                )) {
                    mCurrCutRectScrollingCorner = mCurrCutRectBL;
                    mCurrCutRect.left = mCurrCutRect.left - distanceX;
                    mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                    mCurrCutRectBL.offset(-distanceX, -distanceY);;

                    if(mCurrCutRectBL.intersect(mCurrCutRectTR)){
                        mCurrCutRect.right = mCurrCutRect.right - distanceX;
                        mCurrCutRect.top = mCurrCutRect.top - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectTR;
                    }else if(mCurrCutRectBL.intersect(mCurrCutRectTL)){
                        mCurrCutRect.left = mCurrCutRect.left - distanceX;
                        mCurrCutRect.top = mCurrCutRect.top - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectTL;
                    }else if(mCurrCutRectBL.intersect(mCurrCutRectBR)){
                        mCurrCutRect.right = mCurrCutRect.right - distanceX;
                        mCurrCutRect.bottom = mCurrCutRect.bottom - distanceY;
                        mCurrCutRectScrollingCorner = mCurrCutRectBR;
                    }
                    assureCutRectInCanvasBounds();
                    postInvalidate();
                    break;
                }
                // A drag that did not start on a handle moves the whole rectangle.
                // mCutRectIsScrolling then blocks every corner branch until the fingers lift, so a
                // move cannot turn into a resize halfway through.
                if(this.mCurrCutRect != null && this.mCurrCutRectScrollingCorner == null) {
                    mCurrCutRect.offset(-distanceX, -distanceY);
                    mCutRectIsScrolling = true;
                    assureCutRectInCanvasBounds();
                }
                postInvalidate();
                break;
        }
        return true;
    }

    /**
     * In rect mode, a tap on the cut icon cancels. In free mode, the first tap on the icon after
     * the path closes only clears the path so the user can draw again; a tap before that cancels.
     * In view mode, a tap hides a shown overlay; otherwise rich media gets the tap, and only if
     * unhandled is the overlay shown.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent evt) {
        switch(mMode){
            case MODE_CUT_RECT:
                if(this.mCutBouncingIconRectTouchRect.contains(evt.getX(), evt.getY()))
                    cancelCutMode();
                break;
            case MODE_CUT_FREE:
                if(this.mCutBouncingIconRectTouchRect.contains(evt.getX(), evt.getY())) {
                    if (mCurrCutPathClosed){
                        mCurrCutPathClosed = false;
                        mCurrCutPath.reset();
                        if(mCutFinalOpts != null)mCutFinalOpts.setVisibility(View.INVISIBLE);
                        postInvalidate();
                    } else {
                        cancelCutMode();
                    }
                }
                break;
            case MODE_VIEW:
                        if (mOverlayToggleEnabled && mDelegate.isOverlayShown()) {
                    mDelegate.hideOverlay();
                } else {
                    if(richMediaHandleOnSingleTapConfirmed(evt)){
                        break;
                    }
                    if(mOverlayToggleEnabled)
                        mDelegate.showOverlay();
                }
                break;
        }

        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Any new tile just schedules a redraw; both partial and final tiles are treated the same.
     */
    @Override
    public void onTileAvailable(PdfTileManager.Tile tile, boolean isFinal) {
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Scale detector only gets the event if the gesture detector did not consume it
        if ((!mScaleGestureDetector.isInProgress() && mGestureDetector.onTouchEvent(event))
                || mScaleGestureDetector.onTouchEvent(event)) {
            //Reset - After all fingers lifted
            if (event.getPointerCount() == 1 ) {
                // A two-finger tap arrives as down(1), pointer-down(2), pointer-up(2), up(1), so
                // on the final ACTION_UP the previous count is 2. Whichever branch runs, the skip
                // flag ends up cleared.
                switch(event.getActionMasked()){
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        onAllTouchReleased();
                        //Check 2-finger tap
                        if(mLastTouchDownPointerCount == 2 && (!mSkipOne2FingerTap)){
                            on2FingerTapConfirmed();
                        }else{
                            mSkipOne2FingerTap = false;
                        }
                        break;
                    default:
                        break;
                }
            }
            mLastTouchDownPointerCount = event.getPointerCount();
            return true;
        }
        mLastTouchDownPointerCount = event.getPointerCount();
        return super.onTouchEvent(event);
    }

    /**
     * Redraws only when the ready page is one of the raw pages of the page or spread shown here.
     */
    @Override
    public void ppdPagePdfReady(int pdfId, int page, boolean[] allMatch) {

        if(mDelegate!=null){
            PdfViewPage pdfPage = mDelegate.getPage();
            if(pdfPage!=null) {
                if (pdfPage.getRawPageIdx() != null && pdfPage.getRawPageIdx().length > 0 && page == pdfPage.getRawPageIdx()[0]) {
                    invalidate();
                } else if(pdfPage.getRawPageIdx() != null && pdfPage.getRawPageIdx().length > 1 && page == pdfPage.getRawPageIdx()[1]) {
                    invalidate();
                }
            }
        }

    }

    public PdfView(Context context) {
        this(context, null, 0);
    }

    public PdfView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The density, the filters, the detectors, the Scroller and the zoom widths are set up here.
     * Portrait fit-width-only comes from the activity, and falls back to the resource flag if that
     * call throws anything. The PPD receiver is registered only when the activity is in PPD mode.
     */
    public PdfView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if(isInEditMode())return;

        //Get and apply system Monitor density
        float px = getResources().getDisplayMetrics().xdpi;
        float py = getResources().getDisplayMetrics().xdpi;
        mDensity = (px + py) / 320.0f;
        this.mScrollFilterVal = 10*mDensity;
        mGestureDetector = new GestureDetector(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        setDrawingCacheEnabled(false);
        mScroll = new Scroller(getContext());
        MAX_SINGLE_SCROLL_EVENT_DISTANCE = mDensity * 40;

        // Both values scale a resource integer by the horizontal dpi. resetIfNeeded converts them
        // into zoom factors for the current page.
        this.MAX_ZOOM_WIDTH_PX = getResources().getDisplayMetrics().xdpi * getResources().getInteger(R.integer.pdfMaxZoomPageWidth);
        this.DOUBLE_TAP_ZOOM_WIDTH_PX = getResources().getDisplayMetrics().xdpi * getResources().getInteger(R.integer.pdfDoubleTapZoomPageWidth);

        mAutoZoomInterpolator = new DecelerateInterpolator(2f);

        mDoubleTapOptimalZoomEnabled = getResources().getInteger(R.integer.pdfOptimalDoubleTapZoom) > 0;
        try {
            this.mPortraitFitWidthOnly = PdfReaderActivity.get().getPdfPortraitFitWidthOnly();
        }catch(Throwable e){
            this.mPortraitFitWidthOnly = getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
        }
        this.mOverlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
        if(PdfReaderActivity.get() != null) {
            if (PdfReaderActivity.get().isPPDMode())
                PdfPPDService.registerPPDBroadcastReceiver(context, PdfReaderActivity.get().getPdfFile(), this);
        }
        mCrosswordsUIManager  = new CrosswordUIHelper(this);
    }

	/**
	 * Lays the page out again only when mRect is empty or the measured size differs from
	 * mCanvasRect. If only the height changed and the old rect is kept, the zoom and position are
	 * kept too. Otherwise zoom, scale and position return to their defaults. The fitted rect is
	 * then positioned, clamped, and used to recalculate the double-tap and maximum zoom factors.
	 */
	public void resetIfNeeded(Canvas canvas) {
        PdfViewPage page = mDelegate.getPage();
        if(page == null) return;
        int wInner = this.getMeasuredWidth();
        int hInner = this.getMeasuredHeight();
        int horizOffset = 0;
        int vertOffset = 0;

        // When the activity opts in, the part of the system insets beyond the stable insets is
        // added back to the sizes used for fitting. The page is then fitted as if that extra area,
        // typically the soft keyboard, were not taking space.
        if(getContext() instanceof PdfReaderActivity && ((PdfReaderActivity) getContext()).windowSoftInputAdjustResizeCrosswordsPageOnly()){
            WindowInsetsCompat insets = ((PdfReaderActivity) getContext()).getCurrentWindowInsets();
            if(insets != null){
                horizOffset = insets.getSystemWindowInsetLeft() - insets.getStableInsetLeft() + insets.getSystemWindowInsetRight() - insets.getStableInsetRight();
                vertOffset = insets.getSystemWindowInsetBottom() - insets.getStableInsetBottom();
            }
        }

        boolean isPortrait = mDelegate.isPortrait();
        boolean width50zoom = mDelegate.getWidth50zoomFlag();

        if(this.mRect.isEmpty() || mCanvasRect.width() != wInner || mCanvasRect.height() != hInner){
            float rectTop = mRect.top;
            float rectLeft = mRect.left;
            boolean reCenter = true;
            if(!mRect.isEmpty() && mCanvasRect.width() == wInner){//Size change only, no device rotate
                reCenter = false;
            }else{
                this.mZoom = 1f;
                this.mScale = 1f;
                rectTop = 0;
                rectLeft = 0;
            }
            mCanvasRect.set(0, 0, wInner, hInner);

            // Portrait fits to the width, then falls back to fitting the height when the page
            // would be too tall, unless fit-width-only is set. Landscape either fits the width in
            // the 50% mode, or fits the height and falls back to the width when the page would be
            // too wide.
            if(isPortrait) {
                //Initial Portrait Fit regarding Width
                int newHeight = page.fitToWidth(wInner + horizOffset, width50zoom);
                if(!mPortraitFitWidthOnly && newHeight > hInner + vertOffset){//Doesn't FIT regarding height => Zoom out some to fit
                    page.fitToHeight(canvas.getHeight() + vertOffset);//Zoom out some to FIT HEIGHT
                }

            }else{
                boolean paired = width50zoom;
                if(paired){//50% Zoom - WIDTH regarding
                    page.fitToWidth(wInner + horizOffset, true);
                }else {
                    int newWidth = page.fitToHeight(hInner + vertOffset);
                    if(newWidth > wInner  + horizOffset){//Doesn't FIT regarding WIDTH => Zoom out some to fit
                        page.fitToWidth(wInner + horizOffset, false);//Zoom out some to FIT WIDTH
                    }
                }
            }
            float scaledZoom = this.getCurrScaledZoom();

            // Left and top round up while right and bottom round down, so the rect lands on whole
            // pixels inside the fitted area. For example, a left of 10.4 becomes 11 and a right of
            // 500.7 becomes 500.
            mRect.set(
                    (float) Math.ceil((page.getFitRectF().left * scaledZoom + rectLeft)),//!!! Ceil => compensation margin
                    (float) Math.ceil((page.getFitRectF().top * scaledZoom + rectTop)), //!!! Ceil => compensation margin
                    (float) Math.floor((page.getFitRectF().right * scaledZoom + rectLeft)), //Straightened size + shift
                    (float) Math.floor((page.getFitRectF().bottom * scaledZoom + rectTop)) //Straightened size + shift
            );

            // A page wider than the zoomed view starts at the old left offset or flush against the
            // right edge, depending on mResetToLeft.
            if(mRect.width() > this.mCanvasRect.width()*scaledZoom) {//WiderThanView
                if (this.mResetToLeft){
                    mRect.offsetTo(rectLeft, mRect.top);
                } else{
                    mRect.offsetTo( mCanvasRect.width()*scaledZoom-mRect.width(), mRect.top);//Right edge
                }
            }

            // A temporary BoundHits and a copy scaled back to zoom 1 are used here, so the
            // centring check does not touch mBoundHits. A full reset takes the centred position
            // scaled back up. A height-only change corrects the vertical position only when the
            // bottom was hit.
            BoundHits bh = new BoundHits();
            RectF edgeRect = new RectF(mRect.left/scaledZoom, mRect.top/scaledZoom, mRect.right/scaledZoom, mRect.bottom/scaledZoom);
            applyCanvasBoundsToRect(edgeRect, bh);
            if(reCenter)mRect.offsetTo(edgeRect.left*scaledZoom, edgeRect.top*scaledZoom);
            else{
                if(bh.hitBottom){
                    if(mRect.bottom < mCanvasRect.bottom){
                        mRect.offsetTo(mRect.left, mRect.top+(mCanvasRect.bottom-mRect.bottom));
                    }else{
                        mRect.offsetTo(mRect.left, rectTop);
                    }
                }
            }
            // The final clamp brings mRect fully in bounds and refreshes mBoundHits for the
            // double-tap and edge handover logic.
            applyCanvasBoundsToRect(mRect, mBoundHits);

            // mFitRect must be updated here, because every later zoom step rebuilds mRect from it.
            mFitRect.set(page.getFitRectF());
            DOUBLE_TAP_ZOOM_FACTOR = page.getZoomFactor(DOUBLE_TAP_ZOOM_WIDTH_PX);
            if(mDoubleTapOptimalZoomEnabled && this.getTilaManager() != null){
                DOUBLE_TAP_ZOOM_FACTOR = getTilaManager().calcOptimalZoomFactor(this.mFitRect.width(), this.mFitRect.height(), DOUBLE_TAP_ZOOM_FACTOR);
            }
            MAX_ZOOM_FACTOR = page.getZoomFactor(MAX_ZOOM_WIDTH_PX);
        }
    }

    /**
     * Each gallery is told that the fingers were lifted, so it can end its own drag or press
     * state.
     */
    public void richMediaHandleAllTouchReleased() {
        for (GalleryRect g : galleryRects) {
            g.onAllTouchReleased();
        }
    }

    /**
     * Iterates from the end, so a fullscreen gallery, which is always appended last, sees the
     * event first; a fullscreen gallery swallows it even when it does not handle it. A double-tap
     * on an embedded gallery opens it fullscreen at its current index. The negated mRect corner
     * lets galleries map the event into page coordinates.
     */
    public boolean richMediaHandleOnDoubleTap(MotionEvent e){
        ///LAST 1st(=Fullscreen) consumes TouchEvents
        for(int i=galleryRects.size()-1;i>=0;i--){
            GalleryRect g = galleryRects.get(i);
            if(g.getMediaItem() instanceof PdfGalleryEmbedded){
                if(g.onDoubleTap(-mRect.left, -mRect.top, e)){
                    PdfGalleryEmbedded gal = (PdfGalleryEmbedded) g.getMediaItem();
                    addActiveGalleryRect(new GalleryRect(true, gal, g.getCurrIdx()));
                    postInvalidate();
                    return true;
                }
            }
            if(g.isFullscreen()){
                return true;
            }
        }
        return false;
    }

    /**
     * Reuses the single-tap hit test at the page-relative tap point and reports any hit media with
     * the label "double_tap".
     */
    public boolean richMediaHandleOnDoubleTapZoom(MotionEvent e){
        PdfViewPage pdfPage = mDelegate.getPage();
        List<PdfMediaItem> mediaItems = pdfPage.handleRichMediaSingleTap(mDelegate, e.getX()-mRect.left, e.getY()-mRect.top);
        if(mediaItems.size() > 0){
            return mDelegate.trackPdfMediaEvent(mediaItems, "double_tap");
        }
        return false;
    }

    /**
     * Same last-first order as the double-tap handler: a gallery that handles the fling, or any
     * fullscreen gallery, consumes it.
     */
    public boolean richMediaHandleOnFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
        ///LAST 1st(=Fullscreen) consumes TouchEvents
        for(int i=galleryRects.size()-1;i>=0;i--){
            GalleryRect g = galleryRects.get(i);
            if(g.onFling(-mRect.left, -mRect.top, e1, e2, velocityX, velocityY) || g.isFullscreen()){
                return true;
            }
        }
        return false;
    }

    /**
     * Same last-first order as the fling handler, applied to scroll steps.
     */
    public boolean richMediaHandleOnScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
        ///LAST 1st(=Fullscreen) consumes TouchEvents
        for(int i=galleryRects.size()-1;i>=0;i--){
            GalleryRect g = galleryRects.get(i);
            if(g.onScroll(-mRect.left, -mRect.top, e1, e2, distanceX, distanceY) || g.isFullscreen()){
                return true;
            }
        }
        return false;
    }

    /** Opens galleries / fullscreen */
    public boolean richMediaHandleOnSingleTapConfirmed(MotionEvent e){
        // The current crossword is cleared first, so a tap anywhere else deselects it.
        mCrosswordsUIManager.setCurrentCrossword(null);
        PdfViewPage pdfPage;
        float x = e.getX()-mRect.left;
        float y = e.getY()-mRect.top;
        //A fullscreen GalleryRect catches all tap events
        for (GalleryRect g : galleryRects) {
            if(g.isFullscreen()){
                galleryRects.remove(g);
                GalleryRect.setActiveFullscreenGallery(null);
                postInvalidate();
                return true;
            }
        }

        pdfPage = mDelegate.getPage();
        if(pdfPage == null){
            return false;
        }

        // Interactive objects take precedence over rich media. Only the first hit object is
        // handled, and any hit counts as consumed even when it is not a crossword.
        List<InteractiveObject> objects = pdfPage.handleInteractiveObjectSingleTap(mDelegate, x, y);

        if(!objects.isEmpty()) {
            InteractiveObject o = objects.get(0);
            if(o.getType() == InteractiveObject.TYPE.CROSSWORD){
                // Other active crosswords on either page of the spread are deactivated. The result
                // decides whether to close the keyboard when the tap misses an editable cell.
                boolean crosswordDeactivated = deactivateOtherCrosswords(pdfPage, o);
                if(! o.isActivated()) {
                    o.activate();
                }
                Crossword currCrossword = ((Crossword) o);
                mCrosswordsUIManager.setCurrentCrossword(currCrossword);
                if(o.getOwner() != null && o.getOwner() instanceof InteractivePage) {
                    InteractivePage iPage = (InteractivePage)o.getOwner() ;
                    // Marks whether the crossword belongs to the spread's second raw page, so its
                    // cells can be mapped to the right half.
                    if (pdfPage.getRawPageIdx().length > 1 && pdfPage.getRawPageIdx()[1] == iPage.rawPageIdx) {
                        currCrossword.setIsOnPage2(true);
                    } else {
                        currCrossword.setIsOnPage2(false);
                    }
                }else
                    currCrossword.setIsOnPage2(false);

                Crossword.Cell clickedCell = currCrossword.cellAtScaledCoords(x, y);
                if(clickedCell != null && clickedCell.getType() == CELL_TYPE.EDITABLE) {
                    mCrosswordsUIManager.activateKeyboardForCell(clickedCell, true, null);
                    postInvalidate();
                }else if(crosswordDeactivated){
                    mCrosswordsUIManager.deactivateKeyboardForCell();
                }
            }
            return true;
        }
        List<PdfMediaItem> mediaItems = pdfPage.handleRichMediaSingleTap(mDelegate, e.getX()-mRect.left, e.getY()-mRect.top);
        if(mediaItems.isEmpty()){
            return false;
        }
        // Only the first media item is checked. A photo or a non-embedded gallery opens as a
        // fullscreen gallery; everything else goes to the delegate's media click handler.
        PdfMediaItem it = mediaItems.get(0);
        if(it instanceof PdfPhoto){
            addActiveGalleryRect( new GalleryRect(true, it));
            postInvalidate();
            return true;
        }
        if(it instanceof PdfGallery && !(it instanceof PdfGalleryEmbedded)){
            addActiveGalleryRect(new GalleryRect(true, it));
            postInvalidate();
            return true;
        }
        return mDelegate.handlePdfMediaClick(mediaItems);
    }

    /**
     * fx and fy are distances from the page's top-left corner, as passed by onScale. The zoom is
     * reported for any media at that point.
     */
    public boolean richMediaHandleOnZoom(float fx, float fy){
        PdfViewPage pdfPage = mDelegate.getPage();
        List<PdfMediaItem> mediaItems = pdfPage.handleRichMediaSingleTap(mDelegate, fx, fy);
        if(mediaItems.size() > 0){
            return mDelegate.trackPdfMediaEvent(mediaItems, "zoom");
        }
        return false;
    }

    /**
     * Centres the view on the page point (x, y). For example, on a 1000×2000 canvas, (700, 300)
     * places the page's corner at (−200, 700) before clamping. It marks a scroll in progress and
     * schedules a second redraw one second later.
     */
    @Override
    public void scrollTo(int x, int y) {
        mViewScrollInProgress = true;

        float rectX = ((float)-x) + mCanvasRect.width()/2;
        float rectY = ((float)-y) + mCanvasRect.height()/2;

        mRect.offsetTo(rectX, rectY);
        applyCanvasBoundsToRect(this.mRect, mBoundHits);

        postInvalidate();
        postInvalidateDelayed(1000);
    }

    /**
     * Also prepares the crossword helper with the raw page indices of the delegate's current page,
     * when there is one.
     */
    public void setDelegate(PdfViewDelegate delegate) {
        mDelegate = delegate;
        if(delegate.getCurrentPage() != null) {
            mCrosswordsUIManager.setupPage(delegate.getCurrentPage().getRawPageIdx());
        }
    }

    /**
     * Emptying both rects forces a full layout on the next draw. The flag picks left or right
     * alignment for pages wider than the view.
     */
    public void setShouldReset(boolean shouldReset) {
        this.mResetToLeft = shouldReset;

        this.mRect.setEmpty();
        this.mCanvasRect.setEmpty();
    }

    /**
     * Static scratch path, overwritten each frame, for the inverse-fill shading of the freehand
     * cut.
     */
    private static Path mCutRegionMarkPath = new Path();
    private Path mCurrCutPath = new Path();
    private boolean mCutRectIsScrolling = false;
    private boolean mCurrCutPathClosed = false;

    public static void resetStatics(){
        mCutFinalOpts = null;
    }

    /**
     * Looks up the shared overlay and buttons only while the static overlay is unset. The bookmark
     * button is hidden when the activity has no bookmarks prefix. It then always makes this view
     * their click listener.
     */
    public void setupCutOptBtns(){
        if(mCutFinalOpts == null && PdfReaderActivity.get() != null){ //Find Opt btns in Activity root
            AppCompatActivity act = PdfReaderActivity.get();
            mCutFinalOpts = (ViewGroup) act.findViewById(R.id.pdfReaderCutModeOverlay);
            if(mCutFinalOpts == null)return;

            mCutFinalOpts.setVisibility(View.INVISIBLE);
            mCutFinalCopyShareBtn = act.findViewById(R.id.pdfCutFinalCopyShareBtn);
            mCutFinalToBookmarksBtn = act.findViewById(R.id.pdfCutFinalToBookmarksBtn);
            if(mCutFinalToBookmarksBtn != null){
                if(PdfReaderActivity.get().getPdfBookmarksPreffix() == null){
                    mCutFinalToBookmarksBtn.setVisibility(View.GONE);
                }
            }
            mCutFinalCloseBtn = act.findViewById(R.id.pdfCutFinalCloseBtn);
        }

        if(mCutFinalCopyShareBtn != null)
            mCutFinalCopyShareBtn.setOnClickListener(this);
        if(mCutFinalToBookmarksBtn != null)
            mCutFinalToBookmarksBtn.setOnClickListener(this);
        if(mCutFinalCloseBtn != null)
            mCutFinalCloseBtn.setOnClickListener(this);
    }

    /**
     * Refuses to start while another auto-zoom runs. The target is an absolute zoom level, and the
     * pointer coordinates become the fixed focus of the animation.
     */
    public boolean startAutoZoom(float targetZoomFactor, float firstPointerX, float firstPointerY) {
        if(mAutoZoomInProgress){
            return false;
        }
        mAutoZoomInProgress = true;//Finish in onDraw()
        mAutoZoomTargetZoomFactor = targetZoomFactor;
        mAutoZoomAnimStart = System.currentTimeMillis();
        mAutoZoomFpx = firstPointerX;
        mAutoZoomFpy = firstPointerY;
        postInvalidate();
        return true;
    }

    /**
     * Clears any previous cut state. Unlike rect mode, the options stay hidden until a path is
     * drawn and closed.
     */
    void startFreeCut(){
        mCurrCutRect = null;
        this.mCurrCutRectScrollingCorner = null;
        this.cutBitmap = null;
        mCurrCutPath.reset();
        mCurrCutPathClosed = false;
        if(this.mDelegate.isCurrentPage()) {
            setupCutOptBtns();
        }
        mMode = MODE_CUT_FREE;
        postInvalidate();
    }

    /**
     * Clears any previous cut state and shows the options at once, since the default rectangle is
     * already a valid cut.
     */
    void startRectCut(){
        mCurrCutRect = null;
        this.mCurrCutRectScrollingCorner = null;
        this.cutBitmap = null;
        mCurrCutPath.reset();
        mCurrCutPathClosed = false;
        if(this.mDelegate.isCurrentPage()) {
            setupCutOptBtns();
        }
        if(mCutFinalOpts != null)mCutFinalOpts.setVisibility(View.VISIBLE);
        mMode = MODE_CUT_RECT;
        postInvalidate();
    }

    /**
     * Holds the bitmap most recently produced by the share or bookmark action.
     */
    Bitmap cutBitmap = null;

    /**
     * Renders the cut area into a new bitmap the size of the cut rectangle. The two translations
     * put the page in the same place relative to the cut as on screen. Any Throwable, such as a
     * zero-sized rectangle or running out of memory, yields null, and view mode always returns
     * null.
     */
    public Bitmap obtainCutRectBitmap(){
        Bitmap currCutRectBitmap = null;
        switch(mMode){
            case MODE_CUT_RECT:
                try {
                    currCutRectBitmap = Bitmap.createBitmap((int) mCurrCutRect.width(), (int) mCurrCutRect.height(), Config.ARGB_8888);
                    Canvas cutCanvas = new Canvas(currCutRectBitmap);
                    cutCanvas.translate(-mCurrCutRect.left, -mCurrCutRect.top);
                    cutCanvas.translate(mRect.left, mRect.top);
                    mDelegate.getPage().draw(cutCanvas, this, true, false);
                    for (GalleryRect g : galleryRects) {
                        g.draw(cutCanvas, this);
                    }
                }catch(Throwable t){
                    currCutRectBitmap = null;
                }
                break;
            case MODE_CUT_FREE:
                try {
                    currCutRectBitmap = Bitmap.createBitmap((int) mCurrCutRect.width(), (int) mCurrCutRect.height(), Config.ARGB_8888);
                    Canvas cutCanvas = new Canvas(currCutRectBitmap);
                    cutCanvas.translate(-mCurrCutRect.left, -mCurrCutRect.top);
                    cutCanvas.translate(mRect.left, mRect.top);
                    // The clip is applied after both translations, so the path is moved into page
                    // coordinates, leaving the original path unchanged.
                    mCurrCutPath.offset(-mRect.left, -mRect.top, mCutObtainingBitmapClipPath);
                    cutCanvas.clipPath(mCutObtainingBitmapClipPath,Op.INTERSECT);
                    mDelegate.getPage().draw(cutCanvas, this, true, false);
                    for (GalleryRect g : galleryRects) {
                        g.draw(cutCanvas, this);
                    }

                }catch(Throwable t){
                    currCutRectBitmap = null;
                }
                break;
        }
        return currCutRectBitmap;
    }
    /**
     * Scratch path that receives the offset copy of the freehand path for clipping.
     */
    private Path mCutObtainingBitmapClipPath = new Path();

    /**
     * Deactivates every active crossword except ignore on both pages of the spread. Returns true
     * if at least one was deactivated.
     */
    private boolean deactivateOtherCrosswords(PdfViewPage pdfPage, InteractiveObject ignore) {
        boolean result = false;
        if(pdfPage == null) return false;
        if(pdfPage.mPage1 != null) {
            InteractivePage iPage1 = InteractiveObjectsManager.get().getInteractivePage(pdfPage.mPage1.getIdx());
            if(iPage1 !=null && iPage1.objects != null ) {
                    for(InteractiveObject o : iPage1.objects) {
                        if(o.isActivated() && o.getType() == InteractiveObject.TYPE.CROSSWORD && o!=ignore) {
                            o.deactivate();
                            result = true;
                        }
                }
            }
        }
        if(pdfPage.mPage2 != null) {
            InteractivePage iPage2 = InteractiveObjectsManager.get().getInteractivePage(pdfPage.mPage2.getIdx());
            if(iPage2 !=null && iPage2.objects != null ) {
                for(InteractiveObject o : iPage2.objects) {
                    if(o.isActivated() && o.getType() == InteractiveObject.TYPE.CROSSWORD && o!=ignore) {
                        o.deactivate();
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    private CrosswordUIHelper mCrosswordsUIManager;


}
