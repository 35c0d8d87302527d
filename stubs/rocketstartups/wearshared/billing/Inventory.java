// Stand-in for the in-app billing client's inventory (rocketstartups.wearshared.billing): the purchases owned.
package rocketstartups.wearshared.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The owned purchase of this SKU, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
