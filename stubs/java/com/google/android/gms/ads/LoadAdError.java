// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): why an ad did not load.
package com.google.android.gms.ads;

public final class LoadAdError {

    /** the code of an ad request that found no ad for its unit */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "{ Code: " + mCode + ", Message: " + mMessage + " }";
    }
}
