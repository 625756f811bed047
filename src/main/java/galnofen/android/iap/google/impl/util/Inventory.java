/*
 * Collects what an inventory query found, keyed by SKU. Results are added through the
 * package-private adders and read through the public getters.
 */
package galnofen.android.iap.google.impl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What IabHelper.queryInventory found: the items owned and the SKU details asked for, by SKU.
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so a second add for the same SKU replaces the first.
     */
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** Null when the store gave no details for this SKU. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a fresh list, so changing it leaves the inventory as it was. HashMap gives the
        // purchases in no set order.
        return new ArrayList<Purchase>(purchases.values());
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
