/*
 * Collects timings and frame statistics for one recording and its post-processing, forwards
 * processing stages to a listener, and, when DEBUG is set, turns the numbers into a text report.
 * startRecording resets everything and stamps the start. Capture code then calls the audio-read,
 * input, encode, queue and repeated-frame hooks, and stopRecording stamps the stop and registers
 * the listener. Each later end hook stamps its own time; videoMp4End, videoCompressAndWatermark
 * and audioWavEnd each send the stage that starts next. joinEnd or endRecordingWithErrors ends the
 * session through finish, which sends PROCESSING_FINISHED, drops the listener and, under DEBUG,
 * builds and shows the report.
 */
package com.daltetro.heliumcore.util;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.ui.safematerialdialog.SafeMaterialDialog;

import timber.log.Timber;

/**
 * Recording report helper class. Process-wide static state for a single recording session;
 * clear(), run by startRecording, resets it, so only one session is tracked at a time. Times are
 * SystemClock.elapsedRealtime milliseconds, and NO_TIME (-1) marks an event not yet seen.
 */
public class RecordingReportHelper {
    private static final String TAG = "RECORDING_REPORT";
    /**
     * Public and mutable at runtime; when true, log() also writes to Timber, and finish() builds
     * the report and shows it in a dialog.
     */
    public static boolean DEBUG = false;
    private static final long NO_TIME = -1;

    // Settings
    private static int avgFpsBeforeRecording = 1;
    /**
     * Fixed output frame rate; logReport computes 1000 / recordingFps, so a value of 0 passed to
     * startRecording would throw there and cut the report short.
     */
    private static int recordingFps = 1;
    private static int videoWidth = 0;
    private static int videoHeight = 0;

    // Recording start and stop time
    private static long startRecordingTime;
    private static long stopRecordingTime;

    // Audio read: first and last chunk of audio
    private static long audioReadStartTime;
    /**
     * Overwritten by every audio read after the first, so it ends as the time of the last chunk.
     */
    private static long audioReadStopTime;

    private static long audioStopEndTime;
    private static long audioEffectEndTime;
    private static long audioWavEndTime;
    /**
     * A length reported by audioWavEnd, not a timestamp; it stays NO_TIME if that hook never runs.
     */
    private static long audioWavDuration;

    // Video
    private static long queuedFirstFrame;
    private static long queuedLastFrame;
    private static long videoStopEndTime;
    private static long videoMp4EndTime;
    private static long videoCompressAndWatermarkEndTime;

    // Repeated frames reasons
    private static int repeatedFramesBecauseNoNewInputFrame;
    private static int repeatedFramesBecauseNoFreeSlot;
    private static int repeatedFramesBecauseQueueThreadSleepToMuch;

    // Input frames
    private static long numQueuedFrames;
    private static long lastInputFrameTime;
    private static long numInputFrames;
    /**
     * Starts at 10000 after clear, so the first interval replaces it through Math.min; the
     * matching max starts at NO_TIME (-1), so any interval of 0 or more replaces it.
     */
    private static long minTimeInputFrames;
    private static long maxTimeInputFrames;
    private static long totalTimeInputFrames;

    // Encoded frames
    private static long numEncodeFrames = 1;    // division by zero workaround
    private static long minTimeEncodeFrames;
    private static long maxTimeEncodeFrames;
    private static long totalTimeEncodeFrames;

    private static long joinEndTime;

    /**
     * Lines added by log(..., true), one per line; only logReport adds to it, and clear empties
     * it.
     */
    private static String report = "";
    /**
     * Held so that clear() can dismiss a report still showing when a new session starts, and so
     * that the close button can dismiss it.
     */
    private static Dialog reportDialog = null;

	/*
     * Video processing listener
	 */
    private static ProcessingStateListener processingStateListener;

    ////////////////////////////////
    // Start / Stop recording
    ////////////////////////////////
    public static long getMillisFromStartRecording() {
        return (SystemClock.elapsedRealtime() - startRecordingTime);
    }


    public static void startRecording(int avgFps, int fixedFps, int width, int height) {
        log("startRecording", false);

        // clear() must run first. It drops the previous session's counters, report, open dialog
        // and listener, and sets startRecordingTime to NO_TIME, so the start stamp and settings
        // have to be written after it.
        clear();

        startRecordingTime = SystemClock.elapsedRealtime();

        avgFpsBeforeRecording = avgFps;
        recordingFps = fixedFps;
        videoWidth = width;
        videoHeight = height;
    }

    public static void stopRecording(ProcessingStateListener listener) {
        log("stopRecording", false);

        stopRecordingTime = SystemClock.elapsedRealtime();

        // The listener is registered here, not at start, and is cleared by finish;
        // VIDEO_EFFECT_START is sent at once to signal that processing has begun.
        processingStateListener = listener;
        notifyListener(processingStateListener,ProcessingStateListener.ProcessingState.VIDEO_EFFECT_START);

    }

    public static void clear() {
        avgFpsBeforeRecording = 1;
        recordingFps = 1;
        videoWidth = 0;
        videoHeight = 0;

        startRecordingTime = NO_TIME;
        stopRecordingTime = NO_TIME;

        audioReadStartTime = NO_TIME;
        audioReadStopTime = NO_TIME;

        audioStopEndTime = NO_TIME;
        audioEffectEndTime = NO_TIME;
        audioWavEndTime = NO_TIME;
        audioWavDuration = NO_TIME;

        queuedFirstFrame = NO_TIME;
        queuedLastFrame = NO_TIME;
        videoStopEndTime = NO_TIME;
        videoMp4EndTime = NO_TIME;
        videoCompressAndWatermarkEndTime = NO_TIME;

        repeatedFramesBecauseNoNewInputFrame = 0;
        repeatedFramesBecauseNoFreeSlot = 0;
        repeatedFramesBecauseQueueThreadSleepToMuch = 0;

        numQueuedFrames = 0;
        lastInputFrameTime = NO_TIME;
        numInputFrames = 0;
        minTimeInputFrames = 10000;
        maxTimeInputFrames = NO_TIME;
        totalTimeInputFrames = 0;

        numEncodeFrames = 1;
        minTimeEncodeFrames = 10000;
        maxTimeEncodeFrames = NO_TIME;
        totalTimeEncodeFrames = 0;

        report = "";
        if (reportDialog != null) {
            reportDialog.dismiss();
            reportDialog = null;
        }
        processingStateListener = null;
    }

    ////////////////////////////////
    // Audio
    ////////////////////////////////

    public static void audioReadBytes() {
        // The first call after clear stamps the start, and later calls move the stop; reads at
        // 100, 120 and 140 ms give start 100 and stop 140, which the report shows as a 40 ms read
        // duration.
        if (audioReadStartTime == NO_TIME) {
            log("audioFirstReadBytes", false);
            audioReadStartTime = SystemClock.elapsedRealtime();
        } else {
            audioReadStopTime = SystemClock.elapsedRealtime();
        }
    }

    public static void audioStopEnd() {
        log("audioStopEnd", false);
        audioStopEndTime = SystemClock.elapsedRealtime();
    }


    public static void audioEffectEnd() {
        log("audioEffectEnd", false);
        audioEffectEndTime = SystemClock.elapsedRealtime();
    }

    public static void audioWavEnd(int duration) {
        log("audioWavEnd", false);
        audioWavEndTime = SystemClock.elapsedRealtime();
        audioWavDuration = duration;
        notifyListener(processingStateListener,ProcessingStateListener.ProcessingState.JOIN_AUDIO_VIDEO_START);
    }

    ////////////////////////////////
    // Video
    ////////////////////////////////

    public static void newInputFrame() {
        // Intervals start from the second frame, so N frames give N-1 intervals. Frames at 0, 33
        // and 70 ms give intervals 33 and 37: min 33, max 37, total 70, later averaged as 70 / 2 =
        // 35.
        if (lastInputFrameTime != NO_TIME) {
            long inputFrameTime = SystemClock.elapsedRealtime() - lastInputFrameTime;
            minTimeInputFrames = Math.min(inputFrameTime, minTimeInputFrames);
            maxTimeInputFrames = Math.max(inputFrameTime, maxTimeInputFrames);
            totalTimeInputFrames += inputFrameTime;
        }
        numInputFrames++;
        lastInputFrameTime = SystemClock.elapsedRealtime();
    }

    public static void encodeFrame(long encodeTime) {
        numEncodeFrames++;
        minTimeEncodeFrames = Math.min(encodeTime, minTimeEncodeFrames);
        maxTimeEncodeFrames = Math.max(encodeTime, maxTimeEncodeFrames);
        totalTimeEncodeFrames += encodeTime;
    }

    /**
     * The first call stores its argument as the first-frame time, and each later call moves the
     * last-frame time; the count includes both.
     */
    public static void queueFrame(long queuedFrameTime) {
        if (queuedFirstFrame == NO_TIME) {
            log("queuedFirstFrame", false);
            queuedFirstFrame = queuedFrameTime;
        } else {
            queuedLastFrame = queuedFrameTime;
        }
        numQueuedFrames++;
    }

    public static void addRepeatedFrameBecauseNoNewInputFrame() {
        repeatedFramesBecauseNoNewInputFrame++;
    }

    public static void addRepeatedFrameBecauseNoFreeSlot() {
        repeatedFramesBecauseNoFreeSlot++;
    }

    public static void addRepeatedFrameBecauseQueueThreadSleepToMuch() {
        repeatedFramesBecauseQueueThreadSleepToMuch++;
    }

    public static void videoStopEnd() {
        log("videoStopEnd", false);
        videoStopEndTime = SystemClock.elapsedRealtime();
    }

    public static void videoMp4End() {
        log("videoMp4End", false);
        videoMp4EndTime = SystemClock.elapsedRealtime();
        notifyListener(processingStateListener,ProcessingStateListener.ProcessingState.COMPRESSING_THE_VIDEO_START);
    }

    public static void videoCompressAndWatermark() {
        log("videoCompressAndWatermark", false);
        videoCompressAndWatermarkEndTime = SystemClock.elapsedRealtime();
        notifyListener(processingStateListener,ProcessingStateListener.ProcessingState.AUDIO_EFFECT_START);
    }

    ////////////////////////////////
    // Join audio and video
    ////////////////////////////////

    public static long getDuration() {
        // Start-to-stop span in milliseconds, for example start 5000 and stop 12000 give 7000; if
        // neither has been stamped since clear, both are NO_TIME and the result is 0.
        return stopRecordingTime - startRecordingTime;
    }

    public static long getProcessingTime() {
        // joinEndTime is written only by joinEnd, so this span is meaningful once joinEnd has run
        // for the current session.
        return joinEndTime - stopRecordingTime;
    }

    public static int getFixedFps() {
        return recordingFps;
    }

    public static void joinEnd(Context context) {
        log("joinEnd", false);
        joinEndTime = SystemClock.elapsedRealtime();
        finish(context);
    }

    ////////////////////////////////
    // Other
    ////////////////////////////////

    public static void endRecordingWithErrors(Context context) {
        // Ends the session through finish without stamping joinEndTime, so the listener still gets
        // PROCESSING_FINISHED and the debug report still shows.
        log("endRecordingWithErrors", false);

        finish(context);
    }

    private static void finish(final Context context) {
        notifyListener(processingStateListener, ProcessingStateListener.ProcessingState.PROCESSING_FINISHED);
        // Dropped so that hooks running after the session ends do not notify the old listener; the
        // next stopRecording sets a new one.
        processingStateListener = null;

        if (DEBUG) {
            logReport();

            // autoDismiss(false) keeps the dialog open on either button: close dismisses it
            // explicitly, and copy leaves it open after copying.
            reportDialog = new SafeMaterialDialog.Builder(context)
                    .title("RECORDING REPORT")
                    .titleGravity(GravityEnum.CENTER)
                    .titleColorRes(R.color.primary_app_color)
                    .content(report)
                    .positiveText("close")
                    .positiveColorRes(R.color.primary_app_color)
                    .negativeText("copy")
                    .negativeColorRes(R.color.primary_app_color)
                    .autoDismiss(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            if (reportDialog!=null){
                                reportDialog.dismiss();
                            }
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            // Copies the report text as it stands when the button is pressed, then
                            // confirms with a toast.
                            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            final ClipData clip = ClipData.newPlainText("RecordingReport", report);
                            clipboard.setPrimaryClip(clip);
                            ToastHelper.buildToast(context, "Copied successfully").show();

                        }
                    })
                    .build();
            reportDialog.show();
        }
    }

    private static void log(String txt, boolean addToReport) {
        if (DEBUG) {
            Timber.d("[" + TAG + "] " + txt);
        }

        // Appending does not depend on DEBUG; only logReport passes true, and it runs only from
        // finish when DEBUG is set.
        if (addToReport) {
            report += txt + "\n";
        }
    }

    /**
     * With min 16, max 40 and avg 25 ms, this gives "worst = 40 ms (25 fps) best = 16 ms (62 fps)
     * avg = 25 ms (40 fps)", using integer division.
     */
    private static String getReadableFps(long minTime, long maxTime, long avgTime) {
        return "worst = " + maxTime + " ms (" + millisToFps(maxTime) + " fps) "
                + "best = " + minTime + " ms (" + millisToFps(minTime) + " fps) "
                + "avg = " + avgTime + " ms (" + millisToFps(avgTime) + " fps)"
                ;
    }

    private static long millisToFps(long millis) {
        // Zero or negative times, such as NO_TIME, give 0 fps instead of dividing by zero.
        return (millis > 0) ? (1000 / millis) : 0;
    }

    private static void notifyListener(ProcessingStateListener listener, ProcessingStateListener.ProcessingState processingState) {
        if (listener != null) {
            listener.onProcessingStateChanged(processingState);
        }
    }

    private static void logReport() {
        // An arithmetic error stops the remaining lines but does not escape finish; lines already
        // appended stay in the report.
        try {
            // Fps Settings
            log("Video avg fps before recording: " + avgFpsBeforeRecording, true);
            log("Video fixed fps: " + recordingFps, true);
            log("Video size: " + videoWidth + "x" + videoHeight, true);

            // The divisor is numInputFrames - 1 to match the interval count; with exactly one
            // input frame it is 0, the division throws, and the catch below ends the report here.
            log("Input works at: " + getReadableFps(minTimeInputFrames, maxTimeInputFrames, (totalTimeInputFrames / (numInputFrames - 1))), true);
            log("Encode works at: " + getReadableFps(minTimeEncodeFrames, maxTimeEncodeFrames, (totalTimeEncodeFrames / numEncodeFrames)), true);

            // General statistics
            log("Video total frames: " + numQueuedFrames, true);
            log("Repeated frames because no new input frame: " + repeatedFramesBecauseNoNewInputFrame, true);
            log("Repeated frames because no free slot: " + repeatedFramesBecauseNoFreeSlot, true);
            log("Repeated frames because queue thread sleep to much: " + repeatedFramesBecauseQueueThreadSleepToMuch, true);

            // Time
            log("User start-stop button duration: " + (stopRecordingTime - startRecordingTime), true);
            log("Audio read duration: " + (audioReadStopTime - audioReadStartTime), true);
            log("Audio wav duration according to mediaPlayer: " + audioWavDuration, true);
            log("Video rendered duration: " + (queuedLastFrame - queuedFirstFrame), true);
            // Integer division per frame: at 30 fps each frame counts as 33 ms, so 300 frames
            // report 9900 ms.
            log("Video duration according to frames number: "
                    + (numQueuedFrames * (1000 / recordingFps)), true); // Delta time = 1 second / fixed fps

            // Audio and Video delay, audio sync
            long audioReadDelay = audioReadStartTime - startRecordingTime;
            long videoFirstFrameQueueDelay = queuedFirstFrame - startRecordingTime;

            log("Read audio delay: " + audioReadDelay, true);
            log("First frame queued delay: " + videoFirstFrameQueueDelay, true);
            // Positive when the first frame was queued after audio reading began; audio at 120 ms
            // and a first frame at 200 ms give 80.
            log("Audio-Video delay difference: " + (videoFirstFrameQueueDelay - audioReadDelay), true);

            // Processing time
            log("Audio stop time: " + (audioStopEndTime - stopRecordingTime), true);

            // parallel time
            long audioEffectStartTime = Math.max(videoCompressAndWatermarkEndTime, audioStopEndTime);
            // The audio effect is taken to start when both the compress+watermark step and the
            // audio stop have ended, whichever is later; if its end is still NO_TIME, the line
            // prints "No effect applied".
            log("Audio effect processing time: " + (audioEffectEndTime == NO_TIME?"No effect applied":""+(audioEffectEndTime - audioEffectStartTime)), true);
            // Without an effect, the wav conversion is measured from that same start point instead
            // of from the effect end.
            log("Audio RawToWav time: " + (audioWavEndTime - ((audioEffectEndTime == NO_TIME) ? audioEffectStartTime : audioEffectEndTime)), true);

            // sequential time
            log("Video stop time: " + (videoStopEndTime - stopRecordingTime), true);
            log("Video mp4 processing time: " + (videoMp4EndTime - videoStopEndTime), true);

            // The video steps run one after another, so each time is measured from the end of the
            // previous step: stop, then mp4, then compress+watermark.
            log("Video compress+watermark processing time: " + (videoCompressAndWatermarkEndTime - videoMp4EndTime), true);


            // join audio and video
            log("Join audio and video time: " + (joinEndTime - audioWavEndTime), true);

        } catch (Throwable t) {
            Timber.e(t, "Error while logging recording report");
        }
    }
}
