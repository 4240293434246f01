/*
 * Callback for the stages of post-recording processing; each stage carries a string resource id,
 * so a listener can show a matching message.
 */
package com.daltetro.heliumcore.util;

import com.daltetro.heliumcore.R;

public interface ProcessingStateListener {
    public enum ProcessingState {
        VIDEO_EFFECT_START(R.string.message_processing_video_effects_start),
        COMPRESSING_THE_VIDEO_START(R.string.message_processing_compressing_video),
        AUDIO_EFFECT_START(R.string.message_processing_audio_effects_start),
        JOIN_AUDIO_VIDEO_START(R.string.message_processing_join_audio_video),
        PROCESSING_FINISHED(R.string.message_processing_finished);

        /**
         * Resource id set once by the constructor; getProcessingMessage returns it for display.
         */
        private int processingMessage;

        private ProcessingState(int message) {
            processingMessage = message;
        }

        public int getProcessingMessage() {
            return processingMessage;
        }
    }

    public void onProcessingStateChanged(ProcessingState processingState);
}
