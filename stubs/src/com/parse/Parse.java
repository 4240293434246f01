/*
 * Stand-in for the Parse SDK entry point. The served Parse SDKs lack
 * PushService.setDefaultPushCallback, so Parse, ParseInstallation and PushService stand in here.
 * There is no Parse server: nothing is sent.
 */
package com.parse;

import android.content.Context;

public class Parse {
    private static Context applicationContext;

    /**
     * Ignores applicationId and clientKey, which the Parse SDK uses to reach its server.
     */
    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext();
    }

    static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Parse.initialize has not been called");
        }
        return applicationContext;
    }
}
