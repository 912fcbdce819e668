package com.obnomex.p4p.pdfmedia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.io.File;

/**
 * The icon drawn on the page over a rich media item of one type (a png of the rich media icons zip).
 */
public class PdfMediaIcon {

    protected File mFile;
    protected Bitmap mBitmap;
    /**
     * A load is tried once; a failed decode stays null and is not retried.
     */
    protected boolean mLoaded = false;
    protected RectF mDst = new RectF();

    public PdfMediaIcon(File file) {
        mFile = file;
    }

    /**
     * Draws the icon in the top right corner of the item's rect, made smaller if the rect is smaller than the icon.
     *
     * @return false if there is no icon to draw
     */
    public boolean draw(Canvas canvas, RectF rect, float zoom) {
        Bitmap bmp = getBitmap();
        if (bmp == null || rect.isEmpty()) {
            return false;
        }
        // Scaled down only, never up, keeping the aspect ratio. Example: a 64x64 icon in a 40x100
        // rect gets scale 0.625 and is drawn 40x40.
        float scale = Math.min(1f, Math.min(rect.width() / bmp.getWidth(), rect.height() / bmp.getHeight()));
        float w = bmp.getWidth() * scale;
        float h = bmp.getHeight() * scale;
        mDst.set(rect.right - w, rect.top, rect.right, rect.top + h);
        canvas.drawBitmap(bmp, null, mDst, null);
        return true;
    }

    protected synchronized Bitmap getBitmap() {
        if (!mLoaded) {
            mLoaded = true;
            try {
                mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
            } catch (Throwable t) {
                mBitmap = null;
            }
        }
        return mBitmap;
    }
}
