package com.calvabex.presenter;

import android.view.View;

import com.calvabex.ads.AdUtils;

/**
 * Told by the banner waterfall which ad view loaded, with the ad data it was requested with.
 */
public interface AdLoadingListener {
    void onAdReady(View adView, AdUtils.AdDataHolder dataHolder);
}
