package com.daltetro.heliumcore.io.async;

import android.os.AsyncTask;

import com.daltetro.heliumcore.io.IONonFatalException;
import com.daltetro.heliumcore.io.SonicNotInitializedNonFatalException;
import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.File;

import org.obrotec.sonic.SonicUtil;

import timber.log.Timber;

/**
 * Pitches raw audio data and returns a side effected voice.
 */
public abstract class RawToRawWithVoiceEffectAsyncTask extends AsyncTask<Void, Void, Void> {

    private final File originalFile;
    private File pitchedFile;

    /**
     * Null means success. It is set only in doInBackground and read only in onPostExecute.
     */
    private Exception exception;
    private VoiceEffect voiceEffect;

    /**
     * Pitch a raw audio data and returns a side effected voice.
     *
     * @param originalFile the audio file
     * @param pitchedFile where to write the pitched audio
     */
    public RawToRawWithVoiceEffectAsyncTask(VoiceEffect voiceEffect, File originalFile, File pitchedFile) {
        this.originalFile = originalFile;
        this.pitchedFile = pitchedFile;
        this.voiceEffect = voiceEffect;
    }

    /**
     * Post-creation hook.
     */
    @Override
    protected void onPreExecute() {
        Timber.i("Will process the RAW file " + originalFile + " and apply the voice effect " + voiceEffect + " into the RAW file " + pitchedFile);
        super.onPreExecute();
    }

    /**
     * Execution hook. Exceptions are stored.
     *
     * @return nothing
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Only PitchApplicationException is stored as is. Any other throwable is wrapped below
            // in a RuntimeException.
            SonicUtil.applyPitch(voiceEffect, originalFile, pitchedFile);
        } catch (IONonFatalException.PitchApplicationException e) {
            exception = e;
        } catch (Throwable t) {
            // Wrap any unexpected error into something we can report
            exception = new RuntimeException("Unknown error applying pitch.", t);
        }
        return null;
    }

    /**
     * Completion hook. Anaylze any results here.
     *
     * @param result not in use
     */
    @Override
    protected void onPostExecute(Void result) {
        if (exception == null) {
            // Even without a stored error, an uninitialized Sonic is reported as
            // SonicNotInitializedNonFatalException. So onSuccess fires only when SonicUtil reports
            // itself initialized.
            if (!SonicUtil.isInitialized()) {
                onFailure(new SonicNotInitializedNonFatalException("The Sonic binary was probably not found"));
            } else {
                onSuccess(pitchedFile);
            }
        } else {
            onFailure(exception);
        }
    }

    /**
     * Completion hook, only if it is successful.
     *
     * @param outputFile the last file sucessfully written
     */
    protected abstract void onSuccess(File outputFile);

    /**
     * Completion hook, if things go wrong.
     *
     * @param exception encapsulates the error that we found
     */
    protected abstract void onFailure(Exception exception);
}
