// Stand-in for Google Mobile Ads' interstitial (not served). load() fills a well-formed ad unit id (on the
// main thread, after it returns) and fails an empty or malformed one. show() puts up a plain full-screen "Ad"
// dialog with a "Close" button, once per ad: onAdShowedFullScreenContent, then onAdDismissedFullScreenContent
// when it is closed; a second show, or a show on a finishing activity, calls onAdFailedToShowFullScreenContent.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import standin.ads.AdPlaceholder;

public final class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback loadCallback) {
        Log.d(TAG, "load " + adUnitId + " " + request);
        AdPlaceholder.post(() -> {
            String error = AdPlaceholder.adUnitError(adUnitId);
            if (error != null) {
                loadCallback.onAdFailedToLoad(new LoadAdError(error));
            } else {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown || activity == null || activity.isFinishing()) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(shown
                        ? "The ad has already been shown" : "No activity to show the ad in", null));
            }
            return;
        }
        shown = true;
        Log.d(TAG, "show " + adUnitId);
        Dialog dialog = AdPlaceholder.fullScreen(activity, () -> { }, () -> {
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
        dialog.show();
        if (callback != null) callback.onAdShowedFullScreenContent();
    }
}
