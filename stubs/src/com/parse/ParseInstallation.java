/*
 * Stand-in for the Parse installation object (this device's record on the Parse server). With no
 * server, the fields stay on the device; saveEventually only logs what would be saved.
 */
package com.parse;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseInstallation {
    private static ParseInstallation currentInstallation;

    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

    public static synchronized ParseInstallation getCurrentInstallation() {
        Parse.getApplicationContext();
        if (currentInstallation == null) {
            currentInstallation = new ParseInstallation();
        }
        return currentInstallation;
    }

    /**
     * Accepts a null key or value, whereas ParseObject.put throws IllegalArgumentException.
     */
    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public void saveEventually() {
        Log.i("Parse", "Installation queued for saving: " + fields);
    }
}
