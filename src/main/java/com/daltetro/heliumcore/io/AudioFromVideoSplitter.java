/*
 * Builds an ffmpeg argument string that reads the video, drops its picture and writes the audio in
 * the format of the constant. The base class runs it, reports wavFile to the callback on success
 * and throws on failure.
 */
package com.daltetro.heliumcore.io;

import android.content.Context;

import java.io.File;

/**
 * Extracts the audio track of a video into a .wav file.
 */
public class AudioFromVideoSplitter extends BaseFfmpegConverter {
    /**
     * The audio is written as signed 16-bit little-endian PCM at 44100 Hz, mono, the format the
     * voice effects read.
     */
    private static final String COMMAND_ARGS_AUDIO_FROM_VIDEO = "-vn -acodec pcm_s16le -ar 44100 -ac 1";

    public AudioFromVideoSplitter(Context context) {
        super(context);
    }

    public void splitAudioFromVideo(final String videoPath, final File wavFile, final MediaTransformationCallback audioProcess) throws Exception {
        // Example: /a/v.mp4 and /b/o.wav give -i /a/v.mp4 -vn -acodec pcm_s16le -ar 44100 -ac 1
        // /b/o.wav, with the output path last.
        final String fullCommand = "-i " + videoPath + " " + COMMAND_ARGS_AUDIO_FROM_VIDEO + " " + wavFile.getAbsolutePath();
        execute(fullCommand, wavFile, audioProcess);
    }
}
