/*
 * Each getter and setter looks up the default shared preferences afresh, so the values live in the
 * same file that other default-preference code uses. Saves use commit, which writes to storage
 * before returning and blocks the calling thread until then.
 */
package com.daltetro.heliumcore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and saves single values in the app's default shared preferences. A missing value reads
 * as false or 0.
 */
public class SharedPreferencesHelper {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBooleanValue(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBooleanValue(Context context, String key, boolean value) {
        // Because commit finishes the write before returning, a read straight after it sees the
        // new value, as MainActivity.incrementCounter relies on.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntValue(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void saveIntValue(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static long getLongValue(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    public static void saveLongValue(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }
}
