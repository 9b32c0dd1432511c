// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util): what the store
// knows of the queried products. The store is not rebuilt: it lists no product and holds no purchase.
package com.pelnonex.billing.util;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
