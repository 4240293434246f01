/*
 * Reports whether voice and video features work, sending events through the TrackingWrap
 * singleton. Unlike VideoWorkingTracker, the outcome goes into the event name itself rather than
 * into a property: both public methods build that name and pass it to track, which attaches only
 * the device model and Android SDK level and logs nothing.
 */
package com.daltetro.heliumcore.tracking;

import android.content.Context;
import android.os.Build;

import com.daltetro.heliumcore.util.DeviceInfoHelper;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

public class VoiceWorkingTracker {

    public enum WorkingSuccess {
        VIDEO, VOICE
    }

    /**
     * WorkingFailCause here resolves to this class's nested enum, not VideoWorkingTracker's; the
     * event name becomes e.g. "Working fail - STOP_RECORD_ERROR", so each cause is a separate
     * event.
     */
    public static void trackWorkingFail(Context context, WorkingFailCause cause) {
        track(context,"Working fail - " +  cause.name());
    }

    /**
     * Produces "Working success - VIDEO" or "Working success - VOICE"; a null argument throws
     * NullPointerException at name().
     */
    public static void trackWorkingSuccess(Context context, VoiceWorkingTracker.WorkingSuccess success) {
        track(context,"Working success - " +  success.name());
    }

    private static void track(Context context, String eventName) {
        TrackingWrap.get().trackEvent(context, new Event.Builder()
                .name(eventName)
                .property(Tracking.Properties.DEVICE, DeviceInfoHelper.getDeviceModel())
                .property(Tracking.Properties.ANDROID_VERSION, Build.VERSION.SDK_INT + "")
                .build());
    }

    /**
     * Renaming a constant renames the tracked event, since name() is part of the event string
     * built in trackWorkingFail.
     */
    public enum WorkingFailCause {
        EXTERNAL_STORAGE_NOT_READABLE,
        RETRIEVE_CAPTURE_VIDEO_PATH_FROM_INTENT,
        RETRIEVE_CAPTURE_VIDEO_PATH_FROM_LOCAL_AFTER_INTENT,
        RETRIEVE_CAPTURE_VIDEO_PATH_FROM_LOCAL,
        NULL_CAPTURE_VIDEO_PATH,
        NON_EXISTENT_CAPTURE_VIDEO_PATH,
        NON_EXISTENT_CAPTURE_VIDEO_PATH_USING_3GP,
        BAD_CAPTURE_VIDEO_PATH,
        ERROR_SAVING_VIDEO,
        RETRIEVE_LOADED_VIDEO_PATH_FROM_INTENT,
        RETRIEVE_LOADED_VIDEO_PATH_FROM_LOCAL_AFTER_INTENT,
        RETRIEVE_LOADED_VIDEO_PATH_FROM_LOCAL,
        NULL_LOADED_VIDEO_PATH,
        ERROR_LOADING_VIDEO,
        START_RECORD_ERROR_WITH_ANY_CONFIG_WORKS,
        START_RECORD_ERROR_WITHOUT_ANY_CONFIG_WORKS,
        STOP_RECORD_ERROR,
        RECORDING_TO_SHORT,
        RECORDING_MIC_ERROR,
        LAUNCHING_CAPTURE_VIDEO_ERROR,
        PLAY_NULL_RECORDING,
        PLAYING_AUDIO_ERROR,
        PLAYING_VIDEO_ERROR,
        NATIVE_FAIL_APPLYING_EFFECT_TO_VIDEO,
        UNKNOWN_FAIL_APPLYING_EFFECT_TO_VIDEO,
        APPLYING_EFFECT_TO_VOICE,
        NATIVE_FAIL_COMPRESSING_VOICE,
        UNKNOWN_FAIL_COMPRESSING_VOICE
    }


}
