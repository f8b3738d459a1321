// Stand-in for Google Mobile Ads (not served): banner events, each a no-op unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    /** The user tapped the ad. */
    public void onAdOpened() {
    }
}
