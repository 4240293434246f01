/*
 * Gives a string form of UniquePersistentIdRetriever's persistent id, and a model label made of
 * manufacturer and model joined by one space.
 */
package com.daltetro.heliumcore.util;

import android.content.Context;
import android.os.Build;

/**
 * Identifies the device in reports.
 */
public class DeviceInfoHelper {

    /** @return the id this installation keeps for the device */
    public static String getDeviceId(Context context) {
        return String.valueOf(UniquePersistentIdRetriever.getPersistentUniqueId(context));
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
