/*
 * Keeps three values in the private "rateme" preferences: the time of the first start, a start
 * count and an opt-out flag. onStart writes the first two, and shouldShowRateDialog reads all
 * three against the caller's thresholds. setOptOut sets the flag, and remindLater wipes the whole
 * file so counting starts over. Every write goes through apply, so it is queued rather than
 * finished when the call returns.
 */
package com.daltetro.rateme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Decides when the rate dialog is due: after some days since the first start and some starts of
 * the calling screen, and never again once the user rated or declined.
 */
public class RateMeDialogTimer {
    private static final String PREFS_NAME = "rateme";
    private static final String KEY_FIRST_START = "first_start";
    private static final String KEY_START_COUNT = "start_count";
    private static final String KEY_OPT_OUT = "opt_out";

    /**
     * Call it from the screen's onStart: remembers the first start and counts every start.
     */
    public static void onStart(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // A stored 0 means there has been no first start yet, so only the first call records the
        // time and later starts keep it.
        if (prefs.getLong(KEY_FIRST_START, 0) == 0) {
            editor.putLong(KEY_FIRST_START, System.currentTimeMillis());
        }
        editor.putInt(KEY_START_COUNT, prefs.getInt(KEY_START_COUNT, 0) + 1);
        editor.apply();
    }

    /**
     * @return true when at least installDays days have passed since the first start, the screen
     * started at least launchTimes times and the user has neither rated nor declined.
     */
    public static boolean shouldShowRateDialog(Context context, int installDays, int launchTimes) {
        SharedPreferences prefs = getPreferences(context);
        // Example: with installDays 10 and launchTimes 10, a first start 11 days ago and 10 starts
        // give true, while 9 starts give false. With no first start stored, the 0 makes the
        // elapsed time the whole clock, so only the start count holds the result back.
        return !prefs.getBoolean(KEY_OPT_OUT, false)
                && prefs.getInt(KEY_START_COUNT, 0) >= launchTimes
                && System.currentTimeMillis() - prefs.getLong(KEY_FIRST_START, 0)
                        >= TimeUnit.DAYS.toMillis(installDays);
    }

    /** The user rated or declined: the dialog is not due any more. */
    static void setOptOut(Context context) {
        getPreferences(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    /** The user closed the dialog: days and starts are counted again from now. */
    static void remindLater(Context context) {
        // clear removes every key, the opt-out flag included, so a dialog dismissed this way can
        // come back after the thresholds pass again.
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
