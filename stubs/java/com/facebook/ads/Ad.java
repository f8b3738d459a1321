// Stand-in for Facebook Audience Network (not served): any ad object (banner view or interstitial).
package com.facebook.ads;

public interface Ad {
}
