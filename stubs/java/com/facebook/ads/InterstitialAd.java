// Stand-in for Facebook Audience Network's interstitial (not served). loadAd fills a placement id (onAdLoaded,
// on the main thread after it returns) and fails an empty one (onError). show() puts up a plain full-screen
// "Ad" dialog with a "Close" button, once per load: onInterstitialDisplayed and onLoggingImpression, onAdClicked
// when "Ad" is tapped, onInterstitialDismissed when it is closed.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import standin.ads.AdPlaceholder;

public class InterstitialAd implements Ad {
    private static final String TAG = "FBInterstitialAd";
    private final Context context;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public LoadConfig.Builder<InterstitialAdListener> buildLoadAdConfig() {
        return new LoadConfig.Builder<>();
    }

    public void loadAd(LoadConfig<InterstitialAdListener> config) {
        listener = config.listener;
        Log.d(TAG, "loadAd " + placementId + " options " + AdSettings.describe());
        AdPlaceholder.post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                if (listener != null) listener.onError(this, new AdError("No placement id"));
                return;
            }
            loaded = true;
            if (listener != null) listener.onAdLoaded(this);
        });
    }

    /** Returns false, showing nothing, when no ad is loaded or there is no activity to show it in. */
    public boolean show() {
        if (!loaded || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return false;
        }
        loaded = false;
        AdPlaceholder.fullScreen((Activity) context, () -> {
            if (listener != null) listener.onAdClicked(this);
        }, () -> {
            if (listener != null) listener.onInterstitialDismissed(this);
        }).show();
        if (listener != null) {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
        }
        return true;
    }
}
