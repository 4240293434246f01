/*
 * Base activity that sends one Google Analytics screen view per onCreate, named by the subclass
 * through getScreenName. Once per application instance it also records app usage. Usage tracking
 * counts launches, sends an install event saying which messaging apps are present on a first run,
 * and stores the first and current version codes through ApplicationVersionHelper.
 */
package com.daltetro.heliumcore;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.daltetro.heliumcore.util.ApplicationVersionHelper;
import com.daltetro.heliumcore.util.UserInfoHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;
import com.pixable.trackingwrap.helper.TrackedActionBarActivity;

import timber.log.Timber;

/**
 * Activity class that tracks screen views through GoogleAnalytics and keeps track of the app usage.
 */
public abstract class HeliumVoiceChangerTrackingAwareActivity extends TrackedActionBarActivity {
    private Tracker gaTracker;
    /**
     * Static, so it outlives activity instances. onStart compares it with the current Application,
     * so trackAppUsage runs only once per application instance.
     */
    private static Application appUsageIsTrackedFor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // An exception from the superclass onCreate is logged and swallowed, so the screen
            // view below is still sent.
            super.onCreate(savedInstanceState);
        } catch (Throwable t) {
            Timber.e(t, "Error while onCreate, most likely rateMe :(");
        }
        // Note: Auto Activity Tracking is disabled, as the screen view is sent by hand below
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // gaTracker belongs to the activity instance and starts null, so each new activity
            // builds its own tracker from the application's analytics key.
            if (gaTracker == null) {
                final String gaKey = ((BaseApplication) getApplication()).getGoogleAnalyticsConfig().getKey();
                gaTracker = GoogleAnalytics.getInstance(this).newTracker(gaKey);
                // The timeout is in seconds: 600 means ten minutes of inactivity start a new
                // session.
                gaTracker.setSessionTimeout(600);
                gaTracker.enableAutoActivityTracking(false);
            }

            // Set screen name.
            gaTracker.setScreenName(getScreenName());
            // Sent the screen view analytic event.
            gaTracker.send(new HitBuilders.AppViewBuilder().build());

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is a reference comparison. The first onStart in a process sees null and tracks;
        // later activities on the same Application skip tracking.
        if (appUsageIsTrackedFor != getApplication()) {
            trackAppUsage();
            appUsageIsTrackedFor = getApplication();
        }
    }

    /**
     * Keep track of the number of times you have opened the application and what applications do you have installed.
     */
    private void trackAppUsage() {

        /*
         * This number is 0 the first time that the application is opened after a clean install.
         */
        int numUsages = ApplicationVersionHelper.getNumUses(this);
        // The count is zero only before the first saveNewUse below, so the install event is sent
        // once per clean install. Otherwise the log shows the upcoming use number, e.g. a stored 4
        // logs "#5".
        if (numUsages == 0) {
            Timber.i("New install. Setting the usage count to 0");

            // Check what applications do you have installed when the app is opened first time.
            PackageManager pm = getPackageManager();
            TrackingWrap.get().trackEvent(this, new Event.Builder()
                    .name("Install")
                    .property("Has WhatsApp", String.valueOf(UserInfoHelper.isAppInstalled(pm, "com.whatsapp")))
                    .property("Has Kakao Talk", String.valueOf(UserInfoHelper.isAppInstalled(pm, "com.kakao.talk")))
                    .property("Has Chat On", String.valueOf(UserInfoHelper.isAppInstalled(pm, "com.sec.chaton")))
                    .property("Has Go SMS", String.valueOf(UserInfoHelper.isAppInstalled(pm, "com.jb.gosms")))
                    .property("Has Facebook Messenger", String.valueOf(UserInfoHelper.isAppInstalled(pm, "com.facebook.orca")))
                    .property("Has LINE", String.valueOf(UserInfoHelper.isAppInstalled(pm, "jp.naver.line.android")))
                    .property("Has Yahoo Messenger", String.valueOf(UserInfoHelper.isAppInstalled(pm, "com.yahoo.mobile.client.android.im")))
                    .property("Has Smileys For Chat", String.valueOf(UserInfoHelper.isAppInstalled(pm, "com.daltetro.smileys")))
                    .build());

            // Saved only on the first use, so it keeps the version code that was first installed.
            ApplicationVersionHelper.saveFirstVersionCode(this);

        } else {
            Timber.d("Usage number #" + (numUsages + 1));
        }
        // Runs on every tracked start after the check above, so the next run sees a count of at
        // least 1; the current version code is refreshed each time.
        ApplicationVersionHelper.saveNewUse(this);
        ApplicationVersionHelper.saveCurrentVersionCode(this);
    }

    protected abstract String getScreenName();
}
