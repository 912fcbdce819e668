// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): the SDK's start,
// which has nothing to set up here and reports itself complete.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // An empty status with no adapters, unlike the library, which reports the
                    // state of each adapter.
                    listener.onInitializationComplete(new InitializationStatus() {
                    });
                }
            });
        }
    }
}
