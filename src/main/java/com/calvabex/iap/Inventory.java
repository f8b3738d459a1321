package com.calvabex.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases owned by the user, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.mSku, p);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
