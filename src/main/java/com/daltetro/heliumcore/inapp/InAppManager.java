/*
 * Tracks which in-app features are owned and runs billing for one activity. initialize() must run
 * before purchase(): it creates the billing service and starts a background task that fetches
 * prices and owned products. When the task ends, it saves every owned product as purchased,
 * reports each feature through the UICallback and finishes with onInventoryFinished. A successful
 * purchase saves the feature and reports it with the cached price. The static isFeaturePurchased
 * needs only the saved flags and the application, so it works without a manager.
 */
package com.daltetro.heliumcore.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.vending.billing.PlayBillingService;
import com.daltetro.heliumcore.BaseApplication;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE_WHEN_VIDEO_PURCHASED;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_VOICES;
import static com.daltetro.heliumcore.config.Constants.InApp.NO_ADS;
import static com.daltetro.heliumcore.config.Constants.InApp.VIDEO_SUPPORT;

/**
 * Purchase state of the in-app features (kept per feature in the shared preferences) and the
 * talk with the Play Store billing service for one screen.
 */
public class InAppManager {

    /**
     * Each purchase is a boolean preference named with this prefix plus the product id, for
     * example inapp_purchased_no_ads for NO_ADS.
     */
    private static final String PURCHASED_PREF_PREFIX = "inapp_purchased_";

    public interface UICallback {
        void update(InAppFeature feature, boolean purchased, String price, boolean justPurchasedNow);
        void onInventoryFinished();
        void onPurchaseSuccessful(InAppFeature feature);
        void onPurchaseCancelled(InAppFeature feature);
    }

    private final Activity activity;
    private final List<InAppFeature> features;
    private final UICallback callback;
    /**
     * Prices by product id, filled on the main thread in onPostExecute and read by purchase();
     * until the load task ends it is empty, so get returns null.
     */
    private final Map<String, String> prices = new HashMap<String, String>();
    /**
     * Null before initialize() and after onDestroy(); onActivityResult and onDestroy handle the
     * null case.
     */
    private PlayBillingService billingService;
    private LoadPricesTask loadPricesTask;

    /**
     * @param base64PublicKey the app's store key; the billing stand-in signs nothing, so it is not
     *                        checked
     */
    public InAppManager(Activity activity, String base64PublicKey, List<InAppFeature> features,
                        UICallback callback) {
        this.activity = activity;
        this.features = features;
        this.callback = callback;
    }

    /** Connects to the billing service and loads the prices and owned features. */
    public void initialize() {
        // The service is created before the task because the task copies this field when it is
        // constructed.
        billingService = new PlayBillingService(activity);
        loadPricesTask = new LoadPricesTask();
        loadPricesTask.execute();
    }

    public AsyncTask<Void, Void, List<String>> getLoadPricesTask() {
        return loadPricesTask;
    }

    public void purchase(final InAppFeature feature) {
        billingService.purchase(feature.getProductId(), new PlayBillingService.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean paid) {
                // The feature is saved before the UI hears of it, so a callback that calls
                // isFeaturePurchased already sees it as owned.
                if (paid) {
                    savePurchase(activity, feature);
                    // justPurchasedNow is true here and false in the inventory reports, which lets
                    // the UI tell a fresh purchase apart.
                    callback.update(feature, true, prices.get(productId), true);
                    callback.onPurchaseSuccessful(feature);
                } else {
                    callback.onPurchaseCancelled(feature);
                }
            }
        });
    }

    /** @return true iff the result belonged to the billing service */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false without asking anything when billing was never set up or has been
        // disposed.
        return billingService != null && billingService.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        // Clearing the field makes a second onDestroy and any later onActivityResult do nothing.
        if (billingService != null) {
            billingService.dispose();
            billingService = null;
        }
    }

    /**
     * Owning ALL_FEATURE or ALL_FEATURE_WHEN_VIDEO_PURCHASED counts as owning VIDEO_SUPPORT,
     * ALL_VOICES and NO_ADS; an application whose purchaseAllFeaturesWithoutAds() is true owns
     * every feature.
     */
    public static boolean isFeaturePurchased(Context context, InAppFeature feature) {
        // The application context is checked, so any Context from the app gives the same answer.
        Context application = context.getApplicationContext();
        if (application instanceof BaseApplication
                && ((BaseApplication) application).purchaseAllFeaturesWithoutAds()) {
            return true;
        }
        if (isSaved(context, feature)) {
            return true;
        }
        // Example: with only all_features_video_purchased saved, NO_ADS is owned through the last
        // line, but ALL_FEATURE is not, because it is not one of these three.
        boolean includedInAll = isSame(feature, VIDEO_SUPPORT) || isSame(feature, ALL_VOICES)
                || isSame(feature, NO_ADS);
        return includedInAll && (isSaved(context, ALL_FEATURE) || isSaved(context, ALL_FEATURE_WHEN_VIDEO_PURCHASED));
    }

    public static void savePurchase(Context context, InAppFeature feature) {
        // Only ever writes true; nothing in this class clears a purchase.
        SharedPreferencesHelper.saveBooleanValue(context, PURCHASED_PREF_PREFIX + feature.getProductId(), true);
    }

    /** @return the feature with that internal id, or null if there is none */
    public static InAppFeature getInAppFeatureByInternalId(List<InAppFeature> features, String internalId) {
        for (InAppFeature feature : features) {
            // equals is called on each feature's internal id, so those ids must be non-null; a
            // null argument simply matches nothing and yields null.
            if (feature.getInternalId().equals(internalId)) {
                return feature;
            }
        }
        return null;
    }

    private static boolean isSaved(Context context, InAppFeature feature) {
        return SharedPreferencesHelper.getBooleanValue(context, PURCHASED_PREF_PREFIX + feature.getProductId());
    }

    private static boolean isSame(InAppFeature feature, InAppFeature other) {
        return feature.getProductId().equals(other.getProductId());
    }

    /** Asks the billing service for prices and owned features, then reports every feature. */
    private class LoadPricesTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Captured when the task is built, so the background thread keeps this service even if the
         * outer field is cleared later.
         */
        private final PlayBillingService service = billingService;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main thread.
         */
        private Map<String, String> loadedPrices;

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> productIds = new ArrayList<String>();
            for (InAppFeature feature : features) {
                productIds.add(feature.getProductId());
            }
            loadedPrices = service.getPrices(productIds);
            return service.getOwnedProducts();
        }

        @Override
        protected void onPostExecute(List<String> ownedProductIds) {
            // Merged on the main thread, so purchase() and this loop share the map without
            // locking.
            prices.putAll(loadedPrices);
            for (InAppFeature feature : features) {
                if (ownedProductIds.contains(feature.getProductId())) {
                    // Saving before reporting lets isFeaturePurchased on the next line see this
                    // product as owned. Products are only ever added: one missing from the owned
                    // list keeps any flag saved earlier.
                    savePurchase(activity, feature);
                }
                callback.update(feature, isFeaturePurchased(activity, feature),
                        prices.get(feature.getProductId()), false);
            }
            // Sent once, after every feature has been reported.
            callback.onInventoryFinished();
        }
    }
}
