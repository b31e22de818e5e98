// Stand-in for the in-app billing helper's inventory (Google Play billing is a service that can't
// be had here): the listings of the asked items and the items bought.
package cc.calraria.asensetek.SpectrumGenius.billing.util;

import java.util.HashMap;

public class Inventory {
    private HashMap<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuMap.put(sku, details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
