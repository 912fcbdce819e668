// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): the listener of an ad view.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
