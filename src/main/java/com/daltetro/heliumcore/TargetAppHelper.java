package com.daltetro.heliumcore;

import android.content.Context;

/**
 * Helper to distinguish the different target apps built from this code base.
 */
public class TargetAppHelper {

    /**
     * @param context
     * @return true if it is an audio app, false if this is not the case
     */
    public static boolean isAudioApp(Context context) {
        // Each target app sets is_audio_app in its own resources.
        return context.getResources().getBoolean(R.bool.is_audio_app);
    }

    /**
     * Parse keys are read from string resources, so each build supplies its own.
     */
    public static String getParseApplicationId(Context context) {
        return context.getResources().getString(R.string.parse_app_id);
    }

    public static String getParseClientKey(Context context) {
        return context.getResources().getString(R.string.parse_client_key);
    }
}
