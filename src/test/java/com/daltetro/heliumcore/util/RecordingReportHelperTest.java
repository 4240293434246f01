/*
 * Tests RecordingReportHelper's static report of the video pipeline. record() walks one recording
 * through every step, and the listener given to stopRecording collects the processing states.
 * DEBUG and the accumulated report are static, so quiet resets both after each test to keep one
 * test from leaking into the next.
 */
package com.daltetro.heliumcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltetro.heliumcore.util.ProcessingStateListener.ProcessingState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingReportHelperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<ProcessingState> states = new ArrayList<>();

    @After
    public void quiet() {
        RecordingReportHelper.DEBUG = false;
        RecordingReportHelper.clear();
    }

    private void record() {
        RecordingReportHelper.startRecording(30, 30, 640, 480);
        RecordingReportHelper.stopRecording(new ProcessingStateListener() {
            @Override
            public void onProcessingStateChanged(ProcessingState processingState) {
                states.add(processingState);
            }
        });
        RecordingReportHelper.videoMp4End();
        RecordingReportHelper.videoCompressAndWatermark();
        RecordingReportHelper.audioWavEnd(1000);
        RecordingReportHelper.joinEnd(activity);
        // audioWavEnd is called again after joinEnd; the expected state list shows that it adds
        // nothing once processing has finished.
        RecordingReportHelper.audioWavEnd(1000);
    }

    @Test
    public void processingStatesArriveInOrderUntilFinished() {
        record();
        assertEquals(Arrays.asList(ProcessingState.VIDEO_EFFECT_START, ProcessingState.COMPRESSING_THE_VIDEO_START,
                ProcessingState.AUDIO_EFFECT_START, ProcessingState.JOIN_AUDIO_VIDEO_START,
                ProcessingState.PROCESSING_FINISHED), states);
        // Without DEBUG, no report dialog is shown.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void debugReportDialogCopiesTheReportAndSkipsAClosingScreen() {
        RecordingReportHelper.DEBUG = true;
        record();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button copies the report to the clipboard and leaves the dialog open; only
        // the positive button closes it.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains("Video fixed fps: 30"));
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        activity.finish();
        record();
        // Once the activity is finishing, the report dialog is not left showing.
        assertFalse(((MaterialDialog) ShadowDialog.getLatestDialog()).isShowing());
    }
}
