/*
 * Asks Play services for an availability status code on each call and turns it into a yes/no
 * answer or a readable message; nothing is cached.
 */
package com.calvabex.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

/**
 * Whether Google Play services can be used on this device.
 */
public class PlayServices {

    private static int getStatus(Context context) {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static boolean available(Context context) {
        return getStatus(context) == ConnectionResult.SUCCESS;
    }

    public static String errorString(Context context) {
        // The status is fetched again here rather than passed in, so the message reflects the
        // device's state at this call.
        return GoogleApiAvailabilityLight.getInstance().getErrorString(getStatus(context));
    }
}
