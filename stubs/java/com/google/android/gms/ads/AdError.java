// Stand-in for Google Mobile Ads (not served): an error reported by a stand-in ad.
package com.google.android.gms.ads;

public class AdError {
    private final String message;
    private final AdError cause;

    public AdError(String message, AdError cause) {
        this.message = message;
        this.cause = cause;
    }

    public AdError getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return message;
    }
}
