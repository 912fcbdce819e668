// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): told when the SDK has started.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
