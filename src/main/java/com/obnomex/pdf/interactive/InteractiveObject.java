/*
 * Base of the objects found on a page image. It holds their rectangle and the page size in
 * detection-image pixels, an activation flag and an owner reference, and maps these to screen
 * pixels through a ratio set by setupScale. Subclasses give their TYPE and may keep user input
 * through stateToJson and stateFromJson. toJson writes exactly the geometry that the JSON
 * constructor reads back, plus the type name.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object found on a rendered page image (crossword, box). Coordinates are pixels of the
 * detection image; scaled*() gives them for the current zoom (setupScale).
 */
public abstract class InteractiveObject {

    public enum TYPE {BOX, CROSSWORD}

    protected int mLeft, mTop, mWidth, mHeight;
    protected int mPageWidth, mPageHeight;
    /**
     * A scaled value is v * mScaleNum / mScaleDenom; the 1/1 default leaves coordinates unscaled
     * until setupScale is called.
     */
    protected int mScaleNum = 1, mScaleDenom = 1;
    protected boolean mActivated = false;
    protected Object mOwner;

    protected InteractiveObject(int left, int top, int width, int height, int pageWidth, int pageHeight) {
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
    }

    protected InteractiveObject(JSONObject json) throws JSONException {
        this(json.getInt("left"), json.getInt("top"), json.getInt("width"), json.getInt("height"),
                json.getInt("pageWidth"), json.getInt("pageHeight"));
    }

    public abstract TYPE getType();

    public void activate() {
        mActivated = true;
    }

    public void deactivate() {
        mActivated = false;
    }

    public boolean isActivated() {
        return mActivated;
    }

    /** true when the scaled point lies inside; onPage2: x counts from the left page of a double page */
    public boolean containsScaledCoords(float x, float y, boolean onPage2) {
        // On the right page of a double page, x counts from the left page, so the scaled width of
        // this page is subtracted first; for example, a page width of 1000 at scale 1/2 turns x
        // 620 into 120.
        if (onPage2)
            x -= scaledPageWidth();
        // Left and top edges are inside and right and bottom edges are not, so a point on an edge
        // shared by two objects belongs to only one of them.
        return x >= scaledLeft() && x < scaledRight() && y >= scaledTop() && y < scaledBottom();
    }

    /** names the object's state file: same geometry gives the same string */
    public String getHashString() {
        final String geometry = getType() + ":" + mLeft + "," + mTop + "," + mWidth + "," + mHeight + "/" + mPageWidth + "x" + mPageHeight;
        // This is the hex of String.hashCode over the type and geometry. User state and scale are
        // not part of it, so an object detected again with the same rect gets the same string.
        return Integer.toHexString(geometry.hashCode());
    }

    public Object getOwner() {
        return mOwner;
    }

    public void setOwner(Object owner) {
        mOwner = owner;
    }

    public void setupScale(int scaleNum, int scaleDenom) {
        // A zero denominator is ignored and the previous scale is kept, so scaled() never divides
        // by zero.
        if (scaleDenom == 0)
            return;
        mScaleNum = scaleNum;
        mScaleDenom = scaleDenom;
    }

    public int scaled(int v) {
        // Multiplies in long so that a value times a large numerator cannot overflow int; for
        // example, v 500 at 1200/2400 gives 250. The division truncates toward zero.
        return (int) ((long) v * mScaleNum / mScaleDenom);
    }

    public int scaledLeft() {
        return scaled(mLeft);
    }

    public int scaledTop() {
        return scaled(mTop);
    }

    public int scaledRight() {
        return scaled(mLeft + mWidth);
    }

    public int scaledBottom() {
        return scaled(mTop + mHeight);
    }

    public int scaledCenterX() {
        return scaled(mLeft + (mWidth >> 1));
    }

    public int scaledCenterY() {
        return scaled(mTop + (mHeight >> 1));
    }

    public int scaledPageWidth() {
        return scaled(mPageWidth);
    }

    /** the user's input; objects without any give an empty object */
    public JSONObject stateToJson() throws JSONException {
        return new JSONObject();
    }

    public void stateFromJson(JSONObject json) {
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("type", getType().name());
        json.put("left", mLeft);
        json.put("top", mTop);
        json.put("width", mWidth);
        json.put("height", mHeight);
        json.put("pageWidth", mPageWidth);
        json.put("pageHeight", mPageHeight);
        return json;
    }
}
