/*
 * Tests Tracking's range and map helpers and the voice and video working trackers, by reading what
 * they log rather than a real analytics backend. Events are taken from Robolectric's ShadowLog
 * under the tag "TrackingWrap", from lines beginning "Event: ", so the test depends on that log
 * format and on the order in which the events were logged.
 */
package com.daltetro.heliumcore.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import com.daltetro.heliumcore.util.DeviceInfoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingWrap")) {
            if (item.msg.startsWith("Event: ")) {
                events.add(item.msg.substring("Event: ".length()));
            }
        }
        return events;
    }

    @Test
    public void readableCountsAndPropertyMaps() {
        // The lower bound rounds down to the step, and the upper bound is the next step: 23 in
        // tens gives 20 - 30, and exactly 30 starts 30 - 40. 5 in twos gives 4 - 6, and 0 in
        // FIFTHS gives a step of 5.
        assertEquals("20 - 30", Tracking.computeReadableCount(23, Tracking.RangeGranularity.TENS));
        assertEquals("30 - 40", Tracking.computeReadableCount(30, Tracking.RangeGranularity.TENS));
        assertEquals("4 - 6", Tracking.computeReadableCount(5, Tracking.RangeGranularity.TWOS));
        assertEquals("0 - 5", Tracking.computeReadableCount(0, Tracking.RangeGranularity.FIFTHS));

        // Arguments alternate between key and value. The repeated key View keeps its last value,
        // Main, which leaves two entries.
        Map<String, String> map = Tracking.build("View", "List", "Count", "1", "View", "Main");
        assertEquals(2, map.size());
        assertEquals("Main", map.get("View"));
        assertEquals("1", map.get("Count"));
        try {
            // An odd number of arguments is rejected.
            Tracking.build("View", "List", "Count");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void workingTrackersSendTheirEvents() {
        // Every event ends with the device model and SDK level in braces.
        String device = "Device=" + DeviceInfoHelper.getDeviceModel() + ", Android Version=" + Build.VERSION.SDK_INT;
        VoiceWorkingTracker.trackWorkingFail(context, VoiceWorkingTracker.WorkingFailCause.STOP_RECORD_ERROR);
        VoiceWorkingTracker.trackWorkingSuccess(context, VoiceWorkingTracker.WorkingSuccess.VOICE);
        VideoWorkingTracker.trackWorkingFail(context, VideoWorkingTracker.WorkingFailCause.JOIN_NO_SPACE_LEFT);
        // Each native return value is reported once per version code
        VideoWorkingTracker.trackNativeReturnValue(context, VideoWorkingTracker.NativeCall.NATIVE_CNVAVC, -1);
        VideoWorkingTracker.trackNativeReturnValue(context, VideoWorkingTracker.NativeCall.NATIVE_CNVAVC, -1);
        VideoWorkingTracker.trackNativeReturnValue(context, VideoWorkingTracker.NativeCall.NATIVE_CNVAVC, 0);

        List<String> events = trackedEvents();
        // Five events, not six: the repeated -1 is reported once, while 0 is a new value and is
        // reported.
        assertEquals(5, events.size());
        // The voice tracker puts the cause in the event name, while the video tracker puts it
        // among the properties.
        assertEquals("Working fail - STOP_RECORD_ERROR {" + device + "}", events.get(0));
        assertEquals("Working success - VOICE {" + device + "}", events.get(1));
        assertEquals("Working fail {Working fail cause=JOIN_NO_SPACE_LEFT, " + device + "}", events.get(2));
        assertEquals("Working native return {Working native call=NATIVE_CNVAVC, Working native return value=-1, " + device + "}", events.get(3));
        assertEquals("Working native return {Working native call=NATIVE_CNVAVC, Working native return value=0, " + device + "}", events.get(4));
    }
}
