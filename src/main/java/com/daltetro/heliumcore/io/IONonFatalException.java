/*
 * Abstract root for media input and output failures, offering both NonFatalException constructor
 * forms. Callers can catch it to handle every such failure, or catch a subclass for one case.
 * RecordException has two subclasses that separate start failures from failures while reading, and
 * catching RecordException covers both.
 */
package com.daltetro.heliumcore.io;

import com.daltetro.heliumcore.util.NonFatalException;

/**
 * Non-fatal issues of the audio and video input/output: playing, applying the pitch and recording.
 */
public abstract class IONonFatalException extends NonFatalException {

    /**
     * Each class fixes its serialVersionUID at 1, so serialized forms stay compatible while the
     * fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public IONonFatalException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public IONonFatalException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * A recording could not be played.
     */
    public static class PlayException extends IONonFatalException {
        private static final long serialVersionUID = 1L;

        /**
         * Only the cause-taking form exists, so every play failure wraps the exception behind it.
         */
        public PlayException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

    /**
     * The voice effect could not be applied to the audio.
     */
    public static class PitchApplicationException extends IONonFatalException {
        private static final long serialVersionUID = 1L;

        public PitchApplicationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public PitchApplicationException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Recording the microphone went wrong.
     */
    public static class RecordException extends IONonFatalException {
        private static final long serialVersionUID = 1L;

        /**
         * Message only: record failures never carry a cause.
         */
        public RecordException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * The recording could not be started.
     */
    public static class StartRecordException extends RecordException {
        private static final long serialVersionUID = 1L;

        public StartRecordException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Reading from the recorder failed while recording.
     */
    public static class StopRecordException extends RecordException {
        private static final long serialVersionUID = 1L;

        public StopRecordException(String detailMessage) {
            super(detailMessage);
        }
    }
}
