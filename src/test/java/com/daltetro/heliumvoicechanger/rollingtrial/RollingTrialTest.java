/*
 * Tests the rolling video trial: a boot broadcast scheduling a daily alarm for the trial service,
 * the service opening a new period and posting a reminder, and the manager's period length and
 * video counters. Time is moved with Joda's DateTimeUtils, and the After method puts the system
 * clock back so a fixed time never leaks into the next test.
 */
package com.daltetro.heliumvoicechanger.rollingtrial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumvoicechanger.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RollingTrialTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void releaseClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void bootBroadcastSchedulesTheDailyAlarmOfTheService() {
        // The broadcast reaches the receiver declared for boot in the manifest once the main
        // looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // The alarm repeats once a day and wakes the device. Its PendingIntent starts
        // RollingTrialService rather than sending a broadcast or opening an activity.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isServiceIntent());
        assertEquals(RollingTrialService.class.getName(),
                operation.getSavedIntent().getComponent().getClassName());

        // A second boot replaces the alarm instead of adding one
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one scheduled alarm after the second boot, because the same PendingIntent replaces
        // the earlier alarm.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void serviceOpensANewPeriodAndNotifiesOnlyWithoutTheVideoPurchase() {
        NotificationManager notificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One video is used before any period exists, so the reset done by the service below can
        // be seen.
        RollingTrialManager.trackVideoUsed(app);

        // create followed by startCommand with flags 0 and start id 1 runs the service as the
        // alarm would.
        Robolectric.buildService(RollingTrialService.class).create().startCommand(0, 1);

        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The reminder text mentions 5, and tapping it opens MainActivity with comesFrom set to
        // videoReminder, the value MainActivityTest tracks as a push click.
        assertTrue(shadowOf(notification).getContentText().toString().contains("5"));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("videoReminder", opened.getStringExtra("comesFrom"));
        // The service opened a period, so none needs starting, and the used count went back from 1
        // to 0.
        assertFalse(RollingTrialManager.shouldStartRollingTrial(app));
        assertEquals(0, RollingTrialManager.getNumTimesVideoUsedCurrentPeriod(app));

        // Inside the period the service stays silent
        notificationManager.cancelAll();
        // A second run inside the open period posts nothing.
        Robolectric.buildService(RollingTrialService.class).create().startCommand(0, 2);
        assertEquals(0, shadowOf(notificationManager).size());

        // With the video bought, an ended period posts nothing either
        DateTimeUtils.setCurrentMillisFixed(DateTime.now().plusWeeks(2).getMillis());
        // Two weeks on, the period has ended, but with VIDEO_SUPPORT bought the service posts
        // nothing and opens no new period, so shouldStartRollingTrial stays true.
        InAppManager.savePurchase(app, Constants.InApp.VIDEO_SUPPORT);
        Robolectric.buildService(RollingTrialService.class).create().startCommand(0, 3);
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(RollingTrialManager.shouldStartRollingTrial(app));
    }

    @Test
    public void periodEndsOnTheComingSaturdayAndCountsVideos() {
        // Fresh state: no period yet, so one should start and 0 days are left.
        assertTrue(RollingTrialManager.shouldStartRollingTrial(app));
        assertEquals(0, RollingTrialManager.getTrialDaysLeft(app));

        // The first day is a Monday at 10:00; each pass starts a period on one weekday of that
        // week.
        DateTime monday = new DateTime(2024, 6, 3, 10, 0);
        // Days until the period ends, Monday through Sunday. It is the coming Saturday, so Monday
        // gives 5. On Friday, where that Saturday is 1 day off, the period runs to the Saturday
        // after, 8 days away. Saturday itself gives 7.
        int[] daysLeftFromMondayOn = {5, 4, 3, 2, 8, 7, 6};
        for (int i = 0; i < 7; i++) {
            DateTime day = monday.plusDays(i);
            DateTimeUtils.setCurrentMillisFixed(day.getMillis());
            // Starting a period while one is open replaces it, which lets each pass begin afresh.
            RollingTrialManager.startRollingPeriod(app);
            assertEquals(day.toString(), daysLeftFromMondayOn[i], RollingTrialManager.getTrialDaysLeft(app));
            assertFalse(RollingTrialManager.shouldStartRollingTrial(app));
            // Moving the clock to the end day lands on a Saturday, where the period counts as
            // ended and 0 days remain.
            DateTimeUtils.setCurrentMillisFixed(day.plusDays(daysLeftFromMondayOn[i]).getMillis());
            assertEquals(DateTimeConstants.SATURDAY, new DateTime().getDayOfWeek());
            assertTrue(RollingTrialManager.shouldStartRollingTrial(app));
            assertEquals(0, RollingTrialManager.getTrialDaysLeft(app));
        }

        RollingTrialManager.trackVideoUsed(app);
        RollingTrialManager.trackVideoUsed(app);
        assertEquals(2, RollingTrialManager.getNumTimesVideoUsedCurrentPeriod(app));
        // Raising the allowance lowers the used count: 2 − 5 = −3.
        RollingTrialManager.incrementAllowedVideosCurrentPeriod(app, 5);
        assertEquals(-3, RollingTrialManager.getNumTimesVideoUsedCurrentPeriod(app));
        // A new period resets the count to 0, dropping the extra allowance as well.
        RollingTrialManager.startRollingPeriod(app);
        assertEquals(0, RollingTrialManager.getNumTimesVideoUsedCurrentPeriod(app));
    }
}
