package com.calvabex.pushnotification;

import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a push event by requesting the analytics URL that came with the push message.
 */
public class PushAnalyticsWhiz {
    private static final String LOG_TAG = "PushAnalyticsWhiz";

    /**
     * Sends a GET for the URL on a background thread. The answer is not read; an empty URL sends
     * nothing.
     */
    public static void logPushAnalytics(final String url) {
        if (TextUtils.isEmpty(url)) return;
        new Thread("PushAnalytics") {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    Log.d(LOG_TAG, "logPushAnalytics " + url + " -> " + connection.getResponseCode());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        }.start();
    }
}
