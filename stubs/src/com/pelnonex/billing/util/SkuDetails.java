// Stand-in for the store's in-app billing sample code (com.pelnonex.billing.util): a product's store
// listing (its price as the store formats it, title and description) from the stand-in store's catalogue.
package com.pelnonex.billing.util;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    /**
     * The sample builds this from the store's JSON.
     */
    SkuDetails(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
