// Stand-in for Google Mobile Ads (not served): why an ad request did not fill.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message, null);
    }
}
