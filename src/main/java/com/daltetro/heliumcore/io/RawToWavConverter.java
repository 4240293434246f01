/*
 * Turns a headerless PCM file into a .wav by building an ffmpeg command line and running it
 * through the inherited execute. The result is reported asynchronously: success hands the new file
 * to the callback, and failure raises an exception.
 */
package com.daltetro.heliumcore.io;

import android.content.Context;

import java.io.File;

import timber.log.Timber;

/**
 * Converts a RAW audio file into a .wav file.
 */
public class RawToWavConverter extends BaseFfmpegConverter {
    /**
     * Describes the raw input as signed 16-bit little-endian, 44100 Hz, mono. The input path
     * follows -i, then the output path.
     */
    private static final String COMMAND_ARGS_RAW_TO_WAV = 
            "-f s16le -ar 44100 -ac 1 -i";

    public RawToWavConverter(Context context) {
        super(context);
    }

    public void rawToWav(final File rawFile, final File wavFile, final MediaTransformationCallback audioProcess) throws Exception {
        // Checked before ffmpeg starts, so a missing source fails with its path and not as an
        // ffmpeg error.
        if(!rawFile.exists()) {
            throw new RuntimeException("The raw file that we wanted to convert into .wav does not exist: " + rawFile.getAbsolutePath());
        }

        final String fullCommand = COMMAND_ARGS_RAW_TO_WAV + " " + rawFile.getAbsolutePath() + " " + wavFile.getAbsolutePath();
        execute(fullCommand, new ShellCommand.CommandExecutedCallback() {
            @Override
            public void onSuccess(final String fullCommand) {
                Timber.d("Executed the command " + fullCommand + " successfully");
                audioProcess.onTransformationSuccess(wavFile);
            }

            @Override
            public void onFailure(final String fullCommand, final int result, final String error)
                throws Exception
            {
                // A non-zero exit raises this exception with the exit code, the stderr text and
                // the command, and audioProcess is not notified.
                throw new NativeNonFatalException("Failed to execute ffmpeg. " +
                        "Returned " + result + ". Error message: " + error + ". " +
                        "Command " + fullCommand);
            }
        });
    }
}
