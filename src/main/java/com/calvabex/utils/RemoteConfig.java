/*
 * Parses the bundled defaults XML into a static key-to-string map and serves typed reads from it.
 * init fills the map by walking the pull parser's events, and getValue runs it lazily when the map
 * is empty, so callers need no explicit init. Every typed getter goes through getString, so an
 * absent key becomes "" before it is parsed or matched.
 */
package com.calvabex.utils;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.calvabex.mflib_common.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * Remote settings (feed server URL, publication id, switches). They are read from the defaults
 * map res/xml/remote_config_defaults.xml. A missing key reads as "", 0 or false.
 */
public class RemoteConfig {

    private static final String TAG = "RemoteConfig";

    private static final HashMap<String, String> values = new HashMap<>();

    public static synchronized void init() {
        // Clearing first lets init be called again to restore the defaults after entries were
        // overwritten.
        values.clear();
        XmlResourceParser parser = MFApp.getContext().getResources().getXml(R.xml.remote_config_defaults);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals("entry")) {
                        // Resetting at each entry start keeps an earlier entry's key or value from
                        // carrying into one that lacks them.
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    // An entry with no key is skipped, one with no value is stored as "", and a
                    // repeated key keeps its last value.
                    if (parser.getName().equals("entry") && key != null)
                        values.put(key, value == null ? "" : value);
                    // Because tag is cleared at every end tag, whitespace text between elements is
                    // never taken as a key or value.
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "init(): cannot read defaults", e);
        } finally {
            parser.close();
        }
    }

    private static synchronized String getValue(String key) {
        // If the file holds no entries, the map stays empty and init runs again on each read.
        if (values.isEmpty())
            init();
        return values.get(key);
    }

    public static String getString(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    public static long getLong(String key) {
        try {
            // For example, "42" gives 42, while "", "4.2" or a number beyond the long range gives
            // 0.
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getBoolean(String key) {
        // The whole string must match, ignoring case: "Yes" or "ON" reads true, while "2" or ""
        // reads false.
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }

    public static boolean showAnimatedSplash() {
        return getBoolean("ShowAnimatedSplash");
    }

    public static boolean useCustomISay() {
        return getBoolean("UseCustomISay");
    }
}
