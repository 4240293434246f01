/*
 * Sends Google Analytics events for push notifications that were received or clicked, and needs
 * only a Context to do so. Both public methods share one lazily created static tracker. When Play
 * Services is unavailable, no tracker is built, a warning is logged and the event is dropped.
 */
package com.daltetro.heliumcore.tracking;

import android.content.Context;

import com.daltetro.heliumcore.util.ApplicationVersionHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import timber.log.Timber;

/**
 * Use this class to track events triggered by push notifications.
 */
public class GaNotificationOnlyTracker {
    /**
     * Property key passed to newTracker when the shared tracker is first created.
     */
    public static final String TRACKER_KEY = "UA-00000000-0";

    /**
     * Shared by both tracking methods. It stays null until a call finds Play Services available,
     * so each later call retries creation.
     */
    private static Tracker singletonTracker;

    private static Tracker getSingletonTracker(Context context) {
        // A null return tells callers that Play Services was unavailable on this attempt.
        if (singletonTracker == null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
            singletonTracker = GoogleAnalytics.getInstance(context).newTracker(TRACKER_KEY);

            // Turns off automatic screen views, so only the explicit notification events below are
            // sent.
            singletonTracker.enableAutoActivityTracking(false);
        }

        return singletonTracker;
    }

    /**
     * Tracks a push notification that has been received.
     *
     * @param context the context used to get the tracker
     */
    public static void trackNotificationReceived(final Context context) {
        Tracker tracker = getSingletonTracker(context);

        // The event is lost, not queued for a later retry.
        if (tracker == null) {
            Timber.w("Can't log this notification received event: Play Services is not initialized");
        } else {
            // The action embeds the day count; for example, 3 days gives "Push notification
            // impression day 3".
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Push notification impression")
                    .setAction(String.format("Push notification impression day %d",
                            ApplicationVersionHelper.getNaturalDaysSinceInstalled(context)))
                    .build());
        }
    }

    /**
     * Tracks a push notification that has been clicked (and opened).
     *
     * @param context the context used to get the tracker
     */
    public static void trackNotificationClicked(final Context context) {
        Tracker tracker = getSingletonTracker(context);

        if (tracker == null) {
            Timber.w("Can't log this notification clicked event: Play Services is not initialized");
        } else {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Push notification clicked")
                    .setAction(String.format("Push notification clicked day %d",
                            ApplicationVersionHelper.getNaturalDaysSinceInstalled(context)))
                    .build());
        }
    }
}
