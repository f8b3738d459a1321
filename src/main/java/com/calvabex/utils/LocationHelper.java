package com.calvabex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * The device location used to sort publications by distance and to target ads.
 */
public class LocationHelper {

    private static Location location;

    // the newest fix found by getLastKnownLocation, or null
    public static Location getLocation() {
        return location;
    }

    /**
     * The newest last-known fix of the enabled providers; null without a location permission or
     * a fix.
     */
    public static Location getLastKnownLocation(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime()))
                    best = fix;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (best != null)
            location = best;
        return best;
    }
}
