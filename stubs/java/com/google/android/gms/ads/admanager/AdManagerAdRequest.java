// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): an ad request with
// its custom targeting (key-values).
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

public final class AdManagerAdRequest {

    private final Bundle mCustomTargeting;

    private AdManagerAdRequest(Builder builder) {
        mCustomTargeting = new Bundle(builder.mCustomTargeting);
    }

    public Bundle getCustomTargeting() {
        return mCustomTargeting;
    }

    @Override
    public String toString() {
        return "AdManagerAdRequest" + mCustomTargeting;
    }

    public static final class Builder {
        private final Bundle mCustomTargeting = new Bundle();

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.putString(key, value);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
