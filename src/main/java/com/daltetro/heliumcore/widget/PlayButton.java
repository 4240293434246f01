/*
 * Image button whose drawable state gains the custom playing attribute while its bound Recording
 * plays, so a state-list drawable can swap icons. It listens to the Recording while attached to a
 * window and re-binds through syncWithRecording. PLAY and STOP events call refreshDrawableState,
 * which runs onCreateDrawableState to read isPlaying again.
 */
package com.daltetro.heliumcore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.model.Recording;

public class PlayButton extends ImageButton implements Recording.RecordingPlayerListener {

    private static final int[] STATE_PLAYING = { R.attr.playing };

    /**
     * One extra slot reserved in the state array so mergeDrawableStates has room for
     * STATE_PLAYING.
     */
    private static final int NUM_ADDITIONAL_STATES = 1;

    private Recording recording;

    public PlayButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPlayerEvent(final Recording recording, final Recording.RecordingPlayerEvent event) {
        if (event.equals(Recording.RecordingPlayerEvent.PLAY) || event.equals(Recording.RecordingPlayerEvent.STOP)) {
            refreshDrawableState();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerRecordingPlayerListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterRecordingPlayerListener();
        super.onDetachedFromWindow();
    }

    /**
     * Moves the listener from the previous recording to the new one; passing null only detaches
     * it, and the refresh then clears the playing state.
     */
    public void syncWithRecording(final Recording recording) {
        // Unregister from the current, in case we're switching
        unregisterRecordingPlayerListener();

        this.recording = recording;

        // Register to the new one
        registerRecordingPlayerListener();

        refreshDrawableState();
    }

    private void registerRecordingPlayerListener() {
        if (recording != null) {
            recording.addRecordingPlayerListener(this);
        }
    }

    private void unregisterRecordingPlayerListener() {
        if (recording != null) {
            recording.removeRecordingPlayerListener(this);
        }
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + NUM_ADDITIONAL_STATES);

        if (recording != null && recording.isPlaying()) {
            mergeDrawableStates(drawableState, STATE_PLAYING);
        }
        return drawableState;
    }
}
