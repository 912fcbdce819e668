/*
 * Stores a run of page text with its rectangle in page coordinates and the page size those
 * coordinates refer to, and draws all or part of that run as a filled rectangle on a view. Drawing
 * scales by the smaller view-to-page ratio, shifts by the view offset and splits the width evenly
 * per character to clip partial ranges.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PdfTextRect extends RectF {

    public float pageWidth;
    public float pageHeight;
    public String text;
    /**
     * Position of the run's first character in the page text; endOffsetInPageText returns the
     * exclusive end.
     */
    public int offsetInPageText;

    public PdfTextRect(String text, int offset, float pageWidth, float pageHeight, float left, float top, float right, float bottom) {
        super();
        set(left, top, right, bottom);
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.text = text;
        this.offsetInPageText = offset;
    }

    public void drawRect(Canvas canvas, Paint paint, float viewW, float viewH, float xOffs, float yOffs) {
        drawRect(canvas, paint, 0, text.length(), viewW, viewH, xOffs, yOffs);
    }

    public int endOffsetInPageText() {
        return offsetInPageText + text.length();
    }

    @Override
    public String toString() {
        return "PdfTextRect [text=" + text + ", pageWidth=" + pageWidth + ", pageHeight=" + pageHeight + ", left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom
                + "]";
    }

    public void drawRect(Canvas canvas, Paint paint, int startCharIdx, float viewW, float viewH, float xOffs, float yOffs) {
        drawRect(canvas, paint, startCharIdx, text.length(), viewW, viewH, xOffs, yOffs);
    }

    public void drawRect(Canvas canvas, Paint paint, int startCharIdx, int endCharIdx, float viewW, float viewH, float xOffs, float yOffs) {
        float yRatio = pageHeight / viewH;
        float xRatio = pageWidth / viewW;
        // Example: page 600x800 on a 1200x1600 view gives both ratios 0.5 and zoomRatio 2; a rect
        // from 10 to 50 with text "abcd" maps to l = 20+xOffs, r = 100+xOffs, charW 20, and range
        // 1..3 draws from l+20 to r-20.
        float zoomRatio = 1 / Math.min(yRatio, xRatio);

        float l = left * zoomRatio + xOffs;
        float t = top * zoomRatio + yOffs;
        float r = (left * zoomRatio + xOffs) + zoomRatio * (right - left);
        float b = (top * zoomRatio + yOffs) + zoomRatio * (bottom - top);
        float charW = (r - l) / text.length();
        float mleft = l;
        float mright = r;
        // A start index of 0 or outside the text keeps the full left edge.
        if (startCharIdx > 0 && startCharIdx < text.length()) {
            mleft = l + startCharIdx * charW;
        }
        // The end index trims the right edge only when it lies before the text end and after the
        // start; otherwise the full right edge is drawn.
        if (endCharIdx < text.length() && endCharIdx > startCharIdx) {
            mright = r + ((endCharIdx - text.length()) * charW);
        }
        canvas.drawRect(mleft, t, mright, b, paint);
    }
}
