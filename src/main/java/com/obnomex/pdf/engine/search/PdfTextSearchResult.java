package com.obnomex.pdf.engine.search;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.obnomex.pdf.engine.PdfRawPage;

/**
 * A place on a page where the searched text was found: the text around it and its rects on the page,
 * relative to the page size (0..1).
 */
public class PdfTextSearchResult {

    /**
     * One paint for all results: yellow with alpha 100 of 255, so the text under it stays
     * readable.
     */
    protected static Paint smHighlightPaint;
    static {
        smHighlightPaint = new Paint();
        smHighlightPaint.setColor(Color.YELLOW);
        smHighlightPaint.setAlpha(100);
        smHighlightPaint.setStyle(Paint.Style.FILL);
    }

    protected final PdfRawPage mRawPage;
    protected final String mText;
    protected final RectF[] mRects;
    /**
     * Reused on every draw, so drawing a result allocates nothing.
     */
    private final RectF mDrawRect = new RectF();

    public PdfTextSearchResult(PdfRawPage rawPage, String text, RectF[] rects) {
        mRawPage = rawPage;
        mText = text;
        mRects = rects;
    }

    public PdfRawPage getRawPage() {
        return mRawPage;
    }

    public String getText() {
        return mText;
    }

    /**
     * Highlights the found text on the page drawn at (left, top) in the size width x height.
     */
    public void draw(Canvas canvas, float width, float height, float left, float top) {
        if (mRects == null) {
            return;
        }
        for (RectF r : mRects) {
            // Relative rects become pixels: r.left 0.1, width 1000 and left 50 give 150.
            mDrawRect.set(left + r.left * width, top + r.top * height, left + r.right * width, top + r.bottom * height);
            canvas.drawRect(mDrawRect, smHighlightPaint);
        }
    }
}
