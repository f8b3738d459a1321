package com.calvabex.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Parse.ly page tracking. The publication config carries no Parse.ly site id, so tracking is never
 * configured here and each call only logs that it was skipped.
 */
public class Parsely {
    private static final String LOG_TAG = "Parsely";

    public static boolean isParselyConfigured(Context context) {
        return false;
    }

    public static void startTracking(Context context) {
        if (!isParselyConfigured(context)) Log.d(LOG_TAG, "startTracking skipped: not configured");
    }

    public static void stopTracking(Context context) {
        if (!isParselyConfigured(context)) Log.d(LOG_TAG, "stopTracking skipped: not configured");
    }

    public static void trackPageView(Context context, String url) {
        if (!isParselyConfigured(context)) Log.d(LOG_TAG, "trackPageView skipped: " + url);
    }
}
