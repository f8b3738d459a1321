package com.calvabex.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it (its purchase data JSON).
 */
public class Purchase {
    final String mSku;
    final String mOriginalJson;
    private final int mPurchaseState;

    Purchase(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        mOriginalJson = json;
        mSku = obj.getString("productId");
        mPurchaseState = obj.getInt("purchaseState");
    }

    /**
     * @return 0 purchased, 1 canceled, 2 refunded
     */
    public int getPurchaseState() {
        return mPurchaseState;
    }
}
