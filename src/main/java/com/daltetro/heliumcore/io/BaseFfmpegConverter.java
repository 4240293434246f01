/*
 * Base for the ffmpeg converters: a subclass builds an argument string and calls execute, which
 * installs the binary if needed, prefixes its path and the default arguments, and runs it through
 * ShellCommand. The three-argument execute turns the shell callback into a
 * MediaTransformationCallback, reporting the output file on success and throwing
 * NativeNonFatalException on failure. A class-wide lock serializes installation across all
 * instances.
 */
package com.daltetro.heliumcore.io;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * Runs the ffmpeg binary. The binary ships in the app's assets and is installed into the app's
 * files folder, and made executable, before its first use.
 */
public abstract class BaseFfmpegConverter {
    private static final String FFMPEG_BINARY = "ffmpeg";

    /**
     * Always overwrite the output, and write only errors to stderr.
     */
    private static final String FFMPEG_DEFAULT_ARGS = "-y -loglevel error";

    private final Context context;

    public BaseFfmpegConverter(Context context) {
        this.context = context;
    }

    /**
     * Runs ffmpeg with the given arguments and waits for it to end.
     */
    protected void execute(String args, ShellCommand.CommandExecutedCallback callback) throws Exception {
        // Example: args "-i in.mp4 out.wav" become the installed binary's path, then "-y -loglevel
        // error -i in.mp4 out.wav", so the default arguments always precede the first input.
        new ShellCommand(installFfmpeg().getAbsolutePath() + " " + FFMPEG_DEFAULT_ARGS + " " + args).exec(callback);
    }

    /**
     * Runs ffmpeg and tells the callback of the output file; a failed run throws, as
     * RawToWavConverter does.
     */
    protected void execute(String args, final File outputFile, final MediaTransformationCallback callback) throws Exception {
        execute(args, new ShellCommand.CommandExecutedCallback() {
            @Override
            public void onSuccess(final String fullCommand) {
                Timber.d("Executed the command " + fullCommand + " successfully");
                callback.onTransformationSuccess(outputFile);
            }

            @Override
            public void onFailure(final String fullCommand, final int result, final String error) throws Exception {
                // The message carries the exit code, the error text and the whole command line.
                throw new NativeNonFatalException("Failed to execute ffmpeg. " +
                        "Returned " + result + ". Error message: " + error + ". " +
                        "Command " + fullCommand);
            }
        });
    }

    private File installFfmpeg() throws IOException {
        // Locks on the class rather than the instance because every converter shares one binary
        // file, so two installs can never write it at the same time.
        synchronized (BaseFfmpegConverter.class) {
            File ffmpeg = new File(context.getFilesDir(), FFMPEG_BINARY);
            // canExecute serves as the installed marker: the executable bit is set only after a
            // full copy, so a copy that threw is redone on the next call.
            if (!ffmpeg.canExecute()) {
                InputStream binary = context.getAssets().open(FFMPEG_BINARY);
                try {
                    FileUtils.copyInputStreamToFile(binary, ffmpeg);
                } finally {
                    // Closed in finally so a failed copy does not leak the asset stream.
                    binary.close();
                }
                ffmpeg.setExecutable(true);
            }
            return ffmpeg;
        }
    }
}
