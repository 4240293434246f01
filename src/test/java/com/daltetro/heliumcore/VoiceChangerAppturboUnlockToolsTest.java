/*
 * Checks under Robolectric when VoiceChangerAppturboUnlockTools treats a user as coming from the
 * app-of-the-day offer. That holds only once all three single purchases are saved through
 * InAppManager, or when the stored applied flag is set. After unlockFeatures, ALL_FEATURE counts
 * as purchased and the check turns false again.
 */
package com.daltetro.heliumcore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceChangerAppturboUnlockToolsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appOfTheDayHasTheThreeFeaturesWithoutTheFullPurchase() {
        assertFalse(VoiceChangerAppturboUnlockTools.isUserFromAppOfTheDay(context));
        InAppManager.savePurchase(context, Constants.InApp.VIDEO_SUPPORT);
        InAppManager.savePurchase(context, Constants.InApp.ALL_VOICES);
        // Two of the three single purchases are not enough, so the check stays false until NO_ADS
        // is saved as well.
        assertFalse(VoiceChangerAppturboUnlockTools.isUserFromAppOfTheDay(context));
        InAppManager.savePurchase(context, Constants.InApp.NO_ADS);
        assertTrue(VoiceChangerAppturboUnlockTools.isUserFromAppOfTheDay(context));

        VoiceChangerAppturboUnlockTools.unlockFeatures(context);
        assertTrue(InAppManager.isFeaturePurchased(context, Constants.InApp.ALL_FEATURE));
        // The three singles are still saved, yet the full purchase now makes the check false.
        assertFalse(VoiceChangerAppturboUnlockTools.isUserFromAppOfTheDay(context));
    }

    @Test
    public void appliedAppturboUnlockCounts() {
        // The flag alone, with no purchases saved, makes the check true, so this key string must
        // match the one the class reads.
        SharedPreferencesHelper.saveBooleanValue(context, "APPTURBO_UNLOCK_APPLIED", true);
        assertTrue(VoiceChangerAppturboUnlockTools.isUserFromAppOfTheDay(context));
    }
}
