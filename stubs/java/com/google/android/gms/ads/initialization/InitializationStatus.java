// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): the state of the SDK's start.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
