package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obnomex.pdf.engine.PdfRawPage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The image of a raw page (or of a part of it) in a given size, with the listeners waiting for it.
 * The listeners are held weakly: a view that is gone does not keep its tiles.
 */
public abstract class PdfTile {

    protected int mRawPageIdx;
    protected boolean mIsThumb;
    protected PdfRawPage mPdfRawPage;

    /** the size of the whole page */
    protected int mPageWidth, mPageHeight;
    /** the part of the page (in page size) the bitmap holds */
    protected Rect mRenderedRect = new Rect();
    /** the part of the bitmap holding mRenderedRect */
    protected Rect mInBitmapRect = new Rect();
    protected Bitmap mBitmap;

    private final List<WeakReference<PdfTileListener>> mListeners = new ArrayList<WeakReference<PdfTileListener>>();

    protected PdfTile(int rawPageIdx, PdfTileListener listener, boolean isThumb) {
        mRawPageIdx = rawPageIdx;
        mIsThumb = isThumb;
        // If the page lookup throws for any reason, the tile keeps a null raw page instead of
        // failing to construct.
        try {
            mPdfRawPage = PdfReaderActivity.get().getAllPdfRawPages()[rawPageIdx];
        } catch (Throwable t) {
            mPdfRawPage = null;
        }
        addListener(listener);
    }

    public synchronized void addListener(PdfTileListener listener) {
        if (listener == null) {
            return;
        }
        // Listeners are compared by identity, so adding the same listener again leaves a single
        // entry.
        for (WeakReference<PdfTileListener> ref : mListeners) {
            if (ref.get() == listener) {
                return;
            }
        }
        mListeners.add(new WeakReference<PdfTileListener>(listener));
    }

    public synchronized void addListeners(Collection<PdfTileListener> listeners) {
        for (PdfTileListener listener : listeners) {
            addListener(listener);
        }
    }

    /** the listeners that are still there */
    public synchronized Collection<PdfTileListener> getListeners() {
        List<PdfTileListener> ret = new ArrayList<PdfTileListener>(mListeners.size());
        // Walks backwards so removing cleared references does not shift the indices still to
        // visit. Inserting at 0 keeps the result in the order the listeners were added.
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            PdfTileListener listener = mListeners.get(i).get();
            if (listener == null) {
                mListeners.remove(i);
            } else {
                ret.add(0, listener);
            }
        }
        return ret;
    }

    public int getRawPageIdx() {
        return mRawPageIdx;
    }

    public boolean ismIsThumb() {
        return mIsThumb;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Rect getRenderedRect() {
        return mRenderedRect;
    }

    /** draws the tile into dst; false if there is nothing to draw */
    public abstract boolean draw(Canvas canvas, Rect dst, Paint paint);
}
