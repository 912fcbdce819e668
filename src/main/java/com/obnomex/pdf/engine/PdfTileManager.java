/*
 * Renders PDF pages into bitmap tiles (thumbnails, fit-to-screen pages, large zoomed pages split
 * into fragments, gallery images and render-to-file exports) and keeps them in a byte-sized LRU
 * cache. Request methods first look up the cache by a packed long key; on a miss they build a Tile
 * and either put it in the priority-ordered render queue or hand it to the DiskThread, which loads
 * thumbnails from the disk cache or images from files and forwards failures to the render queue.
 * The RenderThread repeatedly takes the highest-priority queued tile and calls its render(),
 * re-queuing large tiles that have only finished their visible part. The render queue is guarded
 * by this manager's monitor, and each thread waits and is woken on its own monitor. Both threads
 * start in the constructor and are stopped by destroy().
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES10;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.collection.LruCache;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTile;
import com.obnomex.pdf.PdfTileDiskCache;
import com.obnomex.pdf.PdfTileFileListener;
import com.obnomex.pdf.PdfTileListener;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public class PdfTileManager {

    public static final String  TAG = "PdfTileManager";
    /**
     * Render priorities: getNextTileToRender picks the highest value first, so current fit pages
     * and gallery images go before render-to-file exports, large tiles and thumbnails.
     */
    protected static final int  TILE_PRIO_THUMB                 = 0;
    protected static final int  TILE_PRIO_FIT                   = 1;
    protected static final int  TILE_PRIO_LARGE                 = 2;
    protected static final int  TILE_PRIO_LARGE_HIGH            = 3;
    protected static final int  TILE_PRIO_RENDER_TO_FILE        = 4;
    protected static final int  TILE_PRIO_FIT_CURRENT           = 5;
    protected static final int  TILE_PRIO_GALLERY_IMG           = 6;
    /**
     * Results of Tile.render(); RENDER_DONE_HIGH_PART makes the render thread put the tile back in
     * the queue to finish its remaining fragments.
     */
    protected static final int  RENDER_DISCARDED                = -1;
    protected static final int  RENDER_ALLOC_ERROR              = -2;
    protected static final int  RENDER_ERROR                    = -3;
    protected static final int  RENDER_DONE                     = 0;
    protected static final int  RENDER_DONE_HIGH_PART           = 1;

    protected File              mPdfDir;
    protected int               mGLMaxLargeTileWidthHeight;
    protected PdfTileDiskCache  mDiskCache;
    /**
     * Bytes per ARGB_8888 pixel, used in every byte-budget calculation in this class.
     */
    protected int         mBytesPerpixel = 4;
    /**
     * Keyed by getTileKey/getFileImgTileKey values; sizes are counted in bytes, so
     * maxCacheSizeBytes is a byte budget.
     */
    protected LruCache<Long, Tile> mCache;
    /**
     * Kept in descending priority order by putInQueue; all access goes through synchronized
     * methods of the manager.
     */
    protected ArrayList<Tile> mTileQueue = new ArrayList<Tile>();
    protected int         mMaxCacheSizeBytes;
    protected int         mMaxLargeTileSizeBytes;
    protected RenderThread       mRenderThread;
    /**
     * Two-slot ring of the most recently selected raw pages; setRawPageSelected overwrites the
     * slots alternately and render() reads them to send selectPageHint.
     */
    protected int[]       mCurrSelectedRawPageIdx = new int[]{-1,-1};
    protected int         mCurrSelectedRawPageIdxCounter = 0;
    /**
     * Set to the tile that a render most recently put into the cache; destroy() clears it.
     */
    protected Tile        mNewestTileInCache;
    protected DiskThread         mDiskThread;
    /**
     * One-element output buffer for glGetIntegerv in getMaxTexWidthHeight.
     */
    int[]             glMaxTexSizeBuffer = new int[1];
    protected DisplayMetrics mDm = null;
    /**
     * Zoom width limit in pixels, set as a side effect of getMaxTexWidthHeight (resource value
     * times xdpi); it stays 0 until that method has run once.
     */
    private float             MAX_ZOOM_WIDTH_PX;

    /**
     * The large-tile budget may be at most half the cache budget, otherwise
     * IllegalArgumentException; e.g. a 32 MiB cache accepts 16 MiB but rejects 17 MiB. The
     * constructor needs a live PdfReaderActivity for display metrics.
     */
    public PdfTileManager(File pdfDir, int maxCacheSizeBytes, int maxLargTileSizeBytes) {
        super();

        //maxLargTileSizeBytes shouldn't be larger than half the total cache size
        if (maxLargTileSizeBytes > (maxCacheSizeBytes >> 1)) throw new IllegalArgumentException("LargeTileSize too big: " + maxLargTileSizeBytes);

        mDm = new DisplayMetrics();
        PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm);
        // Fragment edge length for CompoundTile grids is the shorter display side capped at 1024,
        // e.g. 1080x1920 gives 1024 and 720x1280 gives 720; it is written into a static field that
        // every CompoundTile reads.
        int compoundTileSize = Math.min(mDm.widthPixels, mDm.heightPixels);
        PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH = Math.min(compoundTileSize, 1024);

        Log.i(TAG, "Large Compund Tile Size: " + PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH);

        mMaxCacheSizeBytes = maxCacheSizeBytes;
        mMaxLargeTileSizeBytes = maxLargTileSizeBytes;
        mPdfDir = pdfDir;


        mDiskCache = PdfTileDiskCache.getInstance(pdfDir);

        mCache = new LruCache<Long, PdfTileManager.Tile>(maxCacheSizeBytes){

            // Sizes entries by their bitmap bytes, so a tile's cost comes from getMemSize at the
            // time it is put.
            @Override
            protected int sizeOf(Long key, Tile tile) {
                return tile.getMemSize();
            }

            @Override
            protected void entryRemoved(boolean evicted, Long key, Tile oldValue, Tile newValue) {
                // Runs on eviction, explicit remove, evictAll and replacement; a non-thumb tile
                // that leaves the cache is marked discarded so a pending render returns at once,
                // while re-putting the same tile (old == new) leaves it alone and thumbs are never
                // discarded here.
                if (oldValue != newValue && !oldValue.ismIsThumb()) oldValue.discard();
            }
        };

        // Both threads call start() in their own constructors, so the workers are running once the
        // manager is built.
        mRenderThread = new RenderThread();
        mDiskThread = new DiskThread();

    }

    /**
     * Fits a page size into a byte budget (large-tile size capped at 64 MiB, doubled for
     * landscape) while keeping the aspect ratio: w' = sqrt(w*B/(h*4)), h' = h*w'/w. Example:
     * 4000x3000 with B = 32 MiB is 48,000,000 bytes, over budget, so w' ≈ 3344 and h' ≈ 2508.
     */
    private Point calcTileBitmapSize(double pageW, double pageH) {

        int maxBytesPerTile = Math.min(mMaxLargeTileSizeBytes, 67108864);
        if (pageW > pageH) {
            maxBytesPerTile = maxBytesPerTile+ maxBytesPerTile;
        }

        double w = pageW;
        double h = pageH;

        if ((w * h * mBytesPerpixel > maxBytesPerTile)) {
            w = Math.sqrt((w * maxBytesPerTile) / (h * mBytesPerpixel));
            h = (pageH * w) / pageW;
            // These clamps only apply when the page was over budget: a wide result is scaled
            // proportionally to exactly twice MAX_ZOOM_WIDTH_PX wide, and a tall one to
            // MAX_ZOOM_WIDTH_PX wide.
            if (w > h && w > MAX_ZOOM_WIDTH_PX * 2) {
                //check if size is at least > 2xMAX_ZOOM_WIDTH_PX
                h = (h * 2 * MAX_ZOOM_WIDTH_PX) / w;
                w = MAX_ZOOM_WIDTH_PX*2;
            }
            else if (h > w && w > MAX_ZOOM_WIDTH_PX) {
                //check if size is at least > MAX_ZOOM_WIDTH_PX
                h = (h * MAX_ZOOM_WIDTH_PX) / w;
                w = MAX_ZOOM_WIDTH_PX;
            }
        }

        return new Point((int)Math.round(w), (int)Math.round(h));
    }

    /**
     * Scales to fit maxBytesPerTile with the aspect ratio kept, then limits the longer side to the
     * texture maximum. Example with a 16 MiB budget and a 2048 limit: 3000x4000 becomes about
     * 1774x2365 by bytes, and then 1536x2048 by the height clamp.
     */
    private Point getMaxBitmapSize(double pageW, double pageH, int maxBytesPerTile) {
        double w = pageW;
        double h = pageH;
        if ((w * h * mBytesPerpixel > maxBytesPerTile)) {
            w = Math.sqrt((w * maxBytesPerTile) / (h * mBytesPerpixel));
            h = (pageH * w) / pageW;
        }
        if (w > h && w > getMaxTexWidthHeight()) {
            h = (h * getMaxTexWidthHeight()) / w;
            w = getMaxTexWidthHeight();
        }
        if (h > w && h > getMaxTexWidthHeight()) {
            w = (w * getMaxTexWidthHeight()) / h;
            h = getMaxTexWidthHeight();
        }
        
        return new Point((int)Math.round(w), (int)Math.round(h));
    }


    /**
     * True when the tile would exceed the large-tile byte budget or either texture dimension; this
     * chooses which branch the Tile constructor takes. The product is computed in int.
     */
    private boolean tileSizeTooLarge(int w, int h) {
        return (w * h * mBytesPerpixel > mMaxLargeTileSizeBytes) ||
        (w > getMaxTexWidthHeight()) ||
        (h > getMaxTexWidthHeight());
    }

    /**
     * Any failure, including an out-of-range index or a missing activity, yields null, which
     * callers treat as "no such page".
     */
    private PdfRawPage getPdfRawPage(int rawPageIdx){
        try {
            return PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];
        }
        catch (Throwable e) {
            return null;
        }
    }

    private int getPageCount(){
        return PdfReaderActivity.get().getAllPdfRawPages().length;
    }


    protected boolean isRawPageSelected(int rawPageIdx){
        return (mCurrSelectedRawPageIdx[0] == rawPageIdx ||
        mCurrSelectedRawPageIdx[1] == rawPageIdx);
    }

    /**
     * Stores an index only if neither slot already holds it, then toggles the counter between 0
     * and 1. Example: {-1,-1} then 5 gives {5,-1}, then 7 gives {5,7}, then 9 gives {9,7}.
     */
    protected void setRawPageSelected(int rawPageIdx){
        if (mCurrSelectedRawPageIdx[0] != rawPageIdx &&
            mCurrSelectedRawPageIdx[1] != rawPageIdx) {
            mCurrSelectedRawPageIdx[mCurrSelectedRawPageIdxCounter] = rawPageIdx;
            mCurrSelectedRawPageIdxCounter = (++mCurrSelectedRawPageIdxCounter & 1);
        }
    }

    /**
     * shutdown() only clears each thread's running flag, so a thread leaves its loop when it next
     * checks that flag.
     */
    public void destroy(){
        mRenderThread.shutdown();
        mDiskThread.shutdown();
        mRenderThread = null;
        mDiskThread = null;

        mNewestTileInCache = null;
        // evictAll goes through entryRemoved, so every cached non-thumb tile is marked discarded;
        // later requests need a new manager, because the cache field is null afterwards.
        mCache.evictAll();
        mCache = null;
    }



    /**
     * Scans instead of taking index 0 because CompoundTile.coversRequiredRect and render can
     * change a tile's priority while it sits in the queue. Ties go to the earliest entry, since
     * only a strictly higher priority replaces the current best.
     */
    protected synchronized Tile getNextTileToRender(){
        if (mTileQueue.isEmpty()) return null;


        int idx = 0;
        int maxIdx = 0;
        int maxPrio = mTileQueue.get(maxIdx).getPrio();
        for (idx = 0; idx < mTileQueue.size(); idx++) {

            int currPrio = mTileQueue.get(idx).getPrio();
            if (currPrio > maxPrio) {
                maxPrio = currPrio;
                maxIdx = idx;
            }
        }

        return mTileQueue.remove(maxIdx);

    }

    /**
     * Drops any queued tile with the same key and moves its listeners onto the new tile, so
     * callers of the older request are still notified.
     */
    protected synchronized void putInQueue(Tile tile) {

        PdfTile existingTile = null;
        for (int idx = 0; idx < mTileQueue.size(); idx++) {
            if (mTileQueue.get(idx).getKey().equals(tile.getKey())) {
                existingTile = mTileQueue.remove(idx);
                break;
            }
        }
        if (existingTile != null) tile.addListeners(existingTile.getListeners());

        // Inserts before the first entry whose priority is equal or lower, so among equal
        // priorities the newest request is taken first. Example: priorities [5,2,0] plus a new 2
        // gives [5,2new,2,0].
        for (int idx = 0; idx < mTileQueue.size(); idx++) {
            if (tile.getPrio() >= mTileQueue.get(idx).getPrio()) {
                mTileQueue.add(idx, tile);

                mRenderThread.wakeUp();
                return;
            }
        }
        mTileQueue.add(tile);
        mRenderThread.wakeUp();
    }

    protected synchronized void removeFromQueue(Tile tile){
        for (int idx = 0; idx < mTileQueue.size(); idx++) {
            if (mTileQueue.get(idx).getKey().equals(tile.getKey())) {
                mTileQueue.remove(idx);
                break;
            }
        }
    }

    /**
     * Packs the path hash into the upper 32 bits, width into bits 16 to 31 and height into the low
     * 16; pageIdx is not part of the key, and width and height stay separate fields only below
     * 65536.
     */
    protected Long getFileImgTileKey(String absPath, long pageIdx, long w, long h) {
        return (((long)absPath.hashCode() <<32) | (w<<16) | h);
    }

    /**
     * FIT is keyed as FIT_CURRENT and LARGE_HIGH as LARGE, so both members of each pair share
     * cache and queue entries. Layout: priority from bit 48, width in bits 32 to 47, height in
     * bits 16 to 31, raw page index in the low 16. Example: page 3, FIT, 800x600 gives
     * (5<<48)|(800<<32)|(600<<16)|3.
     */
    protected Long getTileKey(long rawPageIdx, long prio, long w, long h) {
        if (prio == TILE_PRIO_FIT) prio = TILE_PRIO_FIT_CURRENT;
        if (prio == TILE_PRIO_LARGE_HIGH) prio = TILE_PRIO_LARGE;
        return ((prio<<48) | (w<<32) | (h<<16) | rawPageIdx);
    }


    /**
     * Returns the cached limit once it is above 1; otherwise it recomputes a display-based limit
     * and queries OpenGL, which can only report a value when a GL context is current on the
     * calling thread.
     */
    public int getMaxTexWidthHeight() {
        if (mGLMaxLargeTileWidthHeight > 1) return mGLMaxLargeTileWidthHeight;

        mDm = new DisplayMetrics();
        PdfReaderActivity.get().getWindowManager().getDefaultDisplay().getMetrics(mDm);
        // MAX_ZOOM_WIDTH_PX is refreshed on every call that gets past the cached-value check.
        MAX_ZOOM_WIDTH_PX =PdfReaderActivity.get().getResources().getInteger(R.integer.pdfMaxZoomPageWidth) * mDm.xdpi;
        int tempMaxTex = Math.max(mDm.widthPixels, mDm.heightPixels);
        // Heuristic limit of 1.5 times the longer display side; above 3072 it becomes 3072 if both
        // sides are under 3072, otherwise the longer side plus 1/16. Examples: 1080x1920 gives
        // 2880, 1440x2560 gives 3072, 2160x3840 gives 4080.
        tempMaxTex = tempMaxTex + (tempMaxTex >> 1);
        if (tempMaxTex > 3072) {
            if (3072 > mDm.widthPixels && 3072 > mDm.heightPixels) {
                tempMaxTex = 3072;
            }
            else {
                tempMaxTex = Math.max(mDm.widthPixels, mDm.heightPixels);
                tempMaxTex = tempMaxTex + (tempMaxTex >> 4);
            }
        }
        try {
            // A result below 1 returns the heuristic without caching it, so the next call queries
            // GL again.
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, glMaxTexSizeBuffer, 0);
            mGLMaxLargeTileWidthHeight = glMaxTexSizeBuffer[0];
            if (mGLMaxLargeTileWidthHeight < 1) return tempMaxTex;
            // A GL limit above 2048 is reduced to the heuristic; GL limits of 2048 or less are
            // kept as they are, even when they exceed the heuristic.
            if (mGLMaxLargeTileWidthHeight > tempMaxTex && mGLMaxLargeTileWidthHeight > 2048) {
                mGLMaxLargeTileWidthHeight = tempMaxTex;
            }
        }
        catch (Throwable e) {
            Log.e(TAG, "Failed to get GL_MAX_TEXTURE_SIZE", e);
            return tempMaxTex;
        }

        return mGLMaxLargeTileWidthHeight;
    }

    /**
     * Largest zoom whose bitmap fits the large-tile budget (doubled when initialScale exceeds
     * renderImgWidth), capped at zoom. Example: budget 16777216, initialScale 1000, renderImgWidth
     * 2000 gives sqrt(16777216*1000/8000)/1000 ≈ 1.448, so a zoom of 3 becomes 1.448. Any
     * exception returns zoom unchanged.
     */
    public float calcOptimalZoomFactor(float initialScale, float renderImgWidth, float zoom) {
        try {
            float maxByteSize = initialScale > renderImgWidth ? mMaxLargeTileSizeBytes << 1 : mMaxLargeTileSizeBytes;
            float scaleByteSize = Math.min((float)Math.sqrt((maxByteSize*initialScale)/ (mBytesPerpixel*renderImgWidth)) / initialScale, zoom)  ;


            return scaleByteSize;
        }
        catch (Exception e) {
            return zoom;
        }
    }

    public PdfTileDiskCache getDiskCache(){
        return mDiskCache;
    }

    /**
     * Returns the cached tile, which may still be rendering (its getBitmap is null until done); on
     * a miss it queues a new tile and returns null, and the listener later gets onTileAvailable.
     * Because FIT and FIT_CURRENT share a key, both flag values hit the same cache entry.
     */
    public Tile requestFitPageTile(final int rawPageIdx, final boolean isCurrentParent, final boolean fitCurrent, final int reqCanvasWidth, final int reqCanvasHeight, PdfTileListener listener) {
        try {
            Tile tile = mCache.get(getTileKey(rawPageIdx, (fitCurrent ? TILE_PRIO_FIT_CURRENT : TILE_PRIO_FIT), reqCanvasWidth, reqCanvasHeight));
            // A null listener makes this a pure cache probe that never queues work.
            if (listener == null || tile != null) {
                return tile;
            }

            if (isCurrentParent) {
                setRawPageSelected(rawPageIdx);
            }
            Tile tileForQue = new Tile((fitCurrent ? TILE_PRIO_FIT_CURRENT : TILE_PRIO_FIT), rawPageIdx, reqCanvasWidth, reqCanvasHeight, null, false, listener);
            putInQueue(tileForQue);

        } catch (Throwable e) {
            Log.e(TAG, "requestFitPageTile", e);
        }
        return null;
    }

    /**
     * The lookup uses the LARGE key, while the queued tile starts as a CompoundTile at LARGE_HIGH;
     * both map to the same key, so a finished tile is found on the next request.
     */
    public Tile requestLargePageTile(final int rawPageIdx, final boolean isCurrentParent, boolean isCurrentRaw, final int width, final int height, Rect requiredRect, PdfTileListener listener){
        try {
            //request tile in case it is already cached
            Tile tile = mCache.get(getTileKey(rawPageIdx, TILE_PRIO_LARGE, width, height));

            if (listener == null || tile != null) {
                return tile;
            }

            if (isCurrentParent) {
                setRawPageSelected(rawPageIdx);
            }
            // Starting at LARGE_HIGH makes the first render pass cover only the fragments under
            // requiredRect before the tile is re-queued at LARGE.
            Tile tileForQue = new CompoundTile(TILE_PRIO_LARGE_HIGH, rawPageIdx, width, height, requiredRect, false, listener);
            putInQueue(tileForQue);

        } catch (Throwable e) {
            Log.e(TAG, "requestLargePageTile", e);
        }
        return null;
    }


    /**
     * Thumb width depends on whether the raw page is a single or a double page. A tile can be in
     * the cache before its render finishes, so the listener is attached only in that case;
     * otherwise it would never be notified.
     */
    public Tile requestThumbTile(int rawPageIdx, PdfTileListener listener) {
        try {

            PdfRawPage rawPage = getPdfRawPage(rawPageIdx);
            if (rawPage == null) return null;
            int reqCanvasWidth = rawPage.isSinglePage() ? PdfReaderActivity.get().getPdfPageThumbWidth() : PdfReaderActivity.get().getPdfDoublePageThumbWidth();
            int reqCanvasHeight = PdfReaderActivity.get().getPdfPageThumbHeight();

            Tile tile = mCache.get(getTileKey(rawPageIdx, TILE_PRIO_THUMB, reqCanvasWidth, reqCanvasHeight));
            if (tile != null) {

                if (!tile.isRendered()) tile.addListener(listener);
                return tile;
            }

            //Thumb is not in cache, get from disk or render
            Tile tileForQueue = new Tile(TILE_PRIO_THUMB, rawPageIdx, reqCanvasWidth, reqCanvasHeight, null, true, listener);
            // The disk-cache check is per raw page only, so a stored thumb of another size can
            // still be loaded; loadFromDiskCache handles the size mismatch.
            if (mDiskCache.hasTile(rawPageIdx)) mDiskThread.enqueue(tileForQueue);
            else putInQueue(tileForQueue);

        } catch (Throwable e) {
            Log.e(TAG, "requestThumbTile", e);
        }
        return null;

    }

    /**
     * Same lookup and queueing as requestThumbTile, except that a null listener returns without
     * queuing, a pending cached thumb gets no new listener, and exceptions are not caught here.
     */
    public Tile requestFileTile(int rawPageIdx, PdfTileListener listener) {
        PdfRawPage rawPage = getPdfRawPage(rawPageIdx);
        if (rawPage == null) return null;
        int reqCanvasWidth = rawPage.isSinglePage() ? PdfReaderActivity.get().getPdfPageThumbWidth() : PdfReaderActivity.get().getPdfDoublePageThumbWidth();
        int reqCanvasHeight = PdfReaderActivity.get().getPdfPageThumbHeight();

        //request thumb in case it is already cached
        Tile tile = mCache.get(getTileKey(rawPageIdx, TILE_PRIO_THUMB, reqCanvasWidth, reqCanvasHeight));
        if (listener == null || tile != null) {
            return tile;
        }


        //Thumb is not in cache, get from disk or render
        Tile tileForQueue = new Tile(TILE_PRIO_THUMB, rawPageIdx, reqCanvasWidth, reqCanvasHeight, null, true, listener);
        if (mDiskCache.hasTile(rawPageIdx)) mDiskThread.enqueue(tileForQueue);
        else putInQueue(tileForQueue);

        return null;

    }

    /**
     * Clearing mRendered first makes getBitmap return null until the new render completes;
     * putInQueue also wakes the render thread.
     */
    public void requestReRender(Tile tile) {
        tile.mRendered.set(false);
        putInQueue(tile);
        mRenderThread.wakeUp();
    }

    /**
     * Gallery images are keyed by file path and size and always go through the DiskThread, which
     * decodes the file and falls back to the render queue if decoding fails.
     */
    public Tile requestGalleryFileTile(File file, int fileIdx, int width, int height, PdfTileListener listener){
        Tile cachedTile = mCache.get(getFileImgTileKey(file.getAbsolutePath(), fileIdx, width, height));
        if (listener != null && cachedTile == null) {
            Tile tileForQue = new Tile(TILE_PRIO_GALLERY_IMG, fileIdx, width, height, file, listener);
            mDiskThread.enqueue(tileForQue);
            cachedTile = null;
        }

        return cachedTile;
    }


    /**
     * Holding the manager lock keeps the render thread from taking tiles until all are queued.
     * Because equal priorities are inserted at the front, iterating from the last page down leaves
     * page 0 at the head, so thumbnails render in page order.
     */
    public void requestPreRenderAllThumbs(){
        synchronized (this) {
            for ( int i = getPageCount()-1; i >= 0; i--) requestThumbTile(i, null);
        }
    }

    /**
     * Shrinks the target to the large-tile byte budget with the aspect ratio kept, e.g. 4000x4000
     * with a 16 MiB budget becomes 2048x2048; the listener then receives the actual bitmap size.
     */
    public void requestRenderToFile(final int rawPageIdx, int targetWidth, int targetHeight, File targetFile, Bitmap.CompressFormat fileFormat, int fileQuality, PdfTileFileListener fileListener) {

        if ((targetWidth * targetHeight * mBytesPerpixel) > mMaxLargeTileSizeBytes) {
            double w = targetWidth;
            double h = targetHeight;
            if ((w * h * mBytesPerpixel) > mMaxLargeTileSizeBytes) {
                w = Math.sqrt((w * mMaxLargeTileSizeBytes) / (h * mBytesPerpixel));
                h = (targetHeight * w) / targetWidth;
            }
            targetWidth = (int)Math.round(w);
            targetHeight = (int)Math.round(h);
        }

        Tile tileForQueue = new Tile(TILE_PRIO_RENDER_TO_FILE, rawPageIdx, targetWidth, targetHeight, targetFile, fileFormat, fileQuality, fileListener);
        putInQueue(tileForQueue);

    }

    /**
     * Worker that renders queued tiles one at a time in priority order, sleeping on its own
     * monitor when the queue is empty.
     */
    class RenderThread extends Thread{
        boolean                      running = true;
        boolean                      wakeUpPending = false;
        public RenderThread() {
            super();
            start();
        }

        public void run() {
            while (running) {
                try {
                    Tile renderTile = getNextTileToRender();
                    int[] currSelectedRawPageIdxs = PdfReaderActivity.get().getCurrRawPageIdx();
                    if (renderTile != null) {
                        // A LARGE tile whose page is no longer current in the activity is
                        // discarded and removed from the cache; the following render() call then
                        // returns RENDER_DISCARDED at once. Tiles still at LARGE_HIGH are not
                        // dropped here.
                        if (renderTile.getPrio() == TILE_PRIO_LARGE &&
                            renderTile.getRawPageIdx() != currSelectedRawPageIdxs[0] &&
                            !(currSelectedRawPageIdxs.length > 1 && renderTile.getRawPageIdx() == currSelectedRawPageIdxs[1])) {
                            Log.i(TAG + "-RT", "Discarding LargeTile render for rawPage: " + renderTile.getRawPageIdx()) ;
                            renderTile.discard();
                            mCache.remove(renderTile.getKey());
                        }
                        long renderStart = System.currentTimeMillis();
                        int renderRet = renderTile.render();
                        // A compound tile that returns after its visible part goes back into the
                        // queue so its remaining fragments render after any higher-priority work.
                        if (renderRet == RENDER_DONE_HIGH_PART) putInQueue(renderTile);
                        if (!running) renderTile.destroy();

                    }
                    else {
                        waitForWork();
                    }
                }
                catch (Throwable e) {}

            }
        }
        /**
         * wakeUpPending records a wakeUp that came before the wait, so a tile queued between the
         * empty poll and this call is not missed.
         */
        private synchronized void waitForWork(){
            try {
                if (!wakeUpPending) wait();
                wakeUpPending = false;
            }
            catch (Throwable e){}
        }

        public synchronized void wakeUp(){
            wakeUpPending = true;
            notify();
        }
        public void shutdown(){
            running = false;
        }
    }

    /**
     * Worker for disk-bound loads: gallery images from their file and thumbnails from
     * PdfTileDiskCache, taken from the front of its own sorted queue.
     */
    class DiskThread extends Thread{
        boolean                      running = true;
        protected ArrayList queue = new ArrayList();
        public DiskThread() {
            super();
            start();
        }

        public void run() {
            while (running) {
                try {
                        Tile renderTile = poll();
                        if (renderTile != null) {
                            long renderStart = System.currentTimeMillis();
                            // Gallery tiles use loadFromFile and all others loadFromDiskCache; a
                            // false result sends the tile to the render queue to be drawn from the
                            // PDF instead.
                            if (renderTile.mPrio == TILE_PRIO_GALLERY_IMG ? !renderTile.loadFromFile() : !renderTile.loadFromDiskCache()) 	putInQueue(renderTile);
                            continue;
                        }
                        else {
                            waitForWork();
                        }
                }
                catch (Throwable e) {}

            }
        }

        protected synchronized Tile poll(){

            if (queue.isEmpty()) return null;

            return (Tile)queue.remove(0);
        }

        /**
         * Same key deduplication, listener merge and priority insertion as putInQueue, but on this
         * thread's own queue and monitor.
         */
        protected synchronized void enqueue(Tile tile) {

            PdfTile existingTile = null;
            for (int idx = 0; idx < queue.size(); idx++) {
                if (((Tile)queue.get(idx)).getKey().equals(tile.getKey())) {
                    existingTile = (Tile)queue.remove(idx);
                    break;
                }
            }
            if (existingTile != null) tile.addListeners(existingTile.getListeners());

            for (int idx = 0; idx < queue.size(); idx++) {
                if (tile.getPrio() >= ((Tile)queue.get(idx)).getPrio()) {
                    queue.add(idx, tile);
                    wakeUp();
                    return;
                }
            }
            queue.add(tile);
            wakeUp();
        }


        /**
         * The empty check and the wait run under the same lock as enqueue, so a notify cannot slip
         * in between them.
         */
        private synchronized void waitForWork(){
            try {
                if (queue.isEmpty()) wait();
            }
            catch (Throwable e){}
        }

        public synchronized void wakeUp(){
            notify();
        }
        public void shutdown(){
            running = false;
        }
    }



    /**
     * One bitmap covering mRenderedRect, a region in page coordinates at mPageWidth x mPageHeight;
     * mInBitmapRect is the matching source area inside the bitmap used by draw.
     */
    public class Tile extends PdfTile{
        protected int         mPrio = TILE_PRIO_THUMB;
        protected Long        mKey;
        /**
         * Atomic flags, read across the UI, render and disk threads: discarded stops future
         * renders, rendered gates getBitmap, and allocated tells render whether the bitmaps are
         * ready.
         */
        protected AtomicBoolean mDiscarded = new AtomicBoolean(false);
        protected AtomicBoolean mRendered = new AtomicBoolean(false);
        protected AtomicBoolean mAllocated = new AtomicBoolean(false);
        protected Bitmap.CompressFormat mFileFormat;
        protected int           mFileQuality = 80;
        /**
         * A non-null file marks a tile as render-to-file in render(); gallery tiles also set it,
         * and it is the path loadFromFile decodes.
         */
        protected File          mFileRenderFile;
        protected WeakReference<PdfTileFileListener> mFileRenderListener;
        Rect spareRect = new Rect();
        Rect otherRect = new Rect();

        protected Tile(int rawPageIdx, PdfTileListener listener, boolean isThumb) {
            super(rawPageIdx, listener, isThumb);
        }


        /**
         * If the requested size is over budget: with a requiredRect only a region around it is
         * rendered at full page scale; without one the whole page is rendered at a reduced page
         * size. The key always uses the requested width and height, so lookups by requested size
         * still match.
         */
        protected Tile(int prio, int rawPageIdx, int width, int height, Rect requiredRect, boolean isThumb, PdfTileListener listener) {
            super(rawPageIdx, listener, isThumb);
            mPrio = prio;
            mPageWidth = width;
            mPageHeight = height;

            if (tileSizeTooLarge(mPageWidth, mPageHeight)) {
                if (requiredRect != null) {

                    // Starts from sixteen times the visible size, then scales down to the byte
                    // budget. Example: a 1000x800 rect becomes 16000x12800, then about 2290x1832
                    // under 16 MiB, then 2048x1832 after the texture clamp.
                    double w = (double)(requiredRect.width() << 4); //multiply by 16 and scale down later if required
                    double h = (double)(requiredRect.height() << 4); //multiply by 16 and scale down later if required

                    if (((w * h * mBytesPerpixel) > mMaxLargeTileSizeBytes)) {
                        double scaledW = Math.sqrt((w * mMaxLargeTileSizeBytes) / (h * mBytesPerpixel));
                        h = (h * scaledW) / w;
                        w = scaledW;
                    }
                    // Each side is clamped on its own, so the aspect ratio can change here.
                    if (w > getMaxTexWidthHeight()) {
                        w = getMaxTexWidthHeight();
                    }
                    if (h > getMaxTexWidthHeight()) {
                        h = getMaxTexWidthHeight();
                    }

                    int rendW = (int)Math.round(w);
                    // The rendered region can never be larger than the page itself.
                    if (rendW > mPageWidth) rendW = mPageWidth;
                    int rendH = (int)Math.round(h);
                    if (rendH > mPageHeight) rendH = mPageHeight;

                    // The region starts at the origin and is then moved to centre on requiredRect
                    // and pushed back inside the page.
                    mRenderedRect.set(0, 0, rendW, rendH);
                    setupRenderRectForRequired(requiredRect);

                }
                else {
                    // The page is shrunk as a whole, so mPageWidth and mPageHeight no longer equal
                    // the requested size.
                    Point p = getMaxBitmapSize((double)mPageWidth, (double)mPageHeight, mMaxLargeTileSizeBytes);
                    mPageWidth = p.x;
                    mPageHeight = p.y;
                    mRenderedRect.set(0, 0, mPageWidth, mPageHeight);
                }
            }
            else {
                mRenderedRect.set(0, 0, mPageWidth, mPageHeight);

            }

            mKey = getTileKey(rawPageIdx, prio, width, height);

        }


        /**
         * Gallery tiles are created as thumbs, so eviction from the cache does not mark them
         * discarded.
         */
        protected Tile(int prio, int rawPageIdx, int width, int height, File requiredFile, PdfTileListener listener) {
            super(rawPageIdx, listener, true);
            mPrio = prio;
            mPageWidth = width;
            mPageHeight = height;
            mFileRenderFile = requiredFile;

            mKey = getFileImgTileKey(requiredFile.getAbsolutePath(), rawPageIdx, mPageWidth, mPageHeight);


        }

        /**
         * The file listener is held weakly, so if it is collected before rendering ends no
         * callback is made.
         */
        protected Tile(int prio, int rawPageIdx, int width, int height, File requiredFile, Bitmap.CompressFormat fileFormat, int fileQuality, PdfTileFileListener listener) {
            super(rawPageIdx, null, true);
            mFileRenderListener =  new WeakReference<PdfTileFileListener>(listener);
            mFileRenderFile = requiredFile;
            mFileFormat = fileFormat;
            mFileQuality = fileQuality;
            mPageWidth = width;
            mPageHeight = height;
            mRenderedRect.set(0, 0, mPageWidth, mPageHeight);
            mPrio = prio;

            mKey = getTileKey(rawPageIdx, prio, mPageWidth, mPageHeight);
        }

        protected Long getKey() {
            return mKey;
        }


        /**
         * Synchronized with destroy so a bitmap is not recycled mid-render. File tiles go to
         * renderToFile; a non-thumb with no listeners is skipped because nothing would show it.
         */
        protected synchronized int render(){

            if (mDiscarded.get()) {
                return RENDER_DISCARDED;
            }

            if (mFileRenderFile != null) return renderToFile();

            mRendered.set(false);

            try {


                Collection<PdfTileListener> listeners = getListeners();
                if (listeners.size() == 0 && !mIsThumb) {
                    return RENDER_DISCARDED;
                }

                // Putting the tile in the cache before rendering lets repeat requests find it
                // instead of queuing duplicates; re-putting the same tile does not discard it.
                // Pre-rendered thumbs with no listeners are never cached.
                if (listeners.size() > 0)  {
                    mNewestTileInCache = Tile.this;
                    mCache.put(mKey, this);
                }

                if (!allocBitmap()) return RENDER_ALLOC_ERROR;

                // Pages recently selected get a selectPageHint before the region mRenderedRect is
                // rendered at full page scale into the bitmap.
                if (isRawPageSelected(mRawPageIdx)) mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);
                mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mRenderedRect.left, mRenderedRect.top, mRenderedRect.width(), mRenderedRect.height());
                mInBitmapRect.set(0, 0, mRenderedRect.width(), mRenderedRect.height());

                mRendered.set(true);


                for (PdfTileListener listener : getListeners()) {
                    // The second argument tells listeners whether the bitmap covers the whole page
                    // or only a region around the visible rect.
                    if (listener != null) listener.onTileAvailable(this, ((mRenderedRect.width()==mPageWidth) && (mRenderedRect.height()==mPageHeight)));
                }

                // Thumbs are always written to the disk cache; one with no listeners (from
                // pre-rendering) then frees its bitmap.
                if (mIsThumb) {
                    mDiskCache.saveTile(mRawPageIdx, mBitmap);
                    if (getListeners().size() == 0) destroy();
                }

                return RENDER_DONE;

            }
            catch (Throwable e) {
                // Removing the key triggers entryRemoved, which discards a failed non-thumb tile.
                mCache.remove(mKey);
                return RENDER_ERROR;
            }


        }

        @Override
        public boolean draw(Canvas canvas, Rect dst, Paint paint) {

            if (getBitmap() == null) return false;
            canvas.drawBitmap(getBitmap(), mInBitmapRect, dst, paint);
            return true;
        }

        /**
         * Keeps the existing bitmap when it is unrecycled and has exactly the rendered-region
         * size; otherwise allocates a new ARGB_8888 one. Out-of-memory gives false, which render
         * reports as RENDER_ALLOC_ERROR.
         */
        protected boolean allocBitmap() {
            try {
                if (mBitmap == null || mBitmap.isRecycled() || mBitmap.getWidth() != mRenderedRect.width() || mBitmap.getHeight() != mRenderedRect.height()) {
                    mBitmap = Bitmap.createBitmap(mRenderedRect.width(), mRenderedRect.height(), Bitmap.Config.ARGB_8888);
                    mAllocated.set(mBitmap != null);
                    return mBitmap != null;
                }
                else {
                    mAllocated.set(true);
                    return true;
                }
            }
            catch (OutOfMemoryError e) {
                Log.e(TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx +"," + mRenderedRect.width() + "," + mRenderedRect.height() + "]");
                mAllocated.set(false);
                return false;
            }
        }


        protected synchronized void destroy(){
            mRendered.set(false);
            if (mBitmap != null) mBitmap.recycle();
            mBitmap = null;
        }

        public boolean isFullPage() {
            return mRenderedRect.width() == mPageWidth && mRenderedRect.height() == mPageHeight;
        }

        /**
         * For a single-bitmap tile the argument does not matter; coverage is just whether
         * rendering finished.
         */
        public boolean coversRequiredRect(Rect requiredRect) {
            return mRendered.get();
        }

        public void discard(){
            mDiscarded.set(true);
        }

        public boolean isRendered(){
            return mRendered.get();
        }

        /**
         * Hides the bitmap until rendering has finished, so callers never draw a half-rendered or
         * recycled tile.
         */
        public Bitmap getBitmap() {
            if (mRendered.get()) {

                return super.getBitmap();
            }
            else return null;
        }

        public int getPrio() {
            return mPrio;
        }

        public void setPrio(int prio) {
            mPrio = prio;
        }

        /**
         * Before allocation the size is estimated from the planned region, so the cache can
         * account for a tile put in before its bitmap exists.
         */
        protected int getMemSize(){
            if (mBitmap != null) {
                return (mBitmap.getWidth() * mBitmap.getHeight() * mBytesPerpixel);
            }
            else if (mRenderedRect != null) {
                return (mRenderedRect.width() * mRenderedRect.height() * 4);
            }
            else return 0;

        }

        /**
         * Centres the region on requiredRect, then shifts it back inside the page. Example: a
         * 2048x1832 region on a 3000x4000 page centred at (2900,100) first spans x 1876..3924, y
         * -816..1016, then moves to x 952..3000, y 0..1832.
         */
        public void setupRenderRectForRequired(Rect requiredRect){
            mRendered.set(false);
            mRenderedRect.offset(requiredRect.centerX() - mRenderedRect.centerX(), requiredRect.centerY() - mRenderedRect.centerY());

            //move back into page view
            if (mRenderedRect.left < 0) mRenderedRect.offset(-mRenderedRect.left, 0);
            if (mRenderedRect.right > mPageWidth) mRenderedRect.offset(mPageWidth-mRenderedRect.right , 0);
            if (mRenderedRect.top < 0) mRenderedRect.offset(0, -mRenderedRect.top);
            if (mRenderedRect.bottom > mPageHeight) mRenderedRect.offset(0 , mPageHeight-mRenderedRect.bottom);
        }

        /**
         * On success the whole decoded image is the source area, the tile is marked full-page and
         * is cached only if someone is listening; false sends it to the render queue.
         */
        protected boolean loadFromFile(){
            Bitmap fileBitmap = BitmapFactory.decodeFile(mFileRenderFile.getAbsolutePath());
            mBitmap = fileBitmap;
            if (mBitmap != null) {
                mInBitmapRect.set(0, 0, fileBitmap.getWidth(), fileBitmap.getHeight());
                mRendered.set(true);
                Collection<PdfTileListener> listeners = getListeners();
                if (listeners.size() > 0) {
                    mCache.put(mKey, Tile.this);
                    for (PdfTileListener listener : listeners) {
                        if (listener != null) listener.onTileAvailable(this, true);
                    }
                }
                return true;
            }

            fileBitmap.recycle();
            mRendered.set(false);

            return false;
        }

        /**
         * Only thumbs with a disk entry are loaded. A stored bitmap of the requested size is used
         * directly.
         */
        protected boolean loadFromDiskCache(){

            if (!mIsThumb || !mDiskCache.hasTile(mRawPageIdx)) return false;

            Bitmap thumbBitmap = mDiskCache.loadTileBitmap(mRawPageIdx);
            mBitmap = thumbBitmap;
            if (mBitmap == null) return false;

            // Listeners receive the same full-page flag that render would report for this tile.
            if (thumbBitmap.getWidth() == mPageWidth && mBitmap.getHeight() == mPageHeight) {
                mInBitmapRect.set(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
                mRendered.set(true);
                Collection<PdfTileListener> listeners = getListeners();
                if (listeners.size() > 0) {
                    mCache.put(mKey, Tile.this);
                    for (PdfTileListener listener : listeners) {
                        if (listener != null) listener.onTileAvailable(this, ((mRenderedRect.width() == mPageWidth) && (mRenderedRect.height() == mPageHeight)));
                    }
                }
                return true;
            }

            // On a size mismatch the stored bitmap is kept only for PPDCore pages or pages without
            // a PdfLib; otherwise it is recycled and false makes the tile re-render at the current
            // size.
            PdfLib pdfLib = getPdfRawPage(mRawPageIdx).getPdfLib();
            if (pdfLib != null && !(pdfLib instanceof PPDCore)) {
                mBitmap.recycle();
                mRendered.set(false);
                return false;
            }
            else {
                mInBitmapRect.set(0, 0, thumbBitmap.getWidth(), thumbBitmap.getHeight());
                mRendered.set(true);
                Collection<PdfTileListener> listeners = getListeners();
                if (listeners.size() > 0) {
                    mCache.put(mKey, Tile.this);
                    for (PdfTileListener listener : listeners) {
                        if (listener != null) listener.onTileAvailable(this, true);
                    }
                }
                return true;
            }

        }
        /**
         * Renders the region, compresses it to the target file, notifies the listener and then
         * frees the bitmap; the stream is closed in finally whatever the outcome.
         */
        private int renderToFile() {

                FileOutputStream fos = null;
                try {
                    if (!allocBitmap()) return RENDER_ALLOC_ERROR;
                    mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmap, mPageWidth, mPageHeight, mRenderedRect.left, mRenderedRect.top, mRenderedRect.width(), mRenderedRect.height());
                    mInBitmapRect.set(0, 0, mRenderedRect.width(), mRenderedRect.height());

                    fos = new FileOutputStream(mFileRenderFile);
                    boolean compressed = mBitmap.compress(mFileFormat, mFileQuality, fos);
                    PdfTileFileListener listener = mFileRenderListener.get();
                    // The callback happens before the compression result is checked, so it fires
                    // even when compress returned false.
                    if (listener != null) listener.onPdfTileFileReady(mFileRenderFile, mBitmap.getWidth(), mBitmap.getHeight());
                    destroy();

                    if (!compressed) return RENDER_ERROR;
                    else return RENDER_DONE;
                }
                catch (Throwable e) {
                    return RENDER_ERROR;
                }
                finally {
                    try { fos.close(); } catch (Throwable tt){}
                }
        }


        @Override
        public String toString() {
            return "Tile [mPrio=" + mPrio + ", mIsThumb=" + mIsThumb + ", mRawPageIdx=" + mRawPageIdx + ", mPageWidth=" + mPageWidth
                    + ", mPageHeight=" + mPageHeight + "]";
        }

    }

    /**
     * Large page tile split into a grid of fragments no wider or taller than the static fragment
     * width; only fragments around the visible rect get bitmaps, and they are rendered
     * visible-first in separate render calls.
     */
    public class CompoundTile extends Tile {

        /**
         * Parallel grids indexed [row][column]: page-coordinate rects, fragment bitmaps, rendered
         * flags and flags for fragments chosen to hold a bitmap.
         */
        protected Rect[][]   mRenderRects;
        protected Bitmap[][] mBitmaps;
        protected boolean[][] mRenderDoneRects;
        protected boolean[][] mRequiredRects;
        protected Rect        mDrawRect = new Rect();
        /**
         * Latest visible rect; render compares against it to restart when the view moves during a
         * render.
         */
        protected Rect        mLastRequiredRect = new Rect();
        protected RectF       mDrawRectScaled = new RectF();
        protected int         mMemSize = 0;

        protected CompoundTile(int prio, int rawPageIdx, int width, int height, Rect requiredRect, boolean isThumb, PdfTileListener listener) {
            super(rawPageIdx, listener, isThumb);
            mPrio = prio;
            mPageWidth = width;
            mPageHeight = height;

            // Uses ceiling division. Example: 2500x3500 with fragment width 1024 gives 3 columns
            // and 4 rows, base sizes 833 and 875, last column 834 wide and last row 875 high.
            int numColumns =  (mPageWidth / PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH) + ( (mPageWidth % PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH) > 0 ? 1 : 0);
            int numRows =  (mPageHeight / PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH) + ( (mPageHeight % PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH) > 0 ? 1 : 0);

            int renderColumnWidth = mPageWidth / numColumns;
            int renderRowHeight = mPageHeight / numRows;

            int columnWidthRemainder = mPageWidth - ( ((numColumns-1) * renderColumnWidth) );
            int rowHeightRemainder = mPageHeight - ( ((numRows-1) * renderRowHeight) );

            //create the fragment grid
            mRenderRects  = new Rect[numRows][numColumns];
            mRenderDoneRects  = new boolean[numRows][numColumns];
            mRequiredRects  = new boolean[numRows][numColumns];
            mBitmaps = new Bitmap[numRows][numColumns];

            for (int r = 0; r < numRows; r++) {
                for (int c = 0; c < numColumns; c++) {
                    mRenderRects[r][c] = new Rect(c * renderColumnWidth, r * renderRowHeight, (c * renderColumnWidth) + renderColumnWidth, (r * renderRowHeight) + renderRowHeight);
                    if (c == (numColumns-1)) mRenderRects[r][c].right = mRenderRects[r][c].left + columnWidthRemainder;
                    if (r == (numRows-1)) mRenderRects[r][c].bottom = mRenderRects[r][c].top + rowHeightRemainder;
                    mRenderDoneRects[r][c] = false;
                    // mMemSize is the full-page size in bytes, 35,000,000 in the example;
                    // getMemSize caps it for the cache.
                    mMemSize = mMemSize + (mRenderRects[r][c].width() * mRenderRects[r][c].height() * mBytesPerpixel);
                }
            }

            mKey = getTileKey(rawPageIdx, mPrio, width, height);

            // Must run after the grid is built, since it walks mRenderRects and fills
            // mRequiredRects.
            setupRenderRectForRequired(requiredRect);


        }

        /**
         * A changed visible rect is stored and raises priority to LARGE_HIGH, which
         * getNextTileToRender picks up even while queued; the result is whether every fragment
         * touching the rect is rendered.
         */
        @Override
        public boolean coversRequiredRect(Rect requiredRect) {
            if (mRendered.get()) return true;

            if (!requiredRect.equals(mLastRequiredRect)) {
                mLastRequiredRect.set(requiredRect);
                setPrio(TILE_PRIO_LARGE_HIGH);
            }

            for (int r = 0; r < mRenderRects.length; r++) {
                for (int c = 0; c < mRenderRects[r].length; c++) {
                    if (Rect.intersects(mRenderRects[r][c], requiredRect)) {
                        if (!mRenderDoneRects[r][c]) return false;
                    }
                }
            }

            return true;
        }

        /**
         * Draws each rendered fragment scaled into its page-coordinate rect; dst is not used, and
         * the result is true even if nothing was drawn.
         */
        public boolean draw(Canvas canvas, Rect dst, Paint paint){

            for (int fy = 0; fy < mRenderRects.length; fy++) {
                for (int fx = 0; fx < mRenderRects[fy].length; fx++) {
                    if (mBitmaps[fy][fx] != null && mRenderDoneRects[fy][fx]) {

                        Rect currFragmentRect = mRenderRects[fy][fx];
                        mDrawRect.set(0, 0, mBitmaps[fy][fx].getWidth(), mBitmaps[fy][fx].getHeight());
                        canvas.drawBitmap(mBitmaps[fy][fx], mDrawRect, currFragmentRect, paint);
                    }
                }
            }
            return true;
        }

        /**
         * Bitmaps of fragments no longer required are reused for required fragments of exactly the
         * same size (all but the last row and column share one size); leftovers are recycled and
         * any remaining required fragments get new bitmaps.
         */
        protected boolean allocBitmap() {
            try {

                //eventually reuse bitmaps that are already allocated but not used in current render
                ArrayList<Bitmap> reuseList = new ArrayList<Bitmap>();
                for (int r = 0; r < mBitmaps.length; r++) {
                    for (int c = 0; c < mBitmaps[r].length; c++) {
                        if (mBitmaps[r][c] != null && !mRequiredRects[r][c]) {
                            reuseList.add(mBitmaps[r][c]);
                            mBitmaps[r][c] = null;
                        }
                    }
                }

                // Out-of-memory keeps the bitmaps assigned so far, and mAllocated stays false so
                // the next render tries again.
                if (reuseList.size() > 0) {
                    //check if we can reuse any bitmaps
                    for (int r = 0; r < mBitmaps.length; r++) {
                        for (int c = 0; c < mBitmaps[r].length; c++) {
                            if (mRequiredRects[r][c] && mBitmaps[r][c] == null) {
                                for (int rl = 0; rl < reuseList.size(); rl++) {
                                    Bitmap tmp = reuseList.get(rl);
                                    if (tmp.getWidth() == mRenderRects[r][c].width() && tmp.getHeight() == mRenderRects[r][c].height()) {
                                        mBitmaps[r][c] = tmp;
                                        reuseList.remove(rl);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    //reuse didn't work, just destroy unused bitmaps
                    for (int rl = 0; rl < reuseList.size(); rl++) {
                        reuseList.get(rl).recycle();
                    }
                    reuseList.clear();
                }


                //create new bitmaps if still necessary
                for (int r = 0; r < mBitmaps.length; r++) {
                    for (int c = 0; c < mBitmaps[r].length; c++) {
                        if (mRequiredRects[r][c] && mBitmaps[r][c] == null) {
                            mBitmaps[r][c] = Bitmap.createBitmap(mRenderRects[r][c].width(), mRenderRects[r][c].height(), Bitmap.Config.ARGB_8888);
                        }
                    }
                }

                mAllocated.set(true);
                return true;
            }
            catch (OutOfMemoryError e) {
                Log.e(TAG, "NO MEMORY FOR TILE: [" + mRawPageIdx +"," + mRenderedRect.width() + "," + mRenderedRect.height() + "]");
                mAllocated.set(false);
                return false;
            }
        }

        @Override
        protected synchronized int render()  {
            if (mDiscarded.get()) return RENDER_DISCARDED;

            try {
                // Cached only once, on the first render with listeners; bitmaps are reallocated
                // only after setupRenderRectForRequired has cleared mAllocated.
                if (getListeners().size() > 0 && mCache.get(mKey) == null) {
                    mNewestTileInCache = this;
                    mCache.put(mKey, this);
                }


                //allocate Bitmaps if no longer available
                if (!mAllocated.get() && !allocBitmap()) return RENDER_ALLOC_ERROR;
                if (isRawPageSelected(mRawPageIdx)) mPdfRawPage.getPdfLib().selectPageHint(mRawPageIdx);

                // Each loop pass works on a snapshot of the visible rect; if coversRequiredRect
                // changes it meanwhile, the do-while runs again for the new rect.
                Rect spareRect = new Rect();
                do {

                    spareRect.set(mLastRequiredRect);

                    for (int r = 0; r < mBitmaps.length && !mDiscarded.get(); r++) {
                        for (int c = 0; c < mBitmaps[r].length && !mDiscarded.get(); c++) {
                            Rect currFragmentRect = mRenderRects[r][c];
                            // First pass renders only unrendered fragments under the visible rect
                            // and notifies listeners after each, so the view can draw
                            // progressively.
                            if (mBitmaps[r][c] != null && !mRenderDoneRects[r][c] && Rect.intersects(spareRect, currFragmentRect)) {

                                mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmaps[r][c], mPageWidth, mPageHeight, currFragmentRect.left, currFragmentRect.top, currFragmentRect.width(), currFragmentRect.height());

                                // mAllocated cleared from another thread means the fragment layout
                                // changed; returning HIGH_PART re-queues the tile so it
                                // reallocates.
                                if (!mAllocated.get()) return RENDER_DONE_HIGH_PART;

                                mRenderDoneRects[r][c] = true;
                                for (PdfTileListener listener : getListeners()) {
                                    if (listener != null) listener.onTileAvailable(this, ((mRenderedRect.width() == mPageWidth) && (mRenderedRect.height() == mPageHeight)));
                                }
                            }
                        }
                    }
                    //set Prio to TILE_PRIO_LARGE after rendering the  first high prio Part
                    if (getPrio() == TILE_PRIO_LARGE_HIGH){
                        // After the visible fragments, priority drops to LARGE and the tile is
                        // re-queued, so tiles above LARGE priority, such as FIT_CURRENT or
                        // render-to-file, run before the remainder.
                        setPrio(TILE_PRIO_LARGE);
                        return RENDER_DONE_HIGH_PART;
                    }


                    // Second pass renders the other allocated fragments and stops as soon as the
                    // visible rect changes or the tile is discarded.
                    for (int r = 0; r < mBitmaps.length && !mDiscarded.get() && spareRect.equals(mLastRequiredRect); r++) {
                        for (int c = 0; c < mBitmaps[r].length && !mDiscarded.get() && spareRect.equals(mLastRequiredRect); c++) {

                            if (mBitmaps[r][c] != null && !mRenderDoneRects[r][c]) {
                                Rect currFragmentRect = mRenderRects[r][c];
                                mPdfRawPage.getPdfLib().render(mRawPageIdx, mBitmaps[r][c], mPageWidth, mPageHeight, currFragmentRect.left, currFragmentRect.top, currFragmentRect.width(), currFragmentRect.height());

                                if (!mAllocated.get()) return RENDER_DONE_HIGH_PART;

                                mRenderDoneRects[r][c] = true;
                            }
                        }
                    }

                }
                while (!spareRect.equals(mLastRequiredRect));

                // Fragments that never got a bitmap are not rendered, yet the tile is still marked
                // rendered here.
                mRendered.set(true);
                for (PdfTileListener listener : getListeners()) {
                    if (listener != null) listener.onTileAvailable(this, ((mRenderedRect.width() == mPageWidth) && (mRenderedRect.height() == mPageHeight)));
                }
                mRendered.set(true);



            }
            catch (Throwable e) {
                Log.e(TAG, "CompoundTile Render Error", e);
                return RENDER_ERROR;
            }

            return RENDER_DONE;
        }


        /**
         * Recycles every fragment; a later render reallocates only after
         * setupRenderRectForRequired clears mAllocated.
         */
        @Override
        protected synchronized void destroy() {
            mRendered.set(false);

            if (mBitmaps == null) return;
            for (int r = 0; r < mBitmaps.length; r++) {
                for (int c = 0; c < mBitmaps[r].length; c++) {
                    if (mBitmaps[r][c] != null) {
                        mBitmaps[r][c].recycle();
                        mBitmaps[r][c] = null;
                    }
                }
            }
        }

        /**
         * Reports the full-page bytes to the cache, but never more than one large-tile budget.
         */
        @Override
        protected int getMemSize() {
                return mMemSize < mMaxLargeTileSizeBytes ? mMemSize : mMaxLargeTileSizeBytes;
        }

        /**
         * Chooses which fragments get bitmaps: those touching requiredRect, then a growing margin
         * while the byte budget (large-tile size, doubled for landscape) lasts. It resets the
         * allocation and render state and sets LARGE_HIGH priority.
         */
        @Override
        public void setupRenderRectForRequired(Rect requiredRect) {
            mAllocated.set(false);
            setPrio(TILE_PRIO_LARGE_HIGH);
            mLastRequiredRect.set(requiredRect);
            mRendered.set(false);
            boolean orientationIsLandscape = mPageWidth > mPageHeight;
            int maxMem = orientationIsLandscape ? mMaxLargeTileSizeBytes << 1 : mMaxLargeTileSizeBytes;

            int startX = 0;
            int endX = mRenderRects[0].length-1;
            int startY = 0;
            int endY = mRenderRects.length-1;

            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            // Tracks the first and last column and row of the touching fragments; if none touch,
            // the bounds stay at the whole grid.
            for (int y = 0; y < mRenderRects.length; y++) {
                for (int x = 0; x < mRenderRects[y].length; x++) {
                    if (Rect.intersects(mRenderRects[y][x], requiredRect)) {
                        mRequiredRects[y][x] = true;
                        maxMem = maxMem - (mRenderRects[y][x].width() * mRenderRects[y][x].height() * mBytesPerpixel);

                        if (mRenderRects[y][x].left < minX) {
                            minX = mRenderRects[y][x].left;
                            startX = x;
                        }
                        if (mRenderRects[y][x].top < minY) {
                            minY = mRenderRects[y][x].top;
                            startY = y;
                        }
                        if (mRenderRects[y][x].right > maxX) {
                            maxX = mRenderRects[y][x].right;
                            endX = x;
                        }
                        if (mRenderRects[y][x].bottom > maxY) {
                            maxY = mRenderRects[y][x].bottom;
                            endY = y;
                        }
                    }
                    else {
                        // Every fragment outside requiredRect loses its rendered flag, so margin
                        // fragments are rendered again after each move.
                        mRequiredRects[y][x] = false;
                        mRenderDoneRects[y][x] = false;
                    }
                }
            }

            // The margin grows only while more than one full-size fragment of bytes is left, e.g.
            // 1024*1024*4 = 4,194,304.
            int minBytesForExtend = PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH * PdfReader.MAX_LARGE_TILE_FRAGMENT_WIDTH * mBytesPerpixel;
            int checkCnt = 0;
            // Each round adds one row below, one above, one column right and one left; each side
            // that hits the grid edge sets its bit in checkCnt, and 15 means all four sides are
            // exhausted.
            while ((maxMem > minBytesForExtend) && checkCnt != 15) {


                // Example: a 16 MiB budget minus two touching 833x875 fragments (2,915,500 bytes
                // each) leaves 10,946,216, so a row below is added, leaving 5,114,216, still
                // enough to try the row above.
                if (endY < mRenderRects.length-1) {
                    endY++;
                    for (int fx = startX; fx <= endX; fx++) {
                        Rect renderRect = mRenderRects[endY][fx];
                        mRequiredRects[endY][fx] = true;
                        maxMem = maxMem - (renderRect.width() * renderRect.height() * mBytesPerpixel);
                    }
                }
                else checkCnt = checkCnt | 1;
                if (maxMem < minBytesForExtend) break;

                if (startY > 0) {
                    startY--;
                    for (int fx = startX; fx <= endX; fx++) {
                        Rect renderRect = mRenderRects[startY][fx];
                        mRequiredRects[startY][fx] = true;
                        maxMem = maxMem - (renderRect.width() * renderRect.height() * mBytesPerpixel);
                    }
                }
                else checkCnt = checkCnt | 2;
                if (maxMem < minBytesForExtend) break;

                if (endX < mRenderRects[0].length-1) {
                    endX++;
                    for (int fy = startY; fy <= endY; fy++) {
                        Rect renderRect = mRenderRects[fy][endX];
                        mRequiredRects[fy][endX] = true;
                        maxMem = maxMem - (renderRect.width() * renderRect.height() * mBytesPerpixel);
                    }
                }
                else checkCnt = checkCnt | 4;
                if (maxMem < minBytesForExtend) break;

                if (startX > 0) {
                    startX--;
                    for (int fy = startY; fy <= endY; fy++) {
                        Rect renderRect = mRenderRects[fy][startX];
                        mRequiredRects[fy][startX] = true;
                        maxMem = maxMem - (renderRect.width() * renderRect.height() * mBytesPerpixel);
                    }
                }
                else checkCnt = checkCnt | 8;

            }

            // The rendered region becomes the bounding box of the selected fragment block, in page
            // coordinates.
            mRenderedRect.set(mRenderRects[startY][startX].left, mRenderRects[startY][startX].top, mRenderRects[endY][endX].right, mRenderRects[endY][endX].bottom);

            mInBitmapRect.set(mRenderedRect);
        }


    }






}
