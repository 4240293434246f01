/*
 * Application layer shared by the Helium apps: it runs the base setup and then setupParse, and
 * fixes the announcement URL and the in-app feature list. Parse setup and its developer-mode flag
 * are left to concrete subclasses.
 */
package com.daltetro.heliumcore;

import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppFeature;

import java.util.List;

/**
 * Application class: holds global state (e.g. singletons) and performs application initialization.
 *
 * All the code that applies only to Helium should be included in this class.
 */
public abstract class HeliumApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        setupParse();
    }

    protected abstract boolean isParseDeveloperMode();
    protected abstract void setupParse();

    @Override
    public String getAnnouncementDialogUrl() {
        // Mandatory push notification dialog
        return "http://announcements.example/helium-audio/push-dialog/push_notifications.json";
    }

    @Override
    public List<InAppFeature> getAllInAppFeatures() {
        // Returns the shared constant list, which coupon redemption searches by internal id.
        return Constants.InApp.ALL_FEATURES;
    }
}
