/*
 * Drives the voice pipeline end to end under Robolectric. A fake microphone feeds a 300 Hz tone
 * into RecordAudioAsyncTask. Its raw file then goes through RawToRawWithVoiceEffectAsyncTask with
 * HELIUM and then RawToWavAsyncTask, and the built Recording is played back. Every task is an
 * anonymous subclass whose callbacks write into the shared result array: slot 0 holds the output
 * file and slot 1 the exception, so each step reads the previous step's file from slot 0. The
 * microphone source and the current field must both be set before a recording task runs, because
 * the source stops whichever task current names.
 */
package com.daltetro.heliumcore.io.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.daltetro.heliumcore.io.IONonFatalException;
import com.daltetro.heliumcore.io.RecordingTooShortException;
import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioAsyncTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Slot 1 is never cleared between successful steps, so a failure in any step stays visible to
     * the later assertNull checks.
     */
    private final Object[] result = new Object[2];

    @After
    public void tearDown() {
        // The source is static in ShadowAudioRecord; clearing it keeps one test's microphone from
        // serving the next test.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears a 300 Hz tone for one second; HELIUM makes it 1.9 times higher. */
    @Test
    public void recordsAppliesHeliumAndBuildsTheWavRecording() throws Exception {
        Recording.RecordingBuilder builder = new Recording.RecordingBuilder();
        // RATE_BYTES serves one second, which is 44100 samples, before the microphone stops the
        // task.
        RecordAudioAsyncTask record = record(builder.newUnprocessedFile(Recording.FileExtension.RAW), RATE_BYTES);
        record.execute();
        Pcm.finish(record);
        File raw = (File) result[0];
        short[] recorded = Pcm.read(raw);
        // The check is "at least" because every read fills a whole buffer, and the limit is only
        // checked before a read, so the last buffer can overshoot it.
        assertTrue(recorded.length >= Pcm.RATE);
        assertEquals(300, Pcm.frequency(recorded), 3);

        RawToRawWithVoiceEffectAsyncTask effect = effectTask(raw, builder.newProcessedFile(Recording.FileExtension.RAW));
        effect.execute();
        Pcm.finish(effect);
        assertNull(result[1]);
        short[] pitched = Pcm.read((File) result[0]);
        // The effect must change pitch without changing length, within one sample.
        assertEquals(recorded.length, pitched.length, 1);
        // 300 Hz × 1.9 = 570 Hz.
        assertEquals(570, Pcm.frequency(pitched), 10);

        RawToWavAsyncTask wav = wavTask((File) result[0], builder.newCompressedFile(Recording.FileExtension.WAV));
        wav.execute();
        Pcm.finish(wav);
        assertNull(result[1]);
        short[] decoded = Pcm.decode((File) result[0]);
        // The WAV holds exactly the samples of the pitched raw file: the conversion adds none and
        // loses none.
        assertEquals(pitched.length, decoded.length);
        assertEquals(570, Pcm.frequency(decoded), 10);

        Recording recording = builder.build();
        assertTrue(recording.isAudio());
        assertEquals("Helium", recording.getFile().getParentFile().getName());
        assertTrue(Recording.RecordingLoader.getRecordings().contains(recording));
        // raw still names the first, unprocessed file, so this checks that building the recording
        // removed it.
        assertFalse("intermediate files are cleaned", raw.exists());

        // The multiplication comes before the division so that integer math keeps the
        // milliseconds; 44100 samples give 44100 × 1000 / 44100 = 1000 ms.
        int millis = decoded.length * 1000 / Pcm.RATE;
        // The fake player is given this duration so that it knows when playback completes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getFile().getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        final List<Recording.RecordingPlayerEvent> events = new ArrayList<>();
        recording.addRecordingPlayerListener((r, event) -> events.add(event));
        recording.play(context);
        assertTrue(recording.isPlaying());
        // Advancing the main looper 100 ms past the duration lets the fake player reach its end,
        // which must produce PLAY, COMPLETED and STOP in that order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 100));
        assertEquals(Arrays.asList(Recording.RecordingPlayerEvent.PLAY, Recording.RecordingPlayerEvent.COMPLETED,
                Recording.RecordingPlayerEvent.STOP), events);
        assertFalse(recording.isPlaying());
    }

    @Test
    public void recordingThatReadsNoBytesFailsAsTooShort() throws Exception {
        // With a limit of 0 bytes, the first read already stops the task and returns 0, so no
        // audio is written.
        RecordAudioAsyncTask record = record(new Recording.RecordingBuilder().newUnprocessedFile(Recording.FileExtension.RAW), 0);
        record.execute();
        Pcm.finish(record);
        assertTrue(result[1] instanceof RecordingTooShortException);
    }

    /** A task made before the last one has finished records with a recorder of its own. */
    @Test
    public void aTaskMadeWhileAnotherRecordsHasItsOwnRecorder() throws Exception {
        // RATE_BYTES / 10 is 8820 bytes, or 0.1 s. The second task is created while current still
        // names the first.
        RecordAudioAsyncTask first = record(new Recording.RecordingBuilder().newUnprocessedFile(Recording.FileExtension.RAW), RATE_BYTES / 10);
        RecordAudioAsyncTask second = task(new Recording.RecordingBuilder().newUnprocessedFile(Recording.FileExtension.RAW));
        first.execute();
        Pcm.finish(first);
        // A fresh source and current must point at the second task before it runs; otherwise the
        // source would keep calling stop on the finished first task.
        microphone(RATE_BYTES / 10);
        current = second;
        second.execute();
        Pcm.finish(second);
        assertNull(result[1]);
        // Non-empty output shows that the second task's own recorder read from the new source.
        assertTrue(Pcm.read((File) result[0]).length > 0);
    }

    /** A missing input fails each step instead of ending in success without output. */
    @Test
    public void missingInputsFailTheEffectAndTheWavConversion() throws Exception {
        File missing = new File(context.getCacheDir(), "missing.raw");
        File pitched = new File(context.getCacheDir(), "pitched.raw");
        RawToRawWithVoiceEffectAsyncTask effect = effectTask(missing, pitched);
        effect.execute();
        Pcm.finish(effect);
        assertNull(result[0]);
        assertTrue(result[1] instanceof IONonFatalException.PitchApplicationException);

        // Slot 1 still holds the effect's exception, so it is cleared to make the next check see
        // only the WAV task's result.
        result[1] = null;
        RawToWavAsyncTask wav = wavTask(missing, new File(context.getCacheDir(), "out.wav"));
        wav.execute();
        Pcm.finish(wav);
        assertTrue(result[1] instanceof IOException);
    }

    @Test
    public void reportsTheSupportedRecordingConfigurations() {
        StringBuilder report = new StringBuilder();
        assertTrue(RecordAudioAsyncTask.reportAudioRecordSupportedConfigs(report));
        String[] lines = report.toString().split("\n");
        // The report is matched line by line, with padded columns matched literally, so any change
        // to its layout or to the number of configurations breaks these checks.
        assertEquals(17, lines.length);
        assertTrue(report.toString().contains("44100 Hz, PCM 16 bits,     mono,"));
        assertTrue(lines[1].startsWith(" 8000 Hz, PCM  8 bits,     mono,"));
    }

    /**
     * 44100 samples × 2 bytes = 88200 bytes per second of 16-bit mono.
     */
    private static final int RATE_BYTES = Pcm.RATE * 2;

    /** The task that the microphone stops. */
    private RecordAudioAsyncTask current;

    /** A recording task whose microphone plays a 300 Hz tone and stops after {@code bytes}. */
    private RecordAudioAsyncTask record(File output, final int bytes) {
        microphone(bytes);
        return current = task(output);
    }

    private void microphone(final int bytes) {
        // The source counts the bytes it has served. Each read fills the requested range with tone
        // samples starting at sample served / 2, so the phase carries on across reads. Once the
        // limit is reached, it stops current from inside the read and reports 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int served;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (served >= bytes) {
                    current.stop();
                    return 0;
                }
                // wrap with an offset sets the position to offsetInBytes, and asShortBuffer starts
                // its view there. The byte order must be set before the view is taken. An odd
                // sizeInBytes leaves the last byte unwritten.
                ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                        .put(Pcm.tone(300, served / 2, sizeInBytes / 2));
                served += sizeInBytes;
                return sizeInBytes;
            }
        });
    }

    private RecordAudioAsyncTask task(File output) {
        return new RecordAudioAsyncTask(context, output, VoiceEffect.HELIUM) {
            @Override
            protected void onFirstReadExecuted() {
            }

            @Override
            protected void onSuccess(File outputFile) {
                result[0] = outputFile;
            }

            @Override
            protected void onFailure(Exception exception) {
                result[1] = exception;
            }
        };
    }

    private RawToRawWithVoiceEffectAsyncTask effectTask(File raw, File pitched) {
        return new RawToRawWithVoiceEffectAsyncTask(VoiceEffect.HELIUM, raw, pitched) {
            @Override
            protected void onSuccess(File outputFile) {
                result[0] = outputFile;
            }

            @Override
            protected void onFailure(Exception exception) {
                result[1] = exception;
            }
        };
    }

    private RawToWavAsyncTask wavTask(File raw, File wav) {
        return new RawToWavAsyncTask(context, raw, wav) {
            @Override
            protected void onSuccess(File outputFile, int duration) {
                result[0] = outputFile;
            }

            @Override
            protected void onFailure(Exception exception) {
                result[1] = exception;
            }
        };
    }
}
