/*
 * One ffmpeg run over a video copies its first picture stream and re-encodes its first audio
 * stream as AAC through the atempo filter at the voice effect's sync factor. The result goes to
 * the output file, which is reported to the callback.
 */
package com.daltetro.heliumcore.io;

import android.content.Context;

import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.File;

/**
 * Changes the tempo of a video's audio by the voice effect's sync factor, so that a voice whose
 * effect changed its length matches the picture again.
 */
public class AudioWithVoiceEffectAndVideoSyncer extends BaseFfmpegConverter {

    public AudioWithVoiceEffectAndVideoSyncer(Context context) {
        super(context);
    }

    /**
     * Example: a factor of 0.5 plays the audio at half speed, doubling its length. The factor is
     * appended to the command by string concatenation.
     */
    public void syncVoiceVideo(final VoiceEffect voiceEffect, final File videoFile, final File outputVideoFile, final MediaTransformationCallback videoProcess) throws Exception {
        // The picture is copied, the audio is played at the sync factor's tempo, its pitch kept.
        final String fullCommand = "-i " + videoFile.getAbsolutePath() + " -map 0:v:0 -map 0:a:0 -c:v copy -c:a aac " +
                "-filter:a atempo=" + voiceEffect.getSpeedSyncAudioVideo() + " " + outputVideoFile.getAbsolutePath();
        execute(fullCommand, outputVideoFile, videoProcess);
    }
}
