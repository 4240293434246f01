/*
 * Runs ffmpeg with the video as input 0 and the audio file as input 1, so the constant's mapping
 * takes the picture from the first and the sound from the second; the output file is reported on
 * success.
 */
package com.daltetro.heliumcore.io;

import android.content.Context;

import java.io.File;

/**
 * Replaces the audio of a video with an audio file, keeping the picture as it is.
 */
public class JoinAudioToVideoConverter extends BaseFfmpegConverter {
    /**
     * The picture comes from the first input and is copied; the sound comes from the second input
     * and is encoded as AAC.
     */
    private static final String COMMAND_ARGS_JOIN = "-map 0:v:0 -map 1:a:0 -c:v copy -c:a aac";

    public JoinAudioToVideoConverter(Context context) {
        super(context);
    }

    public void joinAudioToVideo(final File videoFile, final File audioFile, final File outputVideoFile, final MediaTransformationCallback videoProcess) throws Exception {
        // The input order must match the map indexes; swapping the two -i parts would look for the
        // picture in the audio file.
        final String fullCommand = "-i " + videoFile.getAbsolutePath() + " -i " + audioFile.getAbsolutePath() + " " +
                COMMAND_ARGS_JOIN + " " + outputVideoFile.getAbsolutePath();
        execute(fullCommand, outputVideoFile, videoProcess);
    }
}
