/*
 * Stand-in for the Parse push service. No push server exists, so no push arrives and no screen
 * is ever opened by one.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> activityClass) {
        Parse.getApplicationContext();
    }
}
