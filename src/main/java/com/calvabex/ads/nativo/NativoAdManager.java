package com.calvabex.ads.nativo;

import android.app.Activity;

import net.nativo.sdk.NativoSDK;

/**
 * Starts the Nativo SDK, which NativeLandingPageActivity later asks to fill its sponsored page.
 */
public class NativoAdManager {

    public static void init(Activity activity) {
        NativoSDK.getInstance().init(activity.getApplicationContext());
    }
}
