/*
 * Builds and loads banner and full-screen ads through a fallback chain. It tries a sold Google ad
 * unit first, then a remnant unit, then a Facebook placement, and moves to the next source when
 * the current one fails to load or throws. Ad codes come from per-section JSON, and each field
 * falls back to the app-wide JSON from AppConfig when the section leaves it empty. Banner views
 * reach the caller through an AdLoadingListener once they have loaded, sized by device class,
 * orientation and the holder's large flag. Interstitials are preloaded into one shared static
 * slot, which showFullPageAdIfRequired shows and empties after enough story views.
 */
package com.calvabex.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.AdLoadingListener;
import com.calvabex.presenter.onAdContainerReadyListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.LocationHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONObject;

/**
 * Every member the waterfalls use is static. The instance onAdReady below does nothing, so callers
 * that need the loaded view pass their own listener, as initBannerAdWaterFall does with a lambda.
 */
public class AdUtils implements AdLoadingListener {

    /**
     * Prefix for log tags; each log call appends the ad source, such as "Google ad" or
     * "FBBannerAd:", to form the full tag.
     */
    private static final String TAG = "Current Ad: ";
    /**
     * Single shared slot for the next interstitial, holding either a Google or a Facebook
     * InterstitialAd, hence the Object type. The load callbacks fill it, showFullPageAdIfRequired
     * shows and empties it, and while it is non-null startInterstitialAdWaterfall returns at once.
     */
    private static final Object[] interstitialAds = new Object[1];
    public static final int MAX_ADS = 5;
    /**
     * Static and public, so every caller shares this one list; initBannerAdWaterFall adds each
     * delivered view and clears the list right after handing it over.
     */
    public static ArrayList<View> readyAdViews = new ArrayList<>();

    /**
     * Builds a Google ad request that carries privacy settings and location when they are
     * available. A missing setting or location only leaves that part out of the request; it does
     * not stop the request being built.
     */
    public static AdRequest createDFPAdRequest() {
        final AdRequest.Builder builder = new AdRequest.Builder();
        CCPAHelper.Settings settings = CCPAHelper.getSettings();
        if (settings != null) {
            int rdpValue = settings.rdpValue;
            String iabValue = settings.iabValue;
            // The CCPA values are attached as network extras for AdMobAdapter under the keys "rdp"
            // and "IABUSPrivacy_String".
            final Bundle extras = new Bundle();
            extras.putInt("rdp", rdpValue);
            extras.putString("IABUSPrivacy_String", iabValue);
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        // Prefers the current fix and falls back to the last known location read through the app
        // context; if both are null the request has no location.
        Location loc = LocationHelper.getLocation();
        if (loc == null) {
            loc = LocationHelper.getLastKnownLocation(MFApp.getContext());
        }
        if (loc != null) {
            builder.setLocation(loc);
        }
        return builder.build();
    }

    /**
     * Parses one ad JSON blob into four codes. Every field starts as "" and keeps that value when
     * its key is missing (optString returns "" then), when the input is empty, or when parsing
     * throws, so callers can test each field with TextUtils.isEmpty and fall back to another
     * source.
     */
    private static class AdJSON {

        private String sDFPCodeSold = "";
        private String sDFPCodeRemnant = "";
        private String sFBAdCode = "";
        private String sSectionInlineLargeSize = "";

        public AdJSON(@NonNull String strJSON) {
            try {
                if (!TextUtils.isEmpty(strJSON)) {
                    JSONObject jsonObject = new JSONObject(strJSON);
                    sDFPCodeSold = jsonObject.optString("dfp_code_sold");
                    sDFPCodeRemnant = jsonObject.optString("dfp_code_remnant");
                    sFBAdCode = jsonObject.optString("fb_android_section_inline_pid");
                    sSectionInlineLargeSize = jsonObject.optString("section_inline_large_size");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getDFPCodeSold() {
            return sDFPCodeSold;
        }

        public String getDFPCodeRemnant() {
            return sDFPCodeRemnant;
        }

        public String getFBAdCode() {
            return sFBAdCode;
        }

        public String getSectionInlineLargeSize() {
            return sSectionInlineLargeSize;
        }
    }

    /**
     * Carries the resolved codes for one waterfall run. The same holder is passed down every
     * fallback step, so each loader reads whichever unit comes next from it.
     */
    public static class AdDataHolder {
        private String mDFP1DAdUnit;
        private String mDFP2DAdUnit;
        private String mPlacementID;
        /**
         * Kept as a string and parsed with Integer.parseInt at load time, so a non-numeric value
         * throws there.
         */
        private String mIsLarge; //1 - 300x250, 0 - 320x50

        public AdDataHolder(@NonNull String sDFP1DAdUnit,
                            @NonNull String sDFP2DAdUnit,
                            @NonNull String sPlacementID,
                            @NonNull String sLarge) {
            mDFP1DAdUnit = sDFP1DAdUnit;
            mDFP2DAdUnit = sDFP2DAdUnit;
            mPlacementID = sPlacementID;
            mIsLarge = sLarge;
        }

        public String getDFP1DAdUnit() {
            return mDFP1DAdUnit;
        }

        public void setDFP1DAdUnit(String mDFP1DAdUnit) {
            this.mDFP1DAdUnit = mDFP1DAdUnit;
        }

        public String getDFP2DAdUnit() {
            return mDFP2DAdUnit;
        }

        public void setDFP2DAdUnit(String mDFP2DAdUnit) {
            this.mDFP2DAdUnit = mDFP2DAdUnit;
        }

        public String getPlacementID() {
            return mPlacementID;
        }

        public void setPlacementID(String mPlacementID) {
            this.mPlacementID = mPlacementID;
        }

        public String getLarge() {
            return mIsLarge;
        }

        public void setLarge(String mLarge) {
            this.mIsLarge = mLarge;
        }
    }

    /**
     * Resolves the banner codes for a section and starts the waterfall, passing each loaded view
     * on to the container listener. A null section, or one without banner JSON, uses only the
     * app-wide config. Any exception while resolving or starting is printed and swallowed, and the
     * listener is then never called.
     */
    public static void initBannerAdWaterFall(Context context,
                                             @Nullable SectionHandler.NewsSection newsSection,
                                             onAdContainerReadyListener onAdContainerReadyListener,
                                             boolean isArticle) {
        try {
            AdJSON section = null;
            if ((newsSection != null) && (!TextUtils.isEmpty(newsSection.mBannerAdJson))) {
                section = new AdJSON(newsSection.mBannerAdJson);
            } else {
                section = new AdJSON("");
            }
            AdJSON config;
            if (!TextUtils.isEmpty(AppConfig.getBannerAds())) {
                config = new AdJSON(AppConfig.getBannerAds());
            } else {
                config = new AdJSON("");
            }
            // Each code is picked separately: a non-empty section value wins, otherwise the config
            // value is used. Example: the section gives only dfp_code_sold "A", and the config
            // gives sold "B" and remnant "C", so sold is "A" and remnant is "C".
            String soldAdUnit = (!TextUtils.isEmpty(section.getDFPCodeSold())) ? section.getDFPCodeSold() : config.getDFPCodeSold();
            String remnantAdUnit = (!TextUtils.isEmpty(section.getDFPCodeRemnant())) ? section.getDFPCodeRemnant() : config.getDFPCodeRemnant();
            String placementID = (!TextUtils.isEmpty(section.getFBAdCode())) ? section.getFBAdCode() : config.getFBAdCode();
            String largeSize = (!TextUtils.isEmpty(section.getSectionInlineLargeSize())) ? section.getSectionInlineLargeSize() : config.getSectionInlineLargeSize();

            // readyAdViews is emptied after every delivery, so it holds at most the view being
            // handed over while onAdContainerReady runs. If no source loads, this callback is
            // never invoked.
            startBannerAdWaterfall(context, new AdDataHolder(soldAdUnit, remnantAdUnit, placementID, largeSize), (adView, adDataHolder) -> {
                // Only Google and Facebook banner views are forwarded; any other view type skips
                // the listener, but the list is still cleared.
                if (adView instanceof AdView) {
                    readyAdViews.add(adView);
                    onAdContainerReadyListener.onAdContainerReady(adView);
                } else if (adView instanceof com.facebook.ads.AdView) {
                    readyAdViews.add(adView);
                    onAdContainerReadyListener.onAdContainerReady(adView);
                }
                readyAdViews.clear();
            }, isArticle);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts with the first non-empty source in the order sold, remnant, Facebook placement; later
     * sources are tried only from the failure paths in loadDFP. With all three codes empty nothing
     * is loaded and the listener is never called.
     */
    public static void startBannerAdWaterfall(Context context,
                                              @NonNull AdDataHolder adDataHolder,
                                              AdLoadingListener newAdLoadingListener,
                                              Boolean isArticle) {
        try {
            if (!TextUtils.isEmpty(adDataHolder.getDFP1DAdUnit())) {
                loadDFP(context, adDataHolder, true, newAdLoadingListener, true, isArticle);
            } else if (!TextUtils.isEmpty(adDataHolder.getDFP2DAdUnit())) {
                loadDFP(context, adDataHolder, false, newAdLoadingListener, true, isArticle);
            } else if (!TextUtils.isEmpty(adDataHolder.getPlacementID())) {
                loadFBAd(context, adDataHolder, newAdLoadingListener, true, isArticle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a Google banner, sizes it for the device and starts the load. isDFP1or2 true selects
     * the sold unit, false the remnant unit. With withListener true, a load failure continues the
     * waterfall and a success reports the view through adLoadingListener. With withListener false
     * no listener is attached, so only exceptions thrown in this method lead on to the next
     * source.
     */
    public static void loadDFP(final Context context, final AdDataHolder adDataHolder,
                               final boolean isDFP1or2, final AdLoadingListener adLoadingListener,
                               final boolean withListener, final Boolean isArticle) {
        final AdView adView = new AdView(context);
        try {
            boolean isLandscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            adView.setAdUnitId(isDFP1or2 ? adDataHolder.getDFP1DAdUnit() : adDataHolder.getDFP2DAdUnit());
            if (MFApp.isPhone()) {
                // Articles on phones always get the standard banner size, whatever the large flag
                // says.
                if (isArticle) {
                    adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                } else {
                    int height;
                    int width;
                    // Large flag cases: "1" gives 300x250, "0" gives 320x50, and an empty flag or
                    // any other number uses the banner_ad_width and banner_ad_height resources. A
                    // non-numeric flag makes parseInt throw, which lands in the catch below and
                    // moves the waterfall on to the next source.
                    if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
                        height = 250;
                        width = 300;
                    } else if (TextUtils.isEmpty(adDataHolder.mIsLarge) || Integer.parseInt(adDataHolder.mIsLarge) != 0) {
                        width = context.getResources().getInteger(R.integer.banner_ad_width);
                        height = context.getResources().getInteger(R.integer.banner_ad_height);
                    } else {
                        height = 50;
                        width = 320;
                    }
                    // A 0x0 resource size means no fixed size. The values -1 and -2 are the
                    // library's FULL_WIDTH and AUTO_HEIGHT, giving a banner as wide as its
                    // container with automatic height.
                    if (height == 0 && width == 0) {
                        adView.setAdSize(new com.google.android.gms.ads.AdSize(-1, -2));
                    } else {
                        adView.setAdSize(new com.google.android.gms.ads.AdSize(width, height));
                    }
                }
            } else if (MFApp.is7InchTab()) {
                // On a 7-inch tablet, the story screen in landscape gets the standard banner and
                // every other case gets 468x60.
                if ((context instanceof StoryViewActivity) &&
                        isLandscape) {
                    adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                } else {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    Utils.log("Density: " + metrics.density + " - ht: " + metrics.heightPixels + " wd: " + metrics.widthPixels);
                    // This density check only logs; the 468x60 size below is set whether or not
                    // the check holds. Example: density 2.0 and a width of 1080 px give 1200 >
                    // 1080, so the message is logged.
                    if (metrics.density * 600 > metrics.widthPixels) {
                        Utils.log("Using phone banner ad. 900x90 doesn't fit here");
                    }
                    adView.setAdSize(new com.google.android.gms.ads.AdSize(468, 60));
                }
            } else {
                // Larger tablets get 728x90, except the story screen in landscape, which gets the
                // standard banner.
                if ((context instanceof StoryViewActivity) &&
                        isLandscape) {
                    adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                } else {
                    adView.setAdSize(new com.google.android.gms.ads.AdSize(728, 90));
                }
            }
            // The request is also stored as the view's tag, so code that holds the view can read
            // back the request it was loaded with.
            AdRequest request = createDFPAdRequest();
            adView.loadAd(request);
            adView.setTag(request);
            if (withListener) {
                adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        if (isDFP1or2) {
                            Log.w(TAG + "Google ad", "Google ad 1 failed.");
                            if (!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit)) {
                                loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
                            } else if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
                                loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                            }
                        } else {
                            Log.w(TAG + "Google ad", "Google ad 2 failed.");
                            if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
                                loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                            }
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        if (isDFP1or2) {
                            Log.w(TAG + "Google ad", "Google ad 1 loaded.");
                        } else {
                            Log.w(TAG + "Google ad", "Google ad 2 loaded.");
                        }
                        if (adLoadingListener != null) {
                            adLoadingListener.onAdReady(adView, adDataHolder);
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                                .add(FBAnalytics.Param.AD_TYPE, "Banner")
                                .add(FBAnalytics.Param.AD_PROVIDER, "DFP")
                                .build());
                        super.onAdOpened();
                    }
                });
            }
        } catch (Exception e) {
            // An exception while configuring or loading, such as a non-numeric large flag, takes
            // the same fallback as a load failure. This path runs even when withListener is false.
            e.printStackTrace();
            if (isDFP1or2) {
                Log.w(TAG + "Google ad", "Google ad 1 failed.");
                if (!TextUtils.isEmpty(adDataHolder.mDFP2DAdUnit)) {
                    loadDFP(context, adDataHolder, false, adLoadingListener, true, isArticle);
                } else if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
                    loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                }
            } else {
                Log.w(TAG + "Google ad", "Google ad 2 failed.");
                if (!TextUtils.isEmpty(adDataHolder.mPlacementID)) {
                    loadFBAd(context, adDataHolder, adLoadingListener, true, isArticle);
                }
            }
        }
    }

    /**
     * Builds a Facebook banner for the placement ID and loads it. This is the last banner source,
     * so an error here is only logged and the listener is not told. If no size gets chosen,
     * nothing is created or loaded.
     */
    public static void loadFBAd(Context context, @NonNull final AdDataHolder adDataHolder,
                                final AdLoadingListener adLoadingListener, final boolean withListener, final boolean isArticle) {
        boolean isLandscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        com.facebook.ads.AdSize inlineSize = null;
        if (MFApp.isPhone()) {

            if (isArticle) {
                //Always use 320x50 banners for articles.
                inlineSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
            } else {
                // Only "1" and "0" choose a size. An empty flag, another number, or a non-numeric
                // flag (whose exception is caught here) leaves inlineSize null, so no Facebook
                // banner is created.
                try {
                    if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 1) {
                        inlineSize = com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250;
                    } else if (!TextUtils.isEmpty(adDataHolder.mIsLarge) && Integer.parseInt(adDataHolder.mIsLarge) == 0) {
                        inlineSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } else if (MFApp.is7InchTab()) {
            if ((context instanceof StoryViewActivity) &&
                    isLandscape) {
                inlineSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
            } else {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Utils.log("Density: " + metrics.density + " - ht: " + metrics.heightPixels + " wd: " + metrics.widthPixels);
                // Logging only, as in loadDFP; the 90-high size is used either way.
                if (metrics.density * 600 > metrics.widthPixels) {
                    Utils.log("Using phone banner ad. 900x90 doesn't fit here");
                }
                inlineSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
            }
        } else {
            if ((context instanceof StoryViewActivity) &&
                    isLandscape) {
                inlineSize = com.facebook.ads.AdSize.BANNER_HEIGHT_50;
            } else {
                inlineSize = com.facebook.ads.AdSize.BANNER_HEIGHT_90;
            }
        }
        if (inlineSize != null) {
            final com.facebook.ads.AdView facebookAd = new com.facebook.ads.AdView(context,
                    adDataHolder.mPlacementID,
                    inlineSize);
            try {
                // With withListener false the view is created but loadAd is never called, so
                // nothing is shown or reported.
                if (withListener) {
                    facebookAd.loadAd(facebookAd.buildLoadAdConfig().withAdListener(new com.facebook.ads.AdListener() {
                        @Override
                        public void onAdLoaded(Ad ad) {
                            Log.w(TAG + "FBBannerAd:", "FB banner ad loaded.");
                            if (adLoadingListener != null) {
                                adLoadingListener.onAdReady(facebookAd, adDataHolder);
                            }
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                            Log.w(TAG + "FBBannerAd:", "FB banner ad not loaded." + adError.getErrorMessage());
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            Analytics.logEvent("Advertisement Tapped", "Selection", "Banner");
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                                    .add(FBAnalytics.Param.AD_TYPE, "Banner")
                                    .add(FBAnalytics.Param.AD_PROVIDER, "Facebook")
                                    .build());
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    }).build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once per story view. It counts views in UserPrefs and, when the count reaches the
     * section's frequency and an interstitial is waiting in the shared slot, shows that ad.
     * Sections without interstitial JSON are skipped entirely and do not advance the count.
     */
    public static void showFullPageAdIfRequired(final Activity activity, @Nullable final SectionHandler.NewsSection newsSection) {
        try {
            if ((newsSection != null) &&
                    (!TextUtils.isEmpty(newsSection.mInterstitialAdJson))) {
                String strInterstitialAdJson = newsSection.mInterstitialAdJson;
                // The frequency comes from app_content_freq in the section JSON. A missing key, or
                // unparsable JSON or number, falls back to AppConfig.getPhotosPerAd(). A frequency
                // of 0 or below disables the ad and leaves the stored count untouched.
                int iAdFreq = 0;
                try {
                    JSONObject jsonObject = new JSONObject(strInterstitialAdJson);
                    String strFreq = jsonObject.optString("app_content_freq");
                    if (!TextUtils.isEmpty(strFreq)) {
                        iAdFreq = Integer.parseInt(strFreq);
                    } else {
                        iAdFreq = AppConfig.getPhotosPerAd();
                    }
                } catch (Exception e) {
                    iAdFreq = AppConfig.getPhotosPerAd();
                }
                if (iAdFreq > 0) {
                    UserPrefs prefs = new UserPrefs(activity);
                    int current = prefs.getStoryViewCount();
                    current++;
                    // Example: frequency 3 and a stored count of 2 give current 3. With an ad
                    // waiting, the ad is shown and 0 is saved. Otherwise 3 is saved, and the ad is
                    // shown on the first later view after one has loaded.
                    if (current >= iAdFreq) {
                        if (interstitialAds[0] != null) {
                            // The type in the slot decides which SDK's show call is used; the
                            // Google call needs the activity, the Facebook call does not.
                            if (interstitialAds[0] instanceof InterstitialAd) {
                                ((InterstitialAd) interstitialAds[0]).show(activity);
                            } else if (interstitialAds[0] instanceof com.facebook.ads.InterstitialAd) {
                                ((com.facebook.ads.InterstitialAd) interstitialAds[0]).show();
                            }
                            // The count resets and the slot empties only when the slot held an ad,
                            // which lets the next startInterstitialAdWaterfall call load a new
                            // one.
                            current = 0;
                            interstitialAds[0] = null;
                        }
                    }
                    prefs.setStoryViewCount(current);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preloads the next interstitial into the shared slot. It uses the same section-over-config
     * rule as banners, applied to the interstitial JSON. It returns at once while an ad is already
     * waiting, so a ready ad is not replaced. Results arrive later through the load callbacks.
     */
    public static void startInterstitialAdWaterfall(Activity context,
                                                    @Nullable SectionHandler.NewsSection newsSection) {
        try {
            if (interstitialAds[0] != null) {
                return;
            }
            AdJSON section = null;
            if ((newsSection != null) && (!TextUtils.isEmpty(newsSection.mInterstitialAdJson))) {
                section = new AdJSON(newsSection.mInterstitialAdJson);
            } else {
                section = new AdJSON("");
            }
            AdJSON config;
            if (!TextUtils.isEmpty(AppConfig.getInterstitialAds())) {
                config = new AdJSON(AppConfig.getInterstitialAds());
            } else {
                config = new AdJSON("");
            }
            String soldAdUnit = (!TextUtils.isEmpty(section.getDFPCodeSold())) ? section.getDFPCodeSold() : config.getDFPCodeSold();
            String remnantAdUnit = (!TextUtils.isEmpty(section.getDFPCodeRemnant())) ? section.getDFPCodeRemnant() : config.getDFPCodeRemnant();
            String placementID = (!TextUtils.isEmpty(section.getFBAdCode())) ? section.getFBAdCode() : config.getFBAdCode();
            // The large flag is passed as "" because interstitials have no banner size.
            AdDataHolder holder = new AdDataHolder(soldAdUnit, remnantAdUnit, placementID, "");
            // Picks the first source: the sold unit, then the remnant unit, and otherwise the
            // Facebook placement.
            if (!TextUtils.isEmpty(soldAdUnit)) {
                loadDFPInterstitial(context, holder, true);
            } else if (!TextUtils.isEmpty(remnantAdUnit)) {
                loadDFPInterstitial(context, holder, false);
            } else {
                loadFBInterstitial(context, holder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param activity      - context.
     * @param adDataHolder  - ad data.
     * @param isDFP1or2     - dfp1 or dfp2.
     */
    private static void loadDFPInterstitial(Activity activity, @NonNull final AdDataHolder adDataHolder,
                                            final boolean isDFP1or2) {
        // Loads a Google interstitial from the sold unit (true) or the remnant unit (false). On
        // success it stores the ad in the shared slot for showFullPageAdIfRequired. On a load
        // failure, or a later failure to show, it moves one step down the chain: sold to remnant,
        // remnant to Facebook.
        InterstitialAd.load(activity,
                isDFP1or2 ? adDataHolder.getDFP1DAdUnit() : adDataHolder.getDFP2DAdUnit(),
                AdUtils.createDFPAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        if (isDFP1or2) {
                            Log.w(TAG + "Google Interstitial Ad", "Google ad 1 loaded.");
                        } else {
                            Log.w(TAG + "Google Interstitial Ad", "Google ad 2 loaded.");
                        }
                        AdUtils.interstitialAds[0] = interstitialAd;
                        // Show-time callbacks. A failed show empties the slot and loads a
                        // replacement from the next source. A dismissal empties the slot so that
                        // the next waterfall start is not blocked.
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull com.google.android.gms.ads.AdError adError) {
                                // Called when fullscreen content failed to show.
                                AdUtils.interstitialAds[0] = null;
                                if (isDFP1or2) {
                                    Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
                                    AdUtils.loadDFPInterstitial(activity, adDataHolder, false);
                                } else {
                                    Log.w(TAG + "Google Interstitial Ad", "Google ad 2 failed.");
                                    AdUtils.loadFBInterstitial(activity, adDataHolder);
                                }
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Called when fullscreen content is dismissed.
                                Log.d(TAG + "Google Interstitial Ad", "The ad was dismissed.");
                                AdUtils.interstitialAds[0] = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                if (isDFP1or2) {
                                    Log.w(TAG + "Google Interstitial Ad", "Google ad 1 loaded.");
                                } else {
                                    Log.w(TAG + "Google Interstitial Ad", "Google ad 2 loaded.");
                                }
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        if (isDFP1or2) {
                            Log.w(TAG + "Google Interstitial Ad", "Google ad 1 failed.");
                            AdUtils.loadDFPInterstitial(activity, adDataHolder, false);
                        } else {
                            Log.w(TAG + "Google Interstitial Ad", "Google ad 2 failed.");
                            AdUtils.loadFBInterstitial(activity, adDataHolder);
                        }
                    }
                }
        );
    }

    /**
     * @param activity      - context.
     * @param adDataHolder  - ad data.
     */
    private static void loadFBInterstitial(final Activity activity, @NonNull final AdDataHolder adDataHolder) {
        // Facebook is the last interstitial source. An error is only logged, leaving the slot
        // empty until a later startInterstitialAdWaterfall call, and a successful load puts the ad
        // in the slot.
        final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(
                activity,
                adDataHolder.getPlacementID());
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(new com.facebook.ads.InterstitialAdListener() {

                            @Override
                            public void onLoggingImpression(Ad ad) {
                            }

                            @Override
                            public void onInterstitialDisplayed(Ad ad) {
                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                Log.w(TAG + "Facebook Interstitial", "Facebook ad failed: " + adError.getErrorMessage());
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {
                                Log.w(TAG + "Facebook Interstitial", "Facebook ad loaded.");
                                AdUtils.interstitialAds[0] = interstitialAd;
                            }

                            @Override
                            public void onAdClicked(Ad ad) {
                                // Counts a tap on the full-page ad in both analytics systems, with
                                // Facebook as the provider.
                                Analytics.logEvent("Advertisement Tapped", "Selection", "Full Page");
                                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AdTapped")
                                        .add(FBAnalytics.Param.AD_TYPE, "Full Page")
                                        .add(FBAnalytics.Param.AD_PROVIDER, "Facebook")
                                        .build());
                            }
                        })
                        .build());
    }

    /**
     * Returns maxRows + 1 positions: firstAdRowNumber, then each later one adFrequency further.
     * The largest value is on top. Example: (3, 5, 2) gives 3, 8, 13, and the first pop returns
     * 13. With maxRows 0, only the first position is returned.
     */
    public static Stack<Integer> getAdPositions(int firstAdRowNumber, int adFrequency, final int maxRows) {
        Stack<Integer> stack = new Stack<>();
        stack.push(firstAdRowNumber);
        for (int i = 0; i < maxRows; i++) {
            // lastElement is the value pushed most recently, so each step adds adFrequency to the
            // previous position; a negative maxRows behaves like 0.
            stack.push(stack.lastElement() + adFrequency);
        }
        return stack;
    }

    /**
     * The instance listener ignores every ad; the waterfall methods deliver views only to the
     * listener passed to them.
     */
    @Override
    public void onAdReady(View adView, AdDataHolder dataHolder) {

    }
}
