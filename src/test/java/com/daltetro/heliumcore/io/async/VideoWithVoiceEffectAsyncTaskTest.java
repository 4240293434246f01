/*
 * Checks VideoWithVoiceEffectAsyncTask against real media. ffmpeg generates a two-second clip, the
 * task processes it, and the output is inspected with ffprobe and decoded to measure the audio's
 * length and pitch. The failure callback writes the message to slot 0 and the exception to slot 1,
 * and run clears both slots first, so every pass of the loop starts empty. ffmpeg and ffprobe must
 * be on the PATH.
 */
package com.daltetro.heliumcore.io.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.daltetro.heliumcore.io.NativeNonFatalException;
import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoWithVoiceEffectAsyncTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Object[] result = new Object[2];

    /**
     * A 2 s video with a 300 Hz tone. HELIUM keeps the length; FAST shortens the voice by 1.5 and
     * the sync slows it by 0.7, so it lasts 2 / 1.5 / 0.7 = 1.9 s. Both keep the picture and sound
     * 1.9 times higher.
     */
    @Test
    public void appliesTheVoiceToTheVideoAndKeepsItInSync() throws Exception {
        File video = video(true);
        // Each row pairs an effect with the expected audio length in seconds.
        for (Object[] voice : new Object[][]{{VoiceEffect.HELIUM, 2.0}, {VoiceEffect.FAST, 1.9}}) {
            File output = new Recording.RecordingBuilder().newCompressedFile(Recording.FileExtension.MP4);
            run((VoiceEffect) voice[0], video, output);
            assertNull(result[1]);
            assertNull(ShadowToast.getTextOfLatestToast());
            // csv=p=0 prints one "codec_type,duration" line per stream without section headers, so
            // the picture shows up as a line beginning "video,2.0".
            String streams = Pcm.run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,duration", "-of", "csv=p=0",
                    output.getAbsolutePath());
            assertTrue(streams, streams.contains("video,2.0"));
            short[] audio = Pcm.decode(output);
            // The tolerance is 0.06 s; for FAST, 2 / 1.5 / 0.7 ≈ 1.905 s.
            assertEquals(voice[0].toString(), (double) voice[1], Pcm.seconds(audio), 0.06);
            // 300 Hz × 1.9 = 570 Hz, within 12 Hz.
            assertEquals(voice[0].toString(), 570, Pcm.frequency(audio), 12);
        }
    }

    @Test
    public void aVideoWithoutSoundFailsAtTheSplit() throws Exception {
        run(VoiceEffect.HELIUM, video(false), new File(context.getCacheDir(), "out.mp4"));
        assertTrue(result[1] instanceof NativeNonFatalException);
        // The actual message is passed as the assertion text, so a failure shows what the task
        // reported.
        assertTrue((String) result[0], ((String) result[0]).startsWith("Error splitting audio from video"));
    }

    private File video(boolean withSound) throws Exception {
        File video = new File(context.getCacheDir(), "video.mp4");
        // testsrc makes a 160×120 picture at 10 fps and sine makes a 300 Hz tone, each lasting 2
        // s. Without sound, the second map takes the picture again instead of the tone, so the
        // file has no audio stream. -y overwrites the same cache file on every call.
        Pcm.run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=300:duration=2", "-map", "0:v", "-map", withSound ? "1:a" : "0:v",
                "-c:v", "mpeg4", "-c:a", "aac", video.getAbsolutePath());
        return video;
    }

    private void run(VoiceEffect voice, File video, File output) throws Exception {
        result[0] = result[1] = null;
        VideoWithVoiceEffectAsyncTask task = new VideoWithVoiceEffectAsyncTask(context, voice, video.getAbsolutePath(), output) {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception e, String errorMessage) {
                result[0] = errorMessage;
                result[1] = e;
            }
        };
        task.execute();
        Pcm.finish(task);
    }
}
