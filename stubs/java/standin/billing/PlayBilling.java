// Stand-in for Google Play billing (the in-app billing service of the Play Store), which is not rebuilt.
// This device owns no purchases: every query answers unpaid (no purchases, so an empty receipt) and every
// purchase is refused as unavailable.
package standin.billing;

import java.util.ArrayList;
import java.util.List;

public final class PlayBilling {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    /** Purchase data (JSON) owned on this device. Empty; only tests in this package add to it. */
    static final List<String> ownedPurchases = new ArrayList<>();

    private PlayBilling() {
    }

    public static int isBillingSupported() {
        return RESULT_OK;
    }

    public static synchronized List<String> getPurchases() {
        return new ArrayList<>(ownedPurchases);
    }

    public static int buy(String sku) {
        return RESULT_ITEM_UNAVAILABLE;
    }
}
