// Stand-in for Google Analytics' tracker (not served): records each hit it is given, with the tracker's own
// fields (tracking id, client id, screen name), in the log under the tag "GAv4" instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId, String clientId) {
        fields.put("&tid", trackingId);
        fields.put("&cid", clientId);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        Log.i("GAv4", "hit " + hit);
    }
}
