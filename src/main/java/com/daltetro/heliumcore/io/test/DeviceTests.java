package com.daltetro.heliumcore.io.test;

import android.content.Context;

import com.daltetro.heliumcore.io.BaseFfmpegConverterHelper;
import com.daltetro.heliumcore.io.ImageWatermarkFfmpegFilter;
import com.daltetro.heliumcore.io.RawToRawWithVoiceEffectConverter;
import com.daltetro.heliumcore.io.WavToRawConverter;
import com.daltetro.heliumcore.model.VoiceEffect;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;

import java.io.File;

import timber.log.Timber;

/**
 * Set of tests for checking certain parts of the device.
 */
public class DeviceTests {

    /**
     * Preference key. A stored true means the last sonic test failed.
     */
    private static final String HELIUM_UNAVAILABLE = "Helium unavailable";
    private static final String FFMPEG_VIDEO_TEST_FILE = "ffmpegVideoTest.mp4";
    public static final String VIDEO_TEST_FILE = "video_test.mp4";
    private static final String TEST_ASSET_FOLDER = "test";
    public static final String VIDEO_TEST_ASSET = TEST_ASSET_FOLDER + File.separator +
            VIDEO_TEST_FILE;
    public static final String AUDIO_TEST_FILE = "audio_test.wav";
    public static final String AUDIO_TEST_PATH = TEST_ASSET_FOLDER + File.separator + AUDIO_TEST_FILE;
    private static final String RAW_AUDIO_TEST_FILE = "audio_test.raw";

    private DeviceTests() {
    }

    /**
     * Tests if the library sonic is available by applying the HELIUM voice effect to a test audio.
     * The result is also saved in the shared preferences.
     *
     * @param context Context of the app.
     *
     * @return {@link com.daltetro.heliumcore.io.test.TestResult#FAIL} if sonic is unavailable
     * and {@link com.daltetro.heliumcore.io.test.TestResult#OK} if sonic is available to apply
     * the voice effect.
     */
    public static TestResult testSonic(final Context context) {
        // Expects audio_test.wav to already be in the ffmpeg home folder. TestsExecutor copies the
        // test files there before running the tests.
        File rawAudioFile = wavToRaw(context, new File(BaseFfmpegConverterHelper.getPathOnFfmpegHome(
                context, AUDIO_TEST_FILE)));
        // Stays null on any failure. Both the stored flag and the returned result depend on that.
        File rawWithVoiceEffect = null;

        if (rawAudioFile != null) {
            try {
                rawWithVoiceEffect = RawToRawWithVoiceEffectConverter.rawToRawWithVoiceEffect(
                        VoiceEffect.HELIUM, rawAudioFile,
                        new File(BaseFfmpegConverterHelper.getPathOnFfmpegHome(context, "temp.raw")));
            } catch (Throwable e) {
                Timber.e(e, "Error applying pitch to audio test.");
            }
        }
        // The stored flag is the inverse of the result: true when the effect could not be applied.
        SharedPreferencesHelper.saveBooleanValue(context, HELIUM_UNAVAILABLE, rawWithVoiceEffect == null);
        return rawWithVoiceEffect != null ? TestResult.OK : TestResult.FAIL;
    }

    /**
     * Tests if ffmpeg works aplying a watermark to a video test.
     *
     * @param context Context of the app.
     *
     * @return {@link com.daltetro.heliumcore.io.test.TestResult#OK} if the output video from
     * apply the filter exists and {@link com.daltetro.heliumcore.io.test.TestResult#FAIL} if not.
     */
    public static TestResult testFfmpeg(final Context context) {
        File inputFile = new File(BaseFfmpegConverterHelper.getPathOnFfmpegHome(context,
                VIDEO_TEST_FILE));
        File outputFile = new File(BaseFfmpegConverterHelper.getPathOnFfmpegHome(context,
                FFMPEG_VIDEO_TEST_FILE));
        // Success is judged only by whether the output file exists afterwards.
        new ImageWatermarkFfmpegFilter(context).execute(inputFile, outputFile, 0, false);

        TestResult testResult;

        if (outputFile.exists()) {
            testResult = TestResult.OK;
        } else {
            Timber.e("Error executing ffmpeg video test.");
            testResult = TestResult.FAIL;
        }
        return testResult;
    }

    /**
     * @param context Context of the app.
     *
     * @return True if sonic is unavailable and false if not.
     */
    public static boolean isSonicUnavailable(final Context context) {
        // Reads the flag written by the last testSonic call. It does not rerun the test.
        return SharedPreferencesHelper.getBooleanValue(context, HELIUM_UNAVAILABLE);
    }

    /**
     * Returns null instead of throwing when the conversion fails for any reason.
     */
    private static File wavToRaw(final Context context, final File wavAudioFile) {
        File rawAudioFile = null;
        try {
            rawAudioFile = WavToRawConverter
                    .wavToRaw(wavAudioFile, new File(BaseFfmpegConverterHelper.getPathOnFfmpegHome(context,
                            RAW_AUDIO_TEST_FILE)));
        } catch (Throwable e) {
            Timber.e(e, "Error converting wav to raw audio test.");
        }
        return rawAudioFile;
    }
}
