package com.daltetro.heliumcore.io;

/**
 * Recording exception for recordings that turn out to be too short.
 */
public class RecordingTooShortException extends IONonFatalException.RecordException {

    /**
     * Fixed serialization version. Change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public RecordingTooShortException(String message) {
        super(message);
    }
}
