/*
 * Reports whether video and picture capture works on the device, sending events through the
 * TrackingWrap singleton. trackWorkingFail and trackWorkingSuccess log the outcome with Timber and
 * send a WORKING_FAIL or WORKING_SUCCESS event carrying the enum name plus device model and
 * Android SDK level. trackNativeReturnValue reports a native call's return value once per key
 * built by getNativeKey from the call, app version code and value, remembering sent keys as
 * boolean flags in shared preferences.
 */
package com.daltetro.heliumcore.tracking;

import android.content.Context;
import android.os.Build;

import com.daltetro.heliumcore.util.ApplicationVersionHelper;
import com.daltetro.heliumcore.util.DeviceInfoHelper;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import timber.log.Timber;

public class VideoWorkingTracker {

    /**
     * Each constant's name() is sent as the WORKING_FAIL_CAUSE property value, so renaming a
     * constant changes the reported string.
     */
    public enum WorkingFailCause {
        SETTINGS_NO_CAMERA, SETTINGS_BAD_IMAGE_FORMAT, FFMPEG_COMPRESSION,
        RECORDING_VIDEO_STOP, RECORDING_AUDIO_STOP, APPLYING_VOICE_EFFECT,
        RAW_TO_WAV_FATAL, RAW_TO_WAV_NON_FATAL, JOIN_NON_FATAL, JOIN_NO_SPACE_LEFT, JOIN_UNKNOWN, TAKE_PICTURE,
        ENCODER_START_OUTPUT_BUFFER, ENCODER_START_NO_CODEC, ENCODER_OFFER_ENCODE_EXCEPTION,
        CAMERA_VIEW_START_NO_BUFFER, CAMERA_VIEW_START_CAMERA_OPEN, CAMERA_VIEW_START_IO_EXCEPTION,
        EFFECT_VIEW_INTERRUPTED_EXCEPTION, EFFECT_VIEW_DRAW_BITMAP_OUT_OF_BOUNDS
    }

    public enum WorkingSuccess {
        VIDEO, PICTURE
    }

    /**
     * Sends on every call with no deduplication, unlike trackNativeReturnValue; a null cause
     * throws NullPointerException at name() before anything is sent.
     */
    public static void trackWorkingFail(Context context, WorkingFailCause cause) {
        Timber.i("WorkingFail --> " + cause.name());
        TrackingWrap.get().trackEvent(context, new Event.Builder()
                .name(Tracking.Events.WORKING_FAIL)
                .property(Tracking.Properties.WORKING_FAIL_CAUSE, cause.name())
                .property(Tracking.Properties.DEVICE, DeviceInfoHelper.getDeviceModel())
                .property(Tracking.Properties.ANDROID_VERSION, Build.VERSION.SDK_INT + "")
                .build());
    }

    public static void trackWorkingSuccess(Context context, WorkingSuccess success) {
        Timber.i("WorkingSucces --> " + success.name());
        TrackingWrap.get().trackEvent(context, new Event.Builder()
                .name(Tracking.Events.WORKING_SUCCESS)
                .property(Tracking.Properties.WORKING_SUCCESS_TYPE, success.name())
                .property(Tracking.Properties.DEVICE, DeviceInfoHelper.getDeviceModel())
                .property(Tracking.Properties.ANDROID_VERSION, Build.VERSION.SDK_INT + "")
                .build());
    }

    public enum NativeCall {
        NATIVE_DRAW_NOT_RECORDING, NATIVE_DRAW_RECORDING, NATIVE_START_ON_SETUP,
        NATIVE_START_ON_SET_VIDEO_EFFECT, NATIVE_STOP_ON_SETUP, NATIVE_STOP_ON_PAUSE,
        NATIVE_STOP_ON_SET_VIDEO_EFFECT, NATIVE_CNVAVC
    }

    public static void trackNativeReturnValue(Context context, NativeCall nativeCall, int value) {
        // Sends only while the stored flag for this key reads false; e.g. NATIVE_CNVAVC returning
        // -1 under version code 42 checks the key "NATIVE_CNVAVC_version_42_value_-1".
        if (!SharedPreferencesHelper.getBooleanValue(context, getNativeKey(context, nativeCall, value))) {
            TrackingWrap.get().trackEvent(context, new Event.Builder()
                    .name(Tracking.Events.WORKING_NATIVE_RETURN)
                    .property(Tracking.Properties.WORKING_NATIVE_CALL, nativeCall.name())
                    .property(Tracking.Properties.WORKING_NATIVE_RETURN_VALUE, value + "")
                    .property(Tracking.Properties.DEVICE, DeviceInfoHelper.getDeviceModel())
                    .property(Tracking.Properties.ANDROID_VERSION, Build.VERSION.SDK_INT + "")
                    .build());
            // The flag is written only after the event is handed to TrackingWrap, so later calls
            // with the same key send nothing; a different version code gives a new key, and the
            // same call and value pair is reported again.
            SharedPreferencesHelper.saveBooleanValue(context, getNativeKey(context,nativeCall, value), true);
        }
    }

    private static String getNativeKey(Context context,NativeCall nativeCall, int value) {
        return nativeCall.name() + "_" + "version" + "_" + ApplicationVersionHelper.getApplicationVersionCode(context) + "_" + "value" + "_" + value;
    }
}
