// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): the size of an ad in dp.
package com.google.android.gms.ads;

public final class AdSize {

    /** an ad that takes the size of its container (width and height -3 as in the library) */
    public static final AdSize FLUID = new AdSize(-3, -3);

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdSize && ((AdSize) o).mWidth == mWidth && ((AdSize) o).mHeight == mHeight;
    }

    @Override
    public int hashCode() {
        return mWidth * 31 + mHeight;
    }

    @Override
    public String toString() {
        return equals(FLUID) ? "fluid" : mWidth + "x" + mHeight + "_as";
    }
}
