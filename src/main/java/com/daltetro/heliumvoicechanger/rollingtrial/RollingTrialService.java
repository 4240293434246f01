/*
 * A started service that the alarm set in scheduleServiceDaily wakes once a day to decide whether
 * to post the weekly trial reminder. Users who bought video support are skipped. For the rest, it
 * asks RollingTrialManager whether the current period has ended, or whether none was ever stored.
 * If so, it first starts a new period, then posts the notification and records an impression
 * event. Each run ends with stopSelf, so every daily alarm makes one check and nothing stays
 * running.
 */
package com.daltetro.heliumvoicechanger.rollingtrial;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumvoicechanger.MainActivity;
import com.daltetro.heliumvoicechanger.R;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import java.util.Calendar;

import timber.log.Timber;

public class RollingTrialService extends Service {

    private static final String TAG = RollingTrialService.class.getSimpleName();

    /**
     * Identifies this notification both in the "comesFrom" extra and in the tracked impression
     * event.
     */
    private static final String PUSH_ID = "videoReminder";

    /**
     * Hour of day on a 24-hour clock for the first alarm, so 20 means 8 pm.
     */
    public static final int HOUR_OF_PUSH_WEEKLY = 20;

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it only works when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("Starting service to check if we need to show a trial notification");

        try {
            if (!InAppManager.isFeaturePurchased(this, Constants.InApp.VIDEO_SUPPORT)) {
                showTrialNotificationIfNeed();
            }
        } catch(Throwable t) {
            Timber.e(t, "Error getting the push notification file");
        }

        stopSelf();
        // If the system kills the service it is not recreated; the next daily alarm starts it
        // again.
        return START_NOT_STICKY;
    }

    private void showTrialNotificationIfNeed() {
            if (RollingTrialManager.shouldStartRollingTrial(this)) {
                // The new period has to be stored before the notification goes out, so the next
                // daily run sees days left and stays quiet. Example: run on a Saturday sets the
                // end 7 days ahead.
                RollingTrialManager.startRollingPeriod(this);

                Timber.i("Show notification that the trial period is over");
                showNotification();
                // The start and stop calls bracket the single impression event, because no
                // activity is running in the service.
                TrackingWrap.get().onActivityStart(this);
                TrackingWrap.get().trackEvent(this, new Event.Builder()
                        .name("Push notification impression")
                        .property("Push id", PUSH_ID)
                        .build());
                TrackingWrap.get().onActivityStop(this);
            } else {
                Timber.i("There are still " + RollingTrialManager.getTrialDaysLeft(this)
                        + " days left to end the trial, do not show a notification");
            }
    }

    private void showNotification() {
        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntentClearCashe = PendingIntent.getActivity(this, 1001, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // PendingIntent matching ignores extras and flags, so this matches the one built below
        // with request code 1001. Cancelling it makes the next getActivity create a fresh
        // PendingIntent instead of reusing an existing one.
        pIntentClearCashe.cancel();

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("comesFrom", PUSH_ID);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pIntentForReal = PendingIntent.getActivity(this, 1001,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(String.format(
                                getString(R.string.push_notification_trial_video_message), 5))
                        .setContentIntent(pIntentForReal)
                        .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 1, so a newer reminder replaces an older one still showing instead of stacking.
        mNotificationManager.notify(1, mBuilder.build());
    }

    /** Schedules the service to run every day */
    public static void scheduleServiceDaily(Context context) {
        Intent i = new Intent(context, RollingTrialService.class);
        // The same intent, request code and flags give a matching PendingIntent on every call,
        // which lets am.cancel remove an alarm set earlier.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

        // the first alarm is set for saturday at 20h
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Only the day and hour are changed, so minutes and seconds keep the current values (a
        // call at 09:37 gives 20:37). The Saturday chosen lies in the current calendar week, so it
        // may already be past, and a past trigger time fires right away.
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_PUSH_WEEKLY);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel the alarm manager before creating it to avoid duplicates
        am.cancel(pi);
        // The alarm repeats roughly daily; inexact timing lets the system batch it with other
        // alarms.
        am.setInexactRepeating(
                AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        Timber.i("Schedule the service to start in a day from now");
    }

}
