package com.daltetro.heliumcore.io;

import com.daltetro.heliumcore.util.NonFatalException;

/**
 * Thrown when Sonic wasn't initialized correctly on a device.
 */
public class SonicNotInitializedNonFatalException extends NonFatalException {

    /**
     * Fixed serialization version. Keep it unless the serialized fields change.
     */
    private static final long serialVersionUID = 1L;

    public SonicNotInitializedNonFatalException(String message) {
        super(message);
    }

}
