/*
 * Tests what the application class does when Robolectric creates it from the manifest: tracking
 * set-up, crash log routing, and the fields it writes into the current Parse installation. The
 * first test reads the installation right after start, then changes package, purchase and
 * preference state and calls saveParseInstallation to show that each field is recomputed from that
 * state. The second test swaps in the Amazon application class and checks that it treats every
 * feature as bought.
 */
package com.daltetro.heliumvoicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppFeature;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.util.DeviceInfoHelper;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class HeliumVoiceChangerApplicationTest {

    /**
     * True when any line logged under the tag contains the text; a substring match, so surrounding
     * wording in the log line does not matter.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void appStartsFromTheManifestAndFillsTheParseInstallationFromRealState() {
        // The application is already created when the test body runs, so its start-up logging can
        // be checked at once.
        HeliumVoiceChangerApplication app = (HeliumVoiceChangerApplication) RuntimeEnvironment.getApplication();
        assertTrue(logged("TrackingWrap", "FLURRY"));
        assertTrue(logged("Crashlytics", "DEVICE_ID = " + DeviceInfoHelper.getDeviceId(app)));
        // A Timber error must come out under the Crashlytics tag with the ERROR prefix, which
        // shows that start-up planted a tree forwarding there.
        Timber.e("broken");
        assertTrue(logged("Crashlytics", "--> ERROR: broken"));

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        assertEquals(Locale.getDefault().getDisplayLanguage(), installation.get("language"));
        // Before any save, the counters and flags hold their start values.
        assertEquals(0, installation.get("numUses"));
        assertEquals(false, installation.get("installedInstagram"));
        assertEquals(false, installation.get("premiumUserVideoInAppPurchased"));
        assertEquals(false, installation.get("videoUsed"));
        // A screen recreated, as on rotation, counts no second use
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.inapp_button).getVisibility());

        // Each change below feeds one field: the installed package sets installedInstagram,
        // ALL_FEATURE sets premiumUserVideoInAppPurchased, and the VIDEO_USED preference sets
        // videoUsed.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(instagram);
        InAppManager.savePurchase(app, Constants.InApp.ALL_FEATURE);
        SharedPreferencesHelper.saveBooleanValue(app, "VIDEO_USED", true);
        app.saveParseInstallation();

        // numUses is 1: the MainActivity launch above counted once even though it was recreated.
        assertEquals(1, installation.get("numUses"));
        assertEquals(true, installation.get("installedInstagram"));
        // Fields whose state was not touched stay false.
        assertEquals(false, installation.get("installedWarpingApp"));
        assertEquals(true, installation.get("premiumUserVideoInAppPurchased"));
        assertEquals(true, installation.get("videoUsed"));
        assertEquals(false, installation.get("voiceRobotUsed"));
    }

    @Test
    @Config(application = AmazonApplication.class)
    public void amazonVariantOwnsEveryFeatureAndHidesTheInAppButton() {
        // The cast only succeeds because the Config annotation makes Robolectric build
        // AmazonApplication instead of the manifest's class, for this test only.
        AmazonApplication app = (AmazonApplication) RuntimeEnvironment.getApplication();
        for (InAppFeature feature : Constants.InApp.ALL_FEATURES) {
            assertTrue(InAppManager.isFeaturePurchased(app, feature));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With every feature owned, the in-app button is GONE rather than visible.
        assertEquals(View.GONE, main.findViewById(R.id.inapp_button).getVisibility());
    }
}
