/*
 * Stand-in for the Parse push service: keeps the screen a tapped push notification opens. No
 * push server exists, so no push arrives.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    private static Class<? extends Activity> defaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> activityClass) {
        Parse.getApplicationContext();
        defaultPushCallback = activityClass;
    }
}
