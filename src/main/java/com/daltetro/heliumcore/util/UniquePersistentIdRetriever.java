/*
 * Returns a per-install random long, read once from a private SharedPreferences file and then
 * cached in a static field. The first call with nothing stored takes the low 64 bits of a random
 * UUID and commits them synchronously. The value -1 marks both not loaded and not stored.
 */
package com.daltetro.heliumcore.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniquePersistentIdRetriever {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static long uniqueID = -1;

    public synchronized static long getPersistentUniqueId(Context context) {
        if (uniqueID == -1) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getLong(PREF_UNIQUE_ID, -1);
            if (uniqueID == -1) {
                uniqueID = UUID.randomUUID().getLeastSignificantBits();
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }
}
