/*
 * Describes one selectable photo filter through the PhotoEffect interface: a name string resource,
 * a preview drawable resource, an optional purchasable Product, a lock flag and a "new" flag. A
 * filter starts locked exactly when a product is given. Callers can change that later through
 * setLocked.
 */
package com.pelnonex.processing.filters;

import com.pelnonex.billing.Product;
import com.pelnonex.processing.PhotoEffect;

public class Filter implements PhotoEffect {

    private int nameRes;
    private int previewRes;
    private boolean isLocked;
    private boolean isNew = false;
    private Product product;

    public Filter(int nameRes, int previewRes, Product product) {
        this.nameRes = nameRes;
        this.previewRes = previewRes;
        this.product = product;
        if (product != null) {
            this.isLocked = true;
        }
    }

    /**
     * The "new" flag is set only through this constructor and has no setter; the three-argument
     * form leaves it false.
     */
    public Filter(int nameRes, int previewRes, Product product, boolean isNew) {
        this(nameRes, previewRes, product);
        this.isNew = isNew;
    }

    @Override
    public int getNameRes() {
        return nameRes;
    }

    @Override
    public int getPreviewRes() {
        return previewRes;
    }

    /**
     * The preview drawable id doubles as the identifier, so ids stay distinct only while no two
     * filters share a preview; Filters.getFilterByInnerId matches on this value.
     */
    @Override
    public int getId() {
        return previewRes;
    }

    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public boolean isLocked() {
        return isLocked;
    }

    @Override
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public com.pelnonex.processing.PhotoEffect.Type getType() {
        return Type.FILTER;
    }

}
