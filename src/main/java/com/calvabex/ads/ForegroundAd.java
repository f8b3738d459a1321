/*
 * Shows a full-screen Google Mobile Ads interstitial when the app returns to the foreground, at
 * most once per configured number of minutes unless forced. A single shared instance takes the ad
 * unit id and interval from the interstitial config JSON, with AppConfig fallbacks.
 * showForegroundAd starts a load through initForegroundAd when no ad is held, and shows a loaded
 * ad once the interval since the stored time has passed. After a shown ad closes or fails to show,
 * the reference is cleared and the next ad is preloaded.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.fragments.ISayFragment;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

public class ForegroundAd {
    private final String TAG = "Current Ad: ";
    private InterstitialAd mInterstitialAd = null;

    /**
     * Static, so it outlives the instance; getInstance keeps rebuilding the instance while this is
     * still empty.
     */
    private static String ad_unit_id;
    private static ForegroundAd foregroundAd;
    private int intervalTime;

    private ForegroundAd(Context context) {
        String adJson = AppConfig.getInterstitialAds();
        // A malformed JSON string or a non-numeric frequency lands in the catch, which sets only
        // the fallback interval; the ad unit id then comes from the fallback below.
        try {
            JSONObject jsonObject = new JSONObject(adJson);
            String time = jsonObject.optString("app_foreground_freq");
            if (!TextUtils.isEmpty(time)) {
                intervalTime = Integer.parseInt(time);
            } else {
                intervalTime = AppConfig.getForegroundTimeLimit();
            }

            ad_unit_id = jsonObject.optString("dfp_app_foreground_code");
        } catch (Exception e) {
            intervalTime = AppConfig.getForegroundTimeLimit();
        }
        if (TextUtils.isEmpty(ad_unit_id)) {
            ad_unit_id = AppConfig.getDfpForegroundAd();
        }
    }

    public static ForegroundAd getInstance(Context context) {
        // Rebuilding while the id is empty lets a later call pick up an id that arrives in config
        // after the first call; a rebuilt instance starts with no loaded ad.
        if (foregroundAd == null || TextUtils.isEmpty(ad_unit_id)) {
            foregroundAd = new ForegroundAd(context);
        }
        return foregroundAd;
    }

    public void showForegroundAd(final Activity activity, boolean forcefully) {
        try {
            if (!TextUtils.isEmpty(ad_unit_id)) {
                // Loading is asynchronous, so on a first call the check below normally still finds
                // no ad, and this call only starts the load for a later call to use.
                if (mInterstitialAd == null) {
                    initForegroundAd(activity);
                }
                if (mInterstitialAd != null) {
                    Log.d("Foreground Ad", "Ad is loaded.");
                    Long backForegroundTime = new UserPrefs(activity).getBgFgAdTime();
                    // Example: intervalTime 5 gives 300000 ms; an ad last shown 240000 ms ago is
                    // skipped, and one shown 310000 ms ago is shown.
                    long intervalMillis = intervalTime * 60 * 1000L;
                    long diffMillis = System.currentTimeMillis() - backForegroundTime;
                    // && binds tighter than ||, so forcefully bypasses both the interval and the
                    // ISayFragment check; a stored time of 0 means no ad has been shown yet.
                    if (forcefully || (backForegroundTime == 0 || diffMillis > intervalMillis) && !ISayFragment.isShowing(activity)) {
                        mInterstitialAd.show(activity);
                        // Forced shows leave the stored time unchanged, so they do not restart the
                        // interval.
                        if (!forcefully) {
                            new UserPrefs(activity).setBgFgAdTime(System.currentTimeMillis());
                        }
                        Log.d("Foreground Ad", "Ad displayed.");
                    } else {
                        Log.d("Foreground Ad", "Ad is not ready.");
                    }
                } else
                    Log.d("Foreground Ad", "Ad is not loaded.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initForegroundAd(final Activity activity) {
        try {
            if (mInterstitialAd == null && !TextUtils.isEmpty(ad_unit_id)) {
                loadDFPInterstitial(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDFPInterstitial(final Activity activity) {
        InterstitialAd.load(
                activity,
                ad_unit_id,
                AdUtils.createDFPAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = ad;
                        // An interstitial can be shown only once, so both the dismiss and
                        // show-failure paths drop the reference and immediately start loading the
                        // next one.
                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                ForegroundAd.this.mInterstitialAd = null;
                                Log.d("DfpInterstitial", "onAdClosed");
                                MFFragmentActivity.leaveCalled = false;
                                initForegroundAd(activity);
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                ForegroundAd.this.mInterstitialAd = null;
                                Log.d("DfpInterstitial", String.format("onAdFailedToLoad (%s)", adError.getCause()));
                                MFFragmentActivity.leaveCalled = false;
                                initForegroundAd(activity);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("DfpInterstitial", "onAdLoaded");
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // No retry is scheduled here; the next showForegroundAd call starts a new
                        // load because the reference is still null.
                        Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
                        MFFragmentActivity.leaveCalled = false;
                    }
                });
    }
}
