/*
 * Checks InAppManager's saved-purchase lookups and its store flow through PlayBillingService.
 * ALL_FEATURE_WHEN_VIDEO_PURCHASED counts as video support and all voices but not as ALL_FEATURE,
 * and internal ids resolve to the feature constants. The store test initializes a manager, waits
 * on its price-loading task, and idles the main looper so the posted callbacks run. It records
 * every UICallback call as a string so that the order and the arguments can be compared.
 */
package com.daltetro.heliumcore.inapp;

import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURES;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE_WHEN_VIDEO_PURCHASED;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_VOICES;
import static com.daltetro.heliumcore.config.Constants.InApp.NO_ADS;
import static com.daltetro.heliumcore.config.Constants.InApp.VIDEO_SUPPORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void allFeaturesIncludeTheThreeSingleOnesAndInternalIdsFindFeatures() {
        // Starts from a state where no feature is purchased.
        for (InAppFeature feature : ALL_FEATURES) {
            assertFalse(InAppManager.isFeaturePurchased(context, feature));
        }
        InAppManager.savePurchase(context, NO_ADS);
        assertTrue(InAppManager.isFeaturePurchased(context, NO_ADS));
        assertFalse(InAppManager.isFeaturePurchased(context, ALL_VOICES));

        // Saving the bundle makes both of its member features count as purchased.
        InAppManager.savePurchase(context, ALL_FEATURE_WHEN_VIDEO_PURCHASED);
        assertTrue(InAppManager.isFeaturePurchased(context, VIDEO_SUPPORT));
        assertTrue(InAppManager.isFeaturePurchased(context, ALL_VOICES));
        assertFalse(InAppManager.isFeaturePurchased(context, ALL_FEATURE));

        assertSame(VIDEO_SUPPORT, InAppManager.getInAppFeatureByInternalId(ALL_FEATURES, "feature.video"));
        assertSame(ALL_VOICES, InAppManager.getInAppFeatureByInternalId(ALL_FEATURES, "feature.all_voices"));
        assertSame(NO_ADS, InAppManager.getInAppFeatureByInternalId(ALL_FEATURES, "feature.remove_ads"));
        // An id with no matching feature gives null.
        assertNull(InAppManager.getInAppFeatureByInternalId(ALL_FEATURES, "feature.warp"));
    }

    @Test
    public void storeAnswersPurchasesUnpaidUnlessATestApprovesOne() throws Exception {
        // Each callback appends one line, so the list holds both the order and the arguments.
        final List<String> calls = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InAppManager manager = new InAppManager(activity, "", ALL_FEATURES, new InAppManager.UICallback() {
            @Override
            public void update(InAppFeature feature, boolean purchased, String price, boolean justPurchasedNow) {
                calls.add("update " + feature.getProductId() + " " + purchased + " " + price + " " + justPurchasedNow);
            }

            @Override
            public void onInventoryFinished() {
                calls.add("inventory");
            }

            @Override
            public void onPurchaseSuccessful(InAppFeature feature) {
                calls.add("paid " + feature.getProductId());
            }

            @Override
            public void onPurchaseCancelled(InAppFeature feature) {
                calls.add("cancelled " + feature.getProductId());
            }
        });
        // Saved locally before initialize, so the inventory reports all_voices as purchased even
        // though the store never sold it.
        InAppManager.savePurchase(activity, ALL_VOICES);
        manager.initialize();
        // get blocks until prices have loaded, and the idle then delivers the callbacks posted to
        // the main thread. The price comes back as null from this store.
        manager.getLoadPricesTask().get();
        shadowOf(Looper.getMainLooper()).idle();
        // There is one update per feature plus a single inventory call, and the inventory call
        // comes last, at index ALL_FEATURES.size().
        assertEquals(ALL_FEATURES.size() + 1, calls.size());
        assertTrue(calls.contains("update video_support false null false"));
        assertTrue(calls.contains("update all_voices true null false"));
        assertEquals("inventory", calls.get(ALL_FEATURES.size()));

        calls.clear();
        // Without an approval the purchase is reported as cancelled and nothing is saved.
        manager.purchase(VIDEO_SUPPORT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancelled video_support]", calls.toString());
        assertFalse(InAppManager.isFeaturePurchased(activity, VIDEO_SUPPORT));

        calls.clear();
        // After approveNextPurchase, the next purchase of that product succeeds. The update with
        // justPurchasedNow set to true comes before the paid callback, and the purchase is stored.
        PlayBillingService.approveNextPurchase(VIDEO_SUPPORT.getProductId());
        manager.purchase(VIDEO_SUPPORT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[update video_support true null true, paid video_support]", calls.toString());
        assertTrue(InAppManager.isFeaturePurchased(activity, VIDEO_SUPPORT));
        manager.onDestroy();
    }
}
