package com.calvabex.castutils;

import android.app.Activity;

import androidx.mediarouter.app.MediaRouteButton;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

import standin.cast.CastFramework;

/**
 * The cast (media route) button of the section front and story pages.
 */
public class ChromeCastUtils {

    public static boolean isChromeCastConfigured(Activity activity) {
        return activity.getResources().getBoolean(R.bool.chromecastEnabled);
    }

    /**
     * Styles the activity's R.id.media_route_button and lets it look for cast routes.
     */
    public static void setUpChromecastButton(Activity activity, boolean isTintRequired) {
        try {
            MediaRouteButton mediaRouteButton = activity.findViewById(R.id.media_route_button);
            mediaRouteButton.setRouteSelector(CastFramework.getRouteSelector());
            UIUtils.setAppColor(activity, mediaRouteButton, isTintRequired);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
