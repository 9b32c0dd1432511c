// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util): a product's store
// listing. The store's catalogue is not rebuilt, so the stand-in inventory holds none.
package com.pelnonex.billing.util;

public class SkuDetails {

    private String price;
    private String title;
    private String description;

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
