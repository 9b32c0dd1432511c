// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util): what the store
// knows of the queried products: their listings (price, title) from the stand-in store's catalogue,
// and the purchases it still holds as owned (bought while a test set it paid, not yet consumed).
package com.pelnonex.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }
}
