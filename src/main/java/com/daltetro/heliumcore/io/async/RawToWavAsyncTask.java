package com.daltetro.heliumcore.io.async;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.daltetro.heliumcore.io.MediaTransformationCallback;
import com.daltetro.heliumcore.io.RawToWavConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * Convert from raw to wav.
 */
public abstract class RawToWavAsyncTask extends AsyncTask<Void, Void, Void> {

    private final File rawFile;
    private final File wavFile;
    /**
     * Stays -1 when the duration cannot be read, and success is still reported with -1.
     */
    private int duration = -1;
    private Context context;
    private Exception exception = null;

    /**
     * Instantiate the converter.
     *
     * @param context application Context.
     * @param rawFile must exist and be readable
     * @param wavFile     output wav file.
     */
    public RawToWavAsyncTask(Context context, File rawFile, File wavFile) {
        this.context = context;
        this.rawFile = rawFile;
        this.wavFile = wavFile;
    }

    /**
     * Post-creation hook.
     */
    @Override
    protected void onPreExecute() {
        Timber.i("Will encode the processed RAW file " + rawFile + " into the wav file " + wavFile);

        super.onPreExecute();
    }

    /**
     * Execute the conversion in background. Errors are stored and reported later.
     *
     * @return nothing
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Precondition: a missing or unreadable raw file stores an IOException and skips the
        // conversion.
        if (!rawFile.exists() || !rawFile.canRead()) {
            exception = new IOException("The RAW file, " + rawFile.getAbsolutePath() + ", does not exist or is not readable");
        } else {
            final RawToWavConverter rawToWavConverter = new RawToWavConverter(context);
            try {
                // The callback does nothing. Success is judged only by the converter not throwing.
                rawToWavConverter.rawToWav(rawFile, wavFile, new MediaTransformationCallback() {
                    @Override
                    public void onTransformationSuccess(File convertedWavFile) {
                    }
                });
            } catch (Exception e) {
                exception = e;
            } catch (Throwable t) {
                // Wrap any unexpected error into something we can report
                exception = new RuntimeException("Unknown error converting from raw to wav.", t);
            }
        }
        // The duration is probed only after a successful conversion.
        if (exception == null) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            FileInputStream wavInput = null;
            try {
                wavInput = new FileInputStream(wavFile);
                mediaPlayer.setDataSource(wavInput.getFD());
                mediaPlayer.prepare();
                duration = mediaPlayer.getDuration();
            } catch (Throwable t) {
                // A failure to read the duration is logged, not stored, so it never turns the
                // result into onFailure.
                Timber.e(t, "Failed to compute wav duration. %s", t.getMessage());
            } finally {
                // Released in every case, so the player's native resources and the file are freed
                // on the background thread.
                mediaPlayer.release();
                IOUtils.closeQuietly(wavInput);
            }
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
            onSuccess(wavFile, duration);
        } else {
            onFailure(exception);
        }
    }

    /**
     * Completion hook, only if it is successful.
     *
     * @param outputFile the file that has been generated
     * @param duration   duration in ms of the generated file
     */
    protected abstract void onSuccess(File outputFile, int duration);

    /**
     * Completion hook, if things go wrong.
     *
     * @param exception encapsulates the error that we found
     */
    protected abstract void onFailure(Exception exception);
}
