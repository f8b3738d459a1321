package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.loginmanager.Subscription;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

public class AnalyticsData {

    /**
     * True for an in-app subscriber, or for a signed-in account whose stored product code is a
     * subscribed product.
     */
    public static boolean isSubscriber() {
        try {
            Context context = MFApp.getContext();
            UserPrefs userPrefs = new UserPrefs(context);
            if (userPrefs.isSubscribedToFreeContent()) return true;
            String productCode = userPrefs.getProductCode();
            return !TextUtils.isEmpty(productCode)
                    && Subscription.getStatus(context, productCode) == Subscription.Status.SL_SUBSCRIBED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
