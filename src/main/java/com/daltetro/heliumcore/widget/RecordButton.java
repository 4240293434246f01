/*
 * Image button that exposes two independent flags, recording and loading, as custom drawable
 * states so a state-list drawable can show them. Each setter stores its flag and calls
 * refreshDrawableState, which rebuilds the state array through onCreateDrawableState.
 */
package com.daltetro.heliumcore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.daltetro.heliumcore.R;

public class RecordButton extends ImageButton {

    /**
     * Two slots because both states can be set at once, and mergeDrawableStates needs room for
     * each.
     */
    private static final int NUM_ADDITIONAL_STATES = 2;
    private static final int[] STATE_RECORDING = {R.attr.recording};
    private static final int[] STATE_LOADING = {R.attr.loading};

    private boolean isRecording = false;
    private boolean isLoading = false;

    public RecordButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setRecording(final boolean isRecording) {
        this.isRecording = isRecording;
        refreshDrawableState();
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(final boolean loading) {
        isLoading = loading;
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(final int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + NUM_ADDITIONAL_STATES);

        if (isRecording) {
            mergeDrawableStates(drawableState, STATE_RECORDING);
        }

        if(isLoading){
            mergeDrawableStates(drawableState, STATE_LOADING);
        }
        return drawableState;
    }
}
