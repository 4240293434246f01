/*
 * Stand-in for the Google Play Store in-app billing service, which cannot be reached here. It
 * knows no prices, owns nothing and answers every purchase unpaid. Only a test's own call to
 * approveNextPurchase makes it answer one purchase paid.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBillingService {

    public interface PurchaseListener {
        /** Called on the main thread with the store's answer for one purchase. */
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static String approvedProductId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    public PlayBillingService(Context context) {
    }

    /** For tests only: the next purchase of this product is answered paid, once. */
    public static synchronized void approveNextPurchase(String productId) {
        approvedProductId = productId;
    }

    private static synchronized boolean takeApproval(String productId) {
        boolean approved = productId.equals(approvedProductId);
        if (approved) {
            approvedProductId = null;
        }
        return approved;
    }

    /** @return price text by product id: none, the stand-in knows no prices */
    public Map<String, String> getPrices(List<String> productIds) {
        return new HashMap<String, String>();
    }

    /** @return the product ids this account owns: none */
    public List<String> getOwnedProducts() {
        return new ArrayList<String>();
    }

    public void purchase(final String productId, final PurchaseListener listener) {
        final boolean paid = takeApproval(productId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    listener.onPurchaseFinished(productId, paid);
                }
            }
        });
    }

    /**
     * The stand-in shows no purchase screen, so no activity result belongs to it.
     *
     * @return true iff the result was the answer of a purchase screen of this service
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}
