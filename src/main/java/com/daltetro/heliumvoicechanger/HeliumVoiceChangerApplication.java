/*
 * Supplies this app's settings to the shared application base: verbose logging and Parse developer
 * mode are both off, and there are configs for Flurry, Google Analytics and Crashlytics. It also
 * sets up Parse push. setupParse initializes Parse with ids from TargetAppHelper, sends default
 * push opens to MainActivity, then calls saveParseInstallation. That call tags the device's
 * installation record with locale, usage count, installed companion packages, purchase state and
 * per-feature usage flags.
 */
package com.daltetro.heliumvoicechanger;

import com.daltetro.heliumcore.AppturboUnlockTools;
import com.daltetro.heliumcore.BaseApplication;
import com.daltetro.heliumcore.HeliumApplication;
import com.daltetro.heliumcore.TargetAppHelper;
import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.util.ApplicationVersionHelper;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.daltetro.heliumcore.util.UserInfoHelper;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.util.Locale;

import timber.log.Timber;

public class HeliumVoiceChangerApplication extends HeliumApplication {

    @Override
    protected boolean isSuperVerboseLogging() {
        return false;
    }

    @Override
    protected boolean isParseDeveloperMode() {
        return false;
    }

    @Override
    protected void setupParse() {
        // Catching Throwable, errors included, keeps a Parse setup failure from crashing app
        // startup; the failure is only logged.
        try {
            // Parse initialization code
            Parse.initialize(this,
                    TargetAppHelper.getParseApplicationId(getBaseContext()),
                    TargetAppHelper.getParseClientKey(getBaseContext()));
            PushService.setDefaultPushCallback(this, MainActivity.class);
            // Runs after Parse.initialize, since the current installation record is only available
            // once Parse is set up.
            saveParseInstallation();
        } catch (Throwable t) {
            Timber.e(t, "Problem initializing Parse");
        }
    }

    @Override
    protected BaseApplication.ThirdPartyServiceConfig getFlurryConfig() {
        // The Flurry key comes from a string resource rather than a literal, unlike the other two
        // configs.
        return new BaseApplication.ThirdPartyServiceConfig(true, this.getString(R.string.flurry_key));
    }

    @Override
    public BaseApplication.ThirdPartyServiceConfig getGoogleAnalyticsConfig() {
        return new BaseApplication.ThirdPartyServiceConfig(true, "UA-00000000-0");
    }

    @Override
    protected BaseApplication.ThirdPartyServiceConfig getCrashlyticsConfig() {
        return new BaseApplication.ThirdPartyServiceConfig(true, "[not used]");
    }

    public void saveParseInstallation() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Both names are localized to the device's default locale, so a German device reports
        // "Deutsch" where an English one reports "German".
        installation.put("language", Locale.getDefault().getDisplayLanguage());
        installation.put("country", Locale.getDefault().getDisplayCountry());
        installation.put("numUses", ApplicationVersionHelper.getNumUses(this));
        // Each flag is true only when the given package is installed on the device.
        installation.put("installedWarpingApp", UserInfoHelper.isAppInstalled(getPackageManager(),
            "com.daltetro.heliumvideochanger.warping"));
        installation.put("installedVintageApp", UserInfoHelper.isAppInstalled(getPackageManager(),
            "com.daltetro.heliumvideochanger.vintage"));
        installation.put("installedInstagram", UserInfoHelper.isAppInstalled(getPackageManager(),
            "com.instagram.android"));
        installation.put("installedNewAppOfTheDay", AppturboUnlockTools.isUnlockApplied(this));
        installation.put("premiumUserVideoInAppPurchased",
                InAppManager.isFeaturePurchased(this, Constants.InApp.VIDEO_SUPPORT));
        // These flags are read from shared preferences under fixed keys, so the strings must match
        // the keys used wherever the flags are written.
        installation.put("videoUsed",
                SharedPreferencesHelper.getBooleanValue(this, "VIDEO_USED"));
        installation.put("voiceRobotUsed",
                SharedPreferencesHelper.getBooleanValue(this, "ROBOT_VOICE_USED"));
        installation.put("voiceSmurfUsed",
                SharedPreferencesHelper.getBooleanValue(this, "SMURF_VOICE_USED"));
        installation.put("voiceFastUsed",
                SharedPreferencesHelper.getBooleanValue(this, "FAST_VOICE_USED"));

        // saveEventually queues the upload instead of blocking, so it still goes through later if
        // the device is offline now.
        installation.saveEventually();
    }

}
