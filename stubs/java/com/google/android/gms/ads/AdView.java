// Stand-in for Google Mobile Ads' banner view (not served). A request for an ad unit fills, on the main
// thread after loadAd returns, with a plain box of the requested size showing "Ad"; tapping it counts as
// opening the ad. A request with no size, or with no or a malformed ad unit id, fails to load.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import standin.ads.AdPlaceholder;

public class AdView extends FrameLayout {
    private static final String TAG = "AdView";
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final String unit = adUnitId;
        final AdSize size = adSize;
        Log.d(TAG, "loadAd " + unit + " " + size + " " + request);
        AdPlaceholder.post(() -> {
            String error = size == null ? "No ad size" : AdPlaceholder.adUnitError(unit);
            if (error != null) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(error));
                }
                return;
            }
            // An automatic height is shown as a standard 50 dp banner.
            TextView ad = AdPlaceholder.banner(getContext(), size.getWidth(),
                    size.getHeight() < 0 ? 50 : size.getHeight());
            ad.setOnClickListener(v -> {
                if (adListener != null) adListener.onAdOpened();
            });
            removeAllViews();
            addView(ad);
            if (adListener != null) adListener.onAdLoaded();
        });
    }
}
