package com.daltetro.heliumcore.tracking;

import android.app.Activity;
import android.app.Application;

import com.daltetro.heliumcore.BaseApplication;
import com.daltetro.heliumcore.util.ApplicationVersionHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import timber.log.Timber;

/**
 * A convenience, tracking implementation for the heliumcore-derived activities.
 */
class GaTracker {
    private Tracker gaTracker;
    /**
     * The application whose use is saved. It is shared by all trackers, so a recreated activity
     * does not save the same app use again.
     */
    private static Application appUsageIsTrackedFor;

    void onCreate(final Activity activity, final String screenName) {
        // Every throwable from analytics setup or sending is logged here, so tracking cannot break
        // the activity's onCreate.
        try {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                // Get tracker.
                if (gaTracker == null) {
                    final String gaKey = ((BaseApplication) activity.getApplication()).getGoogleAnalyticsConfig().getKey();
                    gaTracker = GoogleAnalytics.getInstance(activity).newTracker(gaKey);
                    // The timeout is in seconds, so 600 means a 10-minute session.
                    gaTracker.setSessionTimeout(600);
                    // Screen views are sent by hand below, once per onCreate.
                    gaTracker.enableAutoActivityTracking(false);
                }

                // Set screen name.
                gaTracker.setScreenName(screenName);

                // Send a screen view.
                gaTracker.send(new HitBuilders.AppViewBuilder().build());
            }
        } catch (final Throwable t) {
            Timber.e(t, "GA Tracking error");
        }
    }

    void onStart(Activity activity, boolean saveNewUse) {
        if (appUsageIsTrackedFor != activity.getApplication() && saveNewUse) {
            trackAppUsage(activity);
            // The flag is set only after tracking succeeds. If trackAppUsage throws, a later
            // onStart retries it.
            appUsageIsTrackedFor = activity.getApplication();
        }
    }

    /**
     * Saves the app usage:
     * - track number of uses
     * - track first version the app was run with
     * - track current version code
     * - track last time the app was opened
     */
    private void trackAppUsage(final Activity activity) {
        // The count is read before saveNewUse, so zero identifies the first run. Only that run
        // saves the first version code.
        final int numUsages = ApplicationVersionHelper.getNumUses(activity);
        if (numUsages == 0) {
            Timber.i("New install. Setting the usage count to 0");
            ApplicationVersionHelper.saveFirstVersionCode(activity);
        } else {
            // This logs the number of the current use. For example, 4 earlier uses log "#5".
            Timber.v("Usage number #" + (numUsages + 1));
        }

        // register this use
        ApplicationVersionHelper.saveNewUse(activity);
        ApplicationVersionHelper.saveCurrentVersionCode(activity);
        ApplicationVersionHelper.saveLastTimeOpenedApp(activity);
    }

}
