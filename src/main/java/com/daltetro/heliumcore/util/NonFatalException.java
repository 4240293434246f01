package com.daltetro.heliumcore.util;

/**
 * Base class for the custom exceptions that report non-fatal issues.
 */
public abstract class NonFatalException extends Exception {
    /**
     * Fixed serialization id. Change it only when the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public NonFatalException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NonFatalException(String detailMessage) {
        super(detailMessage);
    }
}
