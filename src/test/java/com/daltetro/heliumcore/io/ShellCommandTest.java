/*
 * Runs ShellCommand on real shell commands that write 300000 bytes, more than a pipe buffer
 * usually holds, and checks that exec returns and reports through its callback rather than
 * blocking.
 */
package com.daltetro.heliumcore.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Commands whose output outgrows a pipe's buffer still end and report. */
public class ShellCommandTest {
    /**
     * Slot 0 holds the reported command, and slot 1 holds the exit code and the failure message's
     * length.
     */
    private final String[] reported = new String[2];

    private final ShellCommand.CommandExecutedCallback callback = new ShellCommand.CommandExecutedCallback() {
        @Override
        public void onSuccess(String fullCommand) {
            reported[0] = fullCommand;
        }

        @Override
        public void onFailure(String fullCommand, int result, String message) {
            reported[0] = fullCommand;
            reported[1] = result + ":" + message.length();
        }
    };

    /**
     * The timeout turns a hang into a test failure.
     */
    @Test(timeout = 20000)
    public void outputLargerThanThePipeDoesNotHang() throws Exception {
        new ShellCommand("head -c 300000 /dev/zero").exec(callback);
        assertEquals("head -c 300000 /dev/zero", reported[0]);

        // Passes an argument array with a null command string. The expected "3:300000" means exit
        // code 3 and a message as long as one stream's 300000 bytes.
        new ShellCommand(null).exec(new String[]{"sh", "-c", "head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2; exit 3"}, callback);
        assertEquals("3:300000", reported[1]);
    }
}
