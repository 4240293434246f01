/*
 * Thrown by BaseFfmpegConverter when ffmpeg fails; it has only a message, which holds the exit
 * code, error text and command.
 */
package com.daltetro.heliumcore.io;

import com.daltetro.heliumcore.util.NonFatalException;

/**
 * A native binary (ffmpeg) ended with an error.
 */
public class NativeNonFatalException extends NonFatalException {

    private static final long serialVersionUID = 1L;

    public NativeNonFatalException(String message) {
        super(message);
    }
}
