/*
 * Immutable description of one purchasable feature; InAppManager keys saved purchases and prices
 * by the product id and finds features by the internal id.
 */
package com.daltetro.heliumcore.inapp;

/**
 * A feature sold in the app: its store product id, the internal id that coupons use and the
 * string resource of its heading.
 */
public class InAppFeature {
    /**
     * InAppManager compares two features by this id, not by reference.
     */
    private final String productId;
    private final String internalId;
    private final int headingPromoResId;

    public InAppFeature(String productId, String internalId, int headingPromoResId) {
        this.productId = productId;
        this.internalId = internalId;
        this.headingPromoResId = headingPromoResId;
    }

    public String getProductId() {
        return productId;
    }

    public String getInternalId() {
        return internalId;
    }

    public int getHeadingPromoResId() {
        return headingPromoResId;
    }
}
