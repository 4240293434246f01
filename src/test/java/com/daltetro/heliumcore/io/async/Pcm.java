/*
 * Helpers for the audio tests: they build sine samples, read raw little-endian 16-bit files,
 * decode any media file through an ffmpeg child process, estimate pitch by counting zero
 * crossings, and wait for an AsyncTask and its main-thread callbacks to finish. Every sample array
 * is taken to be mono at RATE, so tone, frequency and seconds only agree on timing for 44100 Hz
 * data. decode and run need ffmpeg (and ffprobe, when a test calls it) on the PATH.
 */
package com.daltetro.heliumcore.io.async;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Test helpers: 16-bit mono PCM at 44100 Hz, tones, their pitch, and running a task to its end. */
final class Pcm {
    static final int RATE = 44100;

    static short[] tone(double frequency, int from, int count) {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            // The amplitude of 8000 stays well under the 32767 limit of a short. Using from + i
            // keeps the phase continuous, so chunks made one after another join into a single
            // unbroken sine. For example, tone(300, 0, 441) covers exactly 3 periods, because 441
            // / 44100 s × 300 Hz = 3.
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * frequency * (from + i) / RATE));
        }
        return samples;
    }

    static short[] read(File raw) throws Exception {
        return toShorts(Files.readAllBytes(raw.toPath()));
    }

    /** The audio of any media file, decoded by ffmpeg to mono 44100 Hz samples. */
    static short[] decode(File media) throws Exception {
        // -vn drops the picture, s16le gives raw little-endian 16-bit output, -ac 1 and -ar RATE
        // force mono at 44100 Hz, and "-" sends the samples to stdout. Stderr stays separate, so
        // error text can never mix into the samples.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", media.getAbsolutePath(),
                "-vn", "-f", "s16le", "-ac", "1", "-ar", String.valueOf(RATE), "-").redirectErrorStream(false).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // Stdout is drained before waitFor, because waiting first could block for good once
            // the pipe buffer fills.
            in.transferTo(out);
        }
        if (p.waitFor() != 0) throw new AssertionError("ffmpeg could not decode " + media);
        return toShorts(out.toByteArray());
    }

    static String run(String... command) throws Exception {
        // Stderr is merged into stdout here, so a failure message carries the tool's own error
        // text.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new AssertionError(String.join(" ", command) + ": " + output);
        return output;
    }

    /** Frequency of a tone by its zero crossings, leaving out a tenth of a second at each end. */
    static double frequency(short[] samples) {
        int skip = RATE / 10;
        int crossings = 0;
        for (int i = skip + 1; i < samples.length - skip; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) crossings++;
        }
        // A sine crosses zero twice per period. For 1 s of 300 Hz, 4410 samples are skipped at
        // each end, which leaves 35280 samples (0.8 s); about 480 crossings then give 240 / 0.8 =
        // 300. With 8820 samples or fewer there is no measured span, so the result is NaN or a
        // non-positive number.
        return crossings / 2.0 / ((samples.length - 2.0 * skip) / RATE);
    }

    static double seconds(short[] samples) {
        return samples.length / (double) RATE;
    }

    static short[] toShorts(byte[] bytes) {
        // The shorts view holds bytes / 2 values, so an odd trailing byte is dropped.
        ShortBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] samples = new short[buffer.remaining()];
        buffer.get(samples);
        return samples;
    }

    static void finish(AsyncTask<Void, ?, ?> task) throws Exception {
        task.get(60, TimeUnit.SECONDS);
        // The result callbacks are posted to the main looper, which Robolectric only runs when
        // told to. Idling it delivers onSuccess or onFailure before the caller reads their output.
        // get throws TimeoutException after 60 s.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Pcm() {
    }
}
