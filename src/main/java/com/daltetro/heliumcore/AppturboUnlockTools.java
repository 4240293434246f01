/*
 * Reads one boolean preference flag through SharedPreferencesHelper; nothing in this class writes
 * it.
 */
package com.daltetro.heliumcore;

import android.content.Context;

import com.daltetro.heliumcore.util.SharedPreferencesHelper;

/**
 * State of the AppTurbo ("app of the day") unlock.
 */
public class AppturboUnlockTools {

    /**
     * The read only sees the flag if whatever code saves it uses exactly this key.
     */
    private static final String UNLOCK_APPLIED = "APPTURBO_UNLOCK_APPLIED";

    /** @return true iff the AppTurbo unlock has been saved as applied */
    public static boolean isUnlockApplied(Context context) {
        return SharedPreferencesHelper.getBooleanValue(context, UNLOCK_APPLIED);
    }
}
