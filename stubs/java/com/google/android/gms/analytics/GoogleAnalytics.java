// Stand-in for Google Analytics (play-services-analytics; its tracker classes are not served). Makes trackers
// that share one client id, kept in this app's preferences like the real one keeps it across launches.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final String clientId;

    private GoogleAnalytics(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("standin_google_analytics", Context.MODE_PRIVATE);
        String cid = prefs.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString();
            prefs.edit().putString("cid", cid).apply();
        }
        clientId = cid;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, clientId);
    }
}
