package com.calvabex.iap;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.utils.AppConfig;

import org.json.JSONObject;

/**
 * In-app billing settings, read from the config key "inapp_params" (a JSON object that also holds
 * the subscribe stub StoryHtmlBuilder shows). In-app purchase is on when a product is configured.
 */
public class IABConfig {
    private String mGoogleLicenseKey;
    private String mProductId1M;
    private String mProductId1Y;

    public IABConfig(Context context) {
        String params = AppConfig.getIAPconfig();
        if (TextUtils.isEmpty(params)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(params);
            mGoogleLicenseKey = obj.optString("android_license_key", null);
            mProductId1M = obj.optString("android_product_id_1m", null);
            mProductId1Y = obj.optString("android_product_id_1y", null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean useIAP(Context context) {
        IABConfig config = new IABConfig(context);
        return !TextUtils.isEmpty(config.mProductId1M) || !TextUtils.isEmpty(config.mProductId1Y);
    }

    public String getGoogleLicenseKey() {
        return mGoogleLicenseKey;
    }

    public String getProductId1M() {
        return mProductId1M;
    }

    public String getProductId1Y() {
        return mProductId1Y;
    }
}
