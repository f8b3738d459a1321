package com.calvabex.analytics;

import android.app.Activity;
import android.util.Log;

/**
 * The app's own event log, kept beside the Google Analytics and Firebase events that callers send
 * themselves. Each visible activity starts and stops tracking; the first start also starts the
 * Google Analytics trackers.
 */
public class Analytics {
    private static final String LOG_TAG = "Analytics";
    private static int startedActivities;

    public static void startTracking(Activity activity) {
        WhizGoogleAnalytics.startTracking(activity);
        if (startedActivities++ == 0) {
            Log.i(LOG_TAG, "session start");
        }
    }

    public static void stopTracking(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            Log.i(LOG_TAG, "session end");
        }
    }

    public static void logPageView(String pageTitle) {
        Log.i(LOG_TAG, "logPageView('" + pageTitle + "')");
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(LOG_TAG, "logEvent('" + category + "', '" + action + "', '" + label + "')");
    }

    public static void logMediaEvent(String mediaType, String sectionName, String url, String mediaName,
                                     String category, String action) {
        Log.i(LOG_TAG, "logMediaEvent('" + mediaType + "', '" + sectionName + "', '" + url + "', '"
                + mediaName + "', '" + category + "', '" + action + "')");
    }

    public static void onSearchEvent(String category, String sectionUrl, String searchTerm) {
        Log.i(LOG_TAG, "onSearchEvent('" + category + "', '" + sectionUrl + "', '" + searchTerm + "')");
    }
}
