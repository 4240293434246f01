/*
 * Keeps a use counter and two version codes in the shared preferences, and reads the install time
 * and version code from the package manager. saveNewUse adds one to the stored count, while
 * saveFirstVersionCode and saveCurrentVersionCode store the running version code; the callers
 * decide when each runs.
 */
package com.daltetro.heliumcore.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;

/**
 * Usage count, installed and current version codes and the age of the installation.
 */
public class ApplicationVersionHelper {

    private static final String NUM_USES = "Num uses";
    private static final String FIRST_VERSION_CODE = "First version code";
    private static final String CURRENT_VERSION_CODE = "Current version code";

    /** @return the number of times the app has been opened; 0 on the first use after install */
    public static int getNumUses(Context context) {
        return SharedPreferencesHelper.getIntValue(context, NUM_USES);
    }

    public static void saveNewUse(Context context) {
        // A read followed by a write: a stored 4 becomes 5.
        SharedPreferencesHelper.saveIntValue(context, NUM_USES, getNumUses(context) + 1);
    }

    /** @return the version code the app had when it was first opened */
    public static int getFirstVersionCode(Context context) {
        return SharedPreferencesHelper.getIntValue(context, FIRST_VERSION_CODE);
    }

    public static void saveFirstVersionCode(Context context) {
        // Overwrites any earlier value with the running version code, so the first version is kept
        // only if this runs once.
        SharedPreferencesHelper.saveIntValue(context, FIRST_VERSION_CODE, getApplicationVersionCode(context));
    }

    public static void saveCurrentVersionCode(Context context) {
        SharedPreferencesHelper.saveIntValue(context, CURRENT_VERSION_CODE, getApplicationVersionCode(context));
    }

    /** @return whole days since the app was installed */
    public static long getDaysSinceInstalled(Context context) {
        // Example: an install 36 hours ago gives 1 because toDays truncates. firstInstallTime
        // survives app updates, so updating does not reset the count.
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - getPackageInfo(context).firstInstallTime);
    }

    public static int getApplicationVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic package info, which already includes versionCode and
            // firstInstallTime.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The running app's own package always exists, so the checked exception becomes an
            // unchecked one.
            throw new IllegalStateException("The running app has no package info", e);
        }
    }
}
