// Stand-in for the AdMob mediation adapter of Google Mobile Ads (not served). The app names only its class,
// as the key of the network extras (privacy values) in an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
