/*
 * Wraps the Play billing calls for subscriptions behind listener callbacks. startSetup has to
 * succeed first: it sets mSetupDone, and the inventory query, the receipt and the purchase flow
 * each check that flag before they call the billing service. Each result is posted to the main
 * looper through one shared handler. Every posted callback checks mDisposed when it runs, so
 * dispose() silences results that are still queued.
 */
package com.calvabex.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import standin.billing.PlayBilling;

/**
 * Talks to the Play billing service for subscriptions: setup, the owned purchases (inventory and
 * receipt) and buying. Results are delivered on the main thread, and none after dispose().
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    static final int BILLING_RESPONSE_RESULT_OK = PlayBilling.RESULT_OK;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SETUP_NOT_DONE = -1008;

    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread produced the
     * result.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * @param base64PublicKey the app's Play licence key (from IABConfig)
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        int response = PlayBilling.isBillingSupported();
        // Any response other than OK leaves setup not done, and the result passes the raw response
        // code on to the listener.
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        logDebug("Billing setup: " + response);
        IabResult result = new IabResult(response, mSetupDone ? "Setup successful." : "Subscriptions not available.");
        // Posted even though the check ran synchronously, so the listener is never called from
        // inside startSetup itself.
        mHandler.post(() -> {
            if (!mDisposed && listener != null) listener.onIabSetupFinished(result);
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Reading the purchases runs on its own thread, and only the callback goes back to the
        // main thread.
        new Thread(() -> {
            Inventory inventory = new Inventory();
            IabResult result;
            if (!mSetupDone) {
                result = new IabResult(IABHELPER_SETUP_NOT_DONE, "Billing is not set up.");
            } else {
                try {
                    // The inventory keys purchases by product id, so two entries with the same id
                    // keep only the later one.
                    for (String json : PlayBilling.getPurchases()) {
                        inventory.addPurchase(new Purchase(json));
                    }
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                } catch (Exception ex) {
                    Log.e(TAG, "Bad purchase data", ex);
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing purchase data.");
                }
            }
            final IabResult res = result;
            mHandler.post(() -> {
                if (!mDisposed && listener != null) listener.onQueryInventoryFinished(res, inventory);
            });
        }, "queryInventory").start();
    }

    /**
     * @return the purchase data of the owned subscription, or "" when there is none
     */
    public String getPurchaseReceipt() {
        if (!mSetupDone) return "";
        List<String> owned = PlayBilling.getPurchases();
        // Only the first owned purchase is returned, so with two owned purchases the second is not
        // seen here.
        return owned.isEmpty() ? "" : owned.get(0);
    }

    public void launchPurchaseFlow(String sku, final OnIabPurchaseFinishedListener listener) {
        // buy runs on the calling thread. Without setup it is not called, and the result reports
        // setup not done.
        int response = mSetupDone ? PlayBilling.buy(sku) : IABHELPER_SETUP_NOT_DONE;
        logDebug("Purchase of " + sku + ": " + response);
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            try {
                for (String json : PlayBilling.getPurchases()) {
                    Purchase p = new Purchase(json);
                    // Every owned purchase is scanned, and the last one whose product id matches
                    // sku is kept.
                    if (sku.equals(p.mSku)) purchase = p;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Bad purchase data", ex);
            }
            // An OK response without a matching purchase is reported as a bad response.
            // isSuccess() is therefore only true when a Purchase is handed to the listener.
            if (purchase == null) response = IABHELPER_BAD_RESPONSE;
        }
        IabResult result = new IabResult(response, purchase != null ? "Purchase successful." : "Purchase failed.");
        final Purchase bought = purchase;
        mHandler.post(() -> {
            if (!mDisposed && listener != null) listener.onIabPurchaseFinished(result, bought);
        });
    }

    public void dispose() {
        // With setup cleared, later calls report setup not done or return an empty receipt.
        mSetupDone = false;
        mDisposed = true;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
