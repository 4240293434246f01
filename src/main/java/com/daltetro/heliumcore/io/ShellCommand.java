package com.daltetro.heliumcore.io;

import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.io.IOUtils;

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
        Process p;
        p = Runtime.getRuntime().exec(command);
        final InputStream stdErr = p.getErrorStream();

        // Blocks until the process ends. stderr is read only after it exits, and only when the
        // exit value is non-zero.
        int exitValue = p.waitFor();
        if (exitValue == 0) {
            callback.onSuccess(command);
        } else {
            final StringWriter stdErrWriter = new StringWriter();
            IOUtils.copy(stdErr, stdErrWriter);
            callback.onFailure(command, exitValue, stdErrWriter.toString());
        }
    }

    /**
     * In the array form, each element is passed as one argument, so arguments are not split on
     * spaces.
     */
    void exec(String[] command, CommandExecutedCallback callback) throws Exception {
        Process p;
        p = Runtime.getRuntime().exec(command);
        final InputStream stdErr = p.getErrorStream();

        int exitValue = p.waitFor();

        String _command = "";

        // This string is built only for reporting. Every element is followed by a space, including
        // the last.
        for(int i = 0; i < command.length; i++){
            _command += command[i] + " ";
        }

        if (exitValue == 0) {
            callback.onSuccess(_command);
        } else {
            final StringWriter stdErrWriter = new StringWriter();
            IOUtils.copy(stdErr, stdErrWriter);
            callback.onFailure(_command, exitValue, stdErrWriter.toString());
        }
    }
}
