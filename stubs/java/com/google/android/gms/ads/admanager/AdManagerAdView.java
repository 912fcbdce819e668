// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, served by no registry here): an Ad Manager banner.
// loadAd looks the ad unit up in the stand-in's inventory (stubs/data/ads/units.json: ad unit id -> creative text); a known
// unit loads and shows its creative with the request's targeting, an unknown one fails with "no fill". The listener hears
// it on the main thread, as from the library.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.obnomex.stubserver.P4PStubServer;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;

public class AdManagerAdView extends FrameLayout {

    private AdSize[] mAdSizes = new AdSize[0];
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return mAdSizes.length > 0 ? mAdSizes[0] : null;
    }

    public void setAdSize(AdSize adSize) {
        mAdSizes = new AdSize[]{adSize};
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes.clone();
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(final AdManagerAdRequest request) {
        // A null unit id only fails with "no fill" in this stub. The library throws
        // IllegalStateException when loadAd runs before the size and ad unit id are set.
        final String creative = findCreative(mAdUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed)
                    return;
                if (creative == null) {
                    if (mAdListener != null)
                        mAdListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill for " + mAdUnitId));
                    return;
                }
                StringBuilder text = new StringBuilder(creative);
                for (String key : new TreeSet<String>(request.getCustomTargeting().keySet()))
                    text.append('\n').append(key).append('=').append(request.getCustomTargeting().getString(key));
                TextView view = new TextView(getContext());
                view.setGravity(Gravity.CENTER);
                view.setText(text);
                removeAllViews();
                addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (mAdListener != null)
                    mAdListener.onAdLoaded();
            }
        });
    }

    /** the view shows no more ads and tells its listener nothing more */
    public void destroy() {
        mDestroyed = true;
        removeAllViews();
    }

    /** the creative of the unit in the inventory; null if it has none */
    private static String findCreative(String adUnitId) {
        try {
            File units = new File(P4PStubServer.DEFAULT_DATA_DIR, "ads/units.json");
            JSONObject inventory = new JSONObject(new String(Files.readAllBytes(units.toPath()), StandardCharsets.UTF_8));
            return adUnitId == null ? null : inventory.optString(adUnitId, null);
        } catch (Exception e) {
            return null;
        }
    }
}
