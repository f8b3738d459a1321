// Stand-in for Facebook Audience Network's settings (not served): records the data processing options
// (e.g. "LDU", limited data use, with country and state) that the stand-in ads are requested under.
package com.facebook.ads;

import android.util.Log;

import java.util.Arrays;

public final class AdSettings {
    private static final String TAG = "AdSettings";
    private static String[] dataProcessingOptions = new String[0];
    private static int country;
    private static int state;

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options.clone();
        AdSettings.country = country;
        AdSettings.state = state;
        Log.d(TAG, "dataProcessingOptions " + Arrays.toString(options) + " country " + country + " state " + state);
    }

    static String describe() {
        return Arrays.toString(dataProcessingOptions) + " " + country + "/" + state;
    }
}
