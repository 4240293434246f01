package com.daltetro.heliumcore.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Runs a command synchronously and reports the exit status to a callback on the calling thread.
 */
class ShellCommand {
    interface CommandExecutedCallback {
        /**
         * Called after the command has been executed with an exit value of 0.
         */
        void onSuccess(final String fullCommand);

        /**
         * Called after the command has been executed with a non-zero exit value, along with
         * the contents of its error stream.
         */
        void onFailure(final String fullCommand, final int result, final String message) throws Exception;
    }

    private final String command;

    public ShellCommand(String command) {
        this.command = command;
    }

    void exec(CommandExecutedCallback callback) throws Exception {
        Process process = Runtime.getRuntime().exec(command);
        final InputStream stdErr = process.getErrorStream();

        // Blocks until the process ends. stderr is read while it runs, and reported only when the
        // exit value is non-zero.
        final StringWriter stdErrWriter = new StringWriter();
        int exitValue = waitFor(process, stdErr, stdErrWriter);
        if (exitValue == 0) {
            callback.onSuccess(command);
        } else {
            callback.onFailure(command, exitValue, stdErrWriter.toString());
        }
    }

    /**
     * In the array form, each element is passed as one argument, so arguments are not split on
     * spaces.
     */
    void exec(String[] command, CommandExecutedCallback callback) throws Exception {
        Process process = Runtime.getRuntime().exec(command);
        final InputStream stdErr = process.getErrorStream();

        final StringWriter stdErrWriter = new StringWriter();
        int exitValue = waitFor(process, stdErr, stdErrWriter);

        String fullCommand = "";

        // This string is built only for reporting. Every element is followed by a space, including
        // the last.
        for(int i = 0; i < command.length; i++){
            fullCommand += command[i] + " ";
        }

        if (exitValue == 0) {
            callback.onSuccess(fullCommand);
        } else {
            callback.onFailure(fullCommand, exitValue, stdErrWriter.toString());
        }
    }

    /**
     * Drains stdout and copies stderr into the writer while the process runs, so it never blocks on
     * a full pipe, then returns its exit value and destroys it, which closes its streams.
     */
    private static int waitFor(final Process process, final InputStream stdErr, final StringWriter stdErrWriter) throws Exception {
        final Thread stdErrReader = new Thread() {
            @Override
            public void run() {
                try {
                    IOUtils.copy(stdErr, stdErrWriter);
                } catch (IOException e) {
                    // What was read before the stream broke is kept
                }
            }
        };
        try {
            process.getOutputStream().close();
            stdErrReader.start();
            IOUtils.copy(process.getInputStream(), new NullOutputStream());
            stdErrReader.join();
            return process.waitFor();
        } finally {
            process.destroy();
        }
    }
}
