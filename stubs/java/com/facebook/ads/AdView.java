// Stand-in for Facebook Audience Network's banner view (not served). loadAd fills a placement id, on the
// main thread after it returns, with a plain full-width box of the size's height showing "Ad" (tapping it
// is a click), then logs an impression once the view is on screen; an empty placement id fails with onError.
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import standin.ads.AdPlaceholder;

public class AdView extends FrameLayout implements Ad {
    private static final String TAG = "FBAdView";
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;
    private boolean loaded;
    private boolean impressionLogged;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public LoadConfig.Builder<AdListener> buildLoadAdConfig() {
        return new LoadConfig.Builder<>();
    }

    public void loadAd(LoadConfig<AdListener> config) {
        listener = config.listener;
        Log.d(TAG, "loadAd " + placementId + " options " + AdSettings.describe());
        AdPlaceholder.post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                if (listener != null) listener.onError(this, new AdError("No placement id"));
                return;
            }
            TextView ad = AdPlaceholder.banner(getContext(), -1, adSize.getHeight());
            ad.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
            removeAllViews();
            addView(ad);
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
            if (isAttachedToWindow()) logImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) logImpression();
    }

    private void logImpression() {
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
        }
    }
}
