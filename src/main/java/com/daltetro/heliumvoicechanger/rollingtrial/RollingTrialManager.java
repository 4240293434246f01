package com.daltetro.heliumvoicechanger.rollingtrial;

import android.content.Context;

import com.daltetro.heliumcore.util.SharedPreferencesHelper;

import java.sql.Timestamp;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;

import timber.log.Timber;

/**
 * Manager controlling the state of the rolling trial
 * flows, including start of the period, check if we should start a new one
 * and track every video used.
 *
 * Also provides some utility methods related to the trial.
 */
public class RollingTrialManager {

    /** The number of days of the rolling trial */
    private static final int NUM_DAYS_TRIAL_ROLLING_PERIOD = 7;

    /** To save and recover from {@link SharedPreferencesHelper} */
    private static final String END_TRIAL_PERIOD_TIMESTAMP_PREF_CODE = "endTrialPeriodTimestamp123";
    /**
     * Videos used in the period, minus extra videos granted. It is reset to 0 when a period starts
     * and may go below 0.
     */
    private static final String NUM_TIMES_VIDEO_USED_CURRENT_PERIOD_PREF_CODE = "numTimesVideoUsedCurrentPeriod";

    /**
     * The period ends on the coming Saturday at the current time of day, not after a fixed number
     * of days. The video counter restarts at 0.
     */
    public static void startRollingPeriod(Context context) {
        DateTime endRollingTrialTime = computeNextSaturday(DateTime.now());
        SharedPreferencesHelper.saveLongValue(
                 context, END_TRIAL_PERIOD_TIMESTAMP_PREF_CODE, endRollingTrialTime.getMillis());
        Timber.i("Registering the end of trial rolling period from now to " + endRollingTrialTime);

        SharedPreferencesHelper.saveIntValue(context, NUM_TIMES_VIDEO_USED_CURRENT_PERIOD_PREF_CODE, 0);
        Timber.i("Reset the number of uses of the video to 0");
    }

    /**
     * A stored 0 means no period has been registered. daysBetween counts whole days only, so an
     * end 23 hours away gives 0 and a new period starts.
     */
    public static boolean shouldStartRollingTrial(Context context) {
        long timestamp = SharedPreferencesHelper.getLongValue(context, END_TRIAL_PERIOD_TIMESTAMP_PREF_CODE);
        if (timestamp != 0) {
            DateTime now = new DateTime();
            DateTime endRollingTrialTime = new DateTime(new Timestamp(timestamp));
            int numDaysLeft = Days.daysBetween(now, endRollingTrialTime).getDays();
            Timber.v("There are " + numDaysLeft + " left of trial from " + now + " to " + endRollingTrialTime);
            if (numDaysLeft <= 0) {
                Timber.v("Limit of trial days reached: " + NUM_DAYS_TRIAL_ROLLING_PERIOD + " days, we should we starting the rolling trial");
                return true;
            } else {
                return false;
            }

        } else {
            // No period registered yet, so one has to be started
            return true;
        }
    }

    /**
     * Gets the number of days to end the trial, an integer number computed as
     * the number of days between now and the end of the rolling period.
     *
     * @return the number of days to end the trial
     */
    public static int getTrialDaysLeft(Context context) {
        // A stored 0 is the epoch, far in the past, so it gives 0 like any ended period.
        int days = Days.daysBetween(new DateTime(), getRollingPeriodEnd(context)).getDays();
        return (days < 0 ? 0 : days);
    }

    /**
     * Track the number of uses of the video in this trial.
     */
    public static void trackVideoUsed(Context context) {
       SharedPreferencesHelper.saveIntValue(context, NUM_TIMES_VIDEO_USED_CURRENT_PERIOD_PREF_CODE,
               SharedPreferencesHelper.getIntValue(context, NUM_TIMES_VIDEO_USED_CURRENT_PERIOD_PREF_CODE) + 1);
    }

    /**
     * The number of times the VIDEO has been recorded during the current rolling trial period.
     *
     * @param context to access the shared preferences
     * @return the number of times the video has been used
     */
    public static int getNumTimesVideoUsedCurrentPeriod(Context context) {
        return SharedPreferencesHelper.getIntValue(context, NUM_TIMES_VIDEO_USED_CURRENT_PERIOD_PREF_CODE);
    }

    /**
     * Adds to the number of VIDEOS allowed during the currently active period.
     *
     * @param context     to save the number of allowed
     * @param numVideosFree number of videos to add
     */
    public static void incrementAllowedVideosCurrentPeriod(Context context, int numVideosFree) {
        // Free videos are granted by lowering the used count. For example, 2 used and 5 granted
        // stores -3.
        SharedPreferencesHelper.saveIntValue(context, NUM_TIMES_VIDEO_USED_CURRENT_PERIOD_PREF_CODE,
                SharedPreferencesHelper.getIntValue(context, NUM_TIMES_VIDEO_USED_CURRENT_PERIOD_PREF_CODE) - numVideosFree);
    }

    private static DateTime getRollingPeriodEnd(Context context) {
        long timestamp = SharedPreferencesHelper.getLongValue(context, END_TRIAL_PERIOD_TIMESTAMP_PREF_CODE);
        DateTime endRollingTrialTime = new DateTime(new Timestamp(timestamp));
        Timber.v("The rolling period ends on: " + endRollingTrialTime);
        return endRollingTrialTime;
    }

    /**
     * withDayOfWeek stays within the Monday-first week. Monday gives the Saturday 5 days ahead,
     * Saturday gives 7 days ahead, Sunday gives 6 days ahead, and Friday gives 8 days ahead,
     * skipping the next day.
     */
    private static DateTime computeNextSaturday(DateTime day) {
        if (day.getDayOfWeek() == DateTimeConstants.SATURDAY || day.getDayOfWeek() == DateTimeConstants.SUNDAY) {
            day = day.plusWeeks(1);
        }
        if (day.getDayOfWeek() == DateTimeConstants.FRIDAY) {
            day = day.plusDays(8);
        }
        return day.withDayOfWeek(DateTimeConstants.SATURDAY);
    }
}
