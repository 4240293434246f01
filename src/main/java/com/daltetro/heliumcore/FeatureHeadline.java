/*
 * Mutable holder for one feature row: the price and the owned flag can change after construction,
 * while the button id is fixed.
 */
package com.daltetro.heliumcore;

import com.daltetro.heliumcore.inapp.InAppFeature;

/**
 * A feature row of the in-app screen: its price, whether it is owned and the id of its buy button.
 */
public class FeatureHeadline {
    private String price;
    private boolean purchased;
    /**
     * Final, unlike price and purchased, so a row keeps the same button for its whole life.
     */
    private final int buttonResId;

    public FeatureHeadline(InAppFeature feature, String price, boolean purchased, int buttonResId) {
        this.price = price;
        this.purchased = purchased;
        this.buttonResId = buttonResId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public int getButtonResId() {
        return buttonResId;
    }
}
