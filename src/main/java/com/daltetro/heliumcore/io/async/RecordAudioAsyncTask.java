package com.daltetro.heliumcore.io.async;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.io.IONonFatalException;
import com.daltetro.heliumcore.io.RecordingTooShortException;
import com.daltetro.heliumcore.model.VoiceEffect;
import com.daltetro.heliumcore.util.RecordingReportHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

/**
 * Records the audio in a raw file.
 * <p/>
 * It will stop immediately:
 * <li>If the audio record could not be initialized.</li>
 *
 * <p/>
 * It will stop as soon as <code>stop()</code> is called:
 * <li>After the audio record initialization.</li>
 * <ul>
 * For each loop of the process that is reading the recorded audio bytes:
 * <li>If the user decides to stop the recording.</li>
 * <li>If the Asynctask is <code>cancel()</code>ed.</li>
 * </ul>
 */
public abstract class RecordAudioAsyncTask extends AsyncTask<Void, Void, File> {
    /**
     * These are the settings we'll use when recording the RAW file.
     */
    private final static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * At 44100 Hz, 16-bit PCM and mono, one second of audio is 44100 × 2 = 88200 bytes in the raw
     * file.
     */
    private final static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    /**
     * This constant defines at which volume the special breathing sound of Darth Vader will be reproduced in the background
     * during the entire recording time
     */
    private final static float DARTH_VADER_BREATHING_VOLUME = 0.3f;

    private Context mContext;

    /**
     * Each task has its own recorder, created by the constructor. doInBackground releases it and
     * sets it to null.
     */
    private AudioRecord audioRecord;
    /**
     * The buffer where the samples are stored. Read/write chunk size.
     */
    private final byte[] buffer;
    private final File outputFile;
    private MediaPlayer mPlayer;


    /**
     * Will store the total number of bytes read from the AudioRecord. If that total is 0 at the end, we assume the
     * recording didn't go so well...
     */
    int totalBytesRead;

    /**
     * Set to true to stop the audio record safely after loop is executed.
     */
    private volatile boolean isStopped;

    /**
     * Sometimes things will go wrong and the method returning the output will think everything went OK, when it didn't.
     * This attribute will help us carry that information.
     */
    private Exception exception;

    private VoiceEffect voice;

    /**
     * Instantiate the object.
     *
     * @param context    context used to play the background sound of the voice effect.
     * @param outputFile where to place the raw file.
     */
    public RecordAudioAsyncTask(Context context, File outputFile, VoiceEffect voiceEffect) {
        mContext = context;
        // Sized to the hardware minimum, and used both as the AudioRecord buffer size and as the
        // read chunk. An error code from getMinBufferSize is negative and makes this allocation
        // throw.
        buffer = new byte[computeBufferSize()];
        this.outputFile = outputFile;

        this.voice = voiceEffect;

        if (audioRecord == null) {
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, CHANNEL_CONFIG, AUDIO_FORMAT, buffer.length);
            } catch (Throwable t) {
                // A failed construction leaves the recorder null, which doInBackground reports as
                // a StartRecordException.
                audioRecord = null;
                Timber.e(t, "Could not initialize the audiorecord");
            }
        }
    }

    /**
     * Uses the AudioRecord.getMinBufferSize() that knows about the hardware. We assume the constants we configured are OK.
     */
    private static final int computeBufferSize() {
        return AudioRecord.getMinBufferSize(44100, CHANNEL_CONFIG,
                AUDIO_FORMAT);
    }

    /**
     * Post-creation hook.
     */
    @Override
    protected void onPreExecute() {
        // Reset on every execute, so an earlier stop() does not end this recording at once.
        isStopped = false;
    }

    /**
     * Recording has started
     */
    protected abstract void onFirstReadExecuted();

    /**
     * Record in the background.
     * <p/>
     * This will be executed after <code>execute()</code> is called.
     *
     * @return the outputFile (null if the AudioRecord could not be initialized)
     */
    @Override
    protected File doInBackground(Void... params) {
        File outputSongFile = null;

        /*
          If the voiceEffect is Darth Vader we're gonna start generating the heavy breathing background sound while the user is recording
         */
        if (voice.equals(VoiceEffect.DARTHVADER)) {
            // The breathing sound starts before the recorder state is checked.
            mPlayer = MediaPlayer.create(mContext, R.raw.breathing);
            mPlayer.setVolume(DARTH_VADER_BREATHING_VOLUME, DARTH_VADER_BREATHING_VOLUME);
            mPlayer.start();
        }

        // A recorder that exists but is not STATE_INITIALIZED is treated like a missing one: no
        // file is opened and null is returned.
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            exception = new IONonFatalException.StartRecordException("Can't initialize AudioRecord. The state is " + (audioRecord != null ? audioRecord.getState() : "NULL"));
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
        } else {
            Timber.d("The AudioRecord is fully initialized (buffer size: " + buffer.length + "). Let's start recording");
            BufferedOutputStream bos = null;
            try {
                totalBytesRead = 0;
                bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                // Set before recording starts, so the file is returned even if recording later
                // fails.
                outputSongFile = outputFile;
                int bytesRead = 0;
                audioRecord.startRecording();

                // Checked once per read, so stop() or cancel() takes effect after at most one more
                // buffer.
                while (!isStopped && !isCancelled()) {
                    bytesRead = audioRecord.read(buffer, 0, buffer.length);
                    // These error codes are negative. Throwing keeps them out of write and out
                    // of totalBytesRead, and ends the recording with the error.
                    if (bytesRead == AudioRecord.ERROR_BAD_VALUE
                            || bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                        Timber.e("There was a strange write error: " + bytesRead);
                        throw new IONonFatalException.StopRecordException("There was a strange write error: " + bytesRead);
                    }

                    if (bytesRead != 0) {
                        RecordingReportHelper.audioReadBytes();
                        // Fires once, on the first non-empty read, and runs on the background
                        // thread.
                        if (totalBytesRead == 0) {
                            onFirstReadExecuted();
                        }
                    }
                    //Write the final stream into de fileOutputStream
                    bos.write(buffer, 0, bytesRead);
                    // Zero-byte reads add nothing, so a recording that never gets data ends with 0
                    // and fails in onPostExecute.
                    totalBytesRead += bytesRead;
                }
            } catch (Exception e) {
                exception = e;
                outputSongFile = outputFile;
            } catch (Throwable t) {
                // Wrap any unexpected error into something we can report
                exception = new RuntimeException("Unknown error recording audio.", t);
                outputSongFile = outputFile;
            } finally {
                // If any cleanup step throws, the method returns at once and skips the cancel
                // clean-up below.
                try {
                    if (mPlayer != null) {
                        mPlayer.stop();
                        mPlayer.reset();
                        mPlayer.release();
                        mPlayer = null;
                    }
                    // After this the recorder is gone. A new task instance must be constructed
                    // before recording again.
                    audioRecord.stop();
                    audioRecord.release();
                    audioRecord = null;
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                } catch (Throwable t) {
                    // The file may be incomplete, so a clean-up error is a failure too
                    if (exception == null) {
                        exception = new RuntimeException("Unknown error finishing the recording.", t);
                    }
                    return outputSongFile;
                }
            }
            // The post-actions only run after a recording that went fine
            if (exception == null) {
                // On cancel, AsyncTask calls onCancelled instead of onPostExecute, so the deleted
                // file is never handed to onSuccess.
                if (isCancelled()) {
                    Timber.d("Received a cancel command. Will just clean up the file " + outputFile.getName());
                    try {
                        outputFile.delete();
                    } catch (Throwable t) {
                        Timber.w(t, "We could not clean up the file " + outputFile.getName() + " after receiving a cancel command.");
                    }
                }
                if (isStopped) {
                    Timber.d("Received a stop command. Will proceed to execute the post-actions");
                }
            }
        }
        return outputSongFile;
    }

    /**
     * Once the reader loop understands that this state is active, the loop will stop.
     */
    public void stop() {
        isStopped = true;
    }

    /**
     * Completion hook. Anaylze any results here.
     *
     * @param micRawFile the output file
     */
    @Override
    protected void onPostExecute(File micRawFile) {
        if (exception == null) {
            // No error but no data still counts as a failure, reported as
            // RecordingTooShortException.
            if (totalBytesRead == 0) {
                onFailure(new RecordingTooShortException("It all seemed fine, but we counted 0 bytes read"));
            } else {
                // Integer KB: 5 seconds at 88200 bytes per second is 441000 bytes, logged as 430
                // KB.
                Timber.d("Recorded " + (totalBytesRead / 1024) + " KB successfully");
                onSuccess(micRawFile);
                // Reset only after success. Failures leave the count as it was.
                totalBytesRead = 0;
            }
        } else {
            onFailure(exception);
        }
    }

    /**
     * Completion hook, only if it is successful.
     *
     * @param outputFile the output file
     */
    protected abstract void onSuccess(File outputFile);

    /**
     * Completion hook, if things go wrong.
     *
     * @param exception encapsulates the error that we found
     */
    protected abstract void onFailure(Exception exception);

    /**
     * Give this method an {@code StringBuilder} to generate some CSV with all the possible audio recording configurations.
     *
     * @param builder the {@code StringBuilder} to fill
     * @return {@code true} if there's at least one valid configurations, {@code false} if there isn't
     */
    public static boolean reportAudioRecordSupportedConfigs(StringBuilder builder) {
        boolean someConfigurationWorks = false;

        builder.append("    rate, audioFormat, channels,     buffer size, RESULT\n");

        // 4 rates × 2 formats × 2 channel layouts give 16 CSV rows, one per combination.
        int[] sampleRates = {8000, 11025, 22050, 44100};
        short[] audioFormats = new short[]{AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT};
        short[] channelConfigurations = new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

        for (int rate : sampleRates) {
            for (short audioFormat : audioFormats) {
                for (short channelConfiguration : channelConfigurations) {
                    final int attemptedBufferSize = AudioRecord.getMinBufferSize(rate, channelConfiguration, audioFormat);
                    AudioRecord record = null;
                    try {
                        // ERROR_BAD_VALUE from getMinBufferSize skips construction and is reported
                        // as a bad value.
                        if (attemptedBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            record = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfiguration, audioFormat, attemptedBufferSize);
                            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                                builder.append(formatCsvRow(rate, audioFormat, channelConfiguration, attemptedBufferSize, "WORKS"));
                                someConfigurationWorks = true;
                            } else {
                                builder.append(formatCsvRow(rate, audioFormat, channelConfiguration, attemptedBufferSize, "Failed: state "+record.getState()));
                            }

                        } else {
                            builder.append(formatCsvRow(rate, audioFormat, channelConfiguration, attemptedBufferSize, "Failed: bad value"));
                        }

                    } catch (Throwable t) {
                        // A crash prints 0 as the buffer size.
                        builder.append(formatCsvRow(rate, audioFormat, channelConfiguration, 0, "Failed: crashed with "+t.getMessage()));
                    } finally {
                        // Every probed recorder is released, including ones that failed to
                        // initialize.
                        if (record != null) {
                            try {
                                record.release();
                            } catch (Throwable tt) {
                                // Nothing to do really
                            }
                        }
                    }
                }
            }
        }

        return someConfigurationWorks;
    }

    private static String formatCsvRow(final int rate, final short audioFormat, final short channelConfiguration, final int bufferSize, final String result) {
        StringBuilder sb = new StringBuilder();
        // Right-aligned to width 5: 8000 prints as " 8000", lining up with 44100.
        sb.append(String.format("%5d", rate)).append(" Hz, ");
        if (audioFormat == AudioFormat.ENCODING_PCM_8BIT) {
            sb.append("PCM  8 bits");
        } else if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            sb.append("PCM 16 bits");
        } else {
            sb.append(audioFormat);
        }
        sb.append(", ");
        if (channelConfiguration == AudioFormat.CHANNEL_IN_MONO) {
            sb.append("    mono");
        } else if (channelConfiguration == AudioFormat.CHANNEL_IN_STEREO) {
            sb.append("  stereo");
        } else {
            sb.append(channelConfiguration);
        }
        sb.append(", ");
        // Width 9 keeps the buffer column aligned under the header.
        sb.append(String.format("%9d", bufferSize)).append(" bytes, ");
        sb.append(result).append(".\n");

        return sb.toString();
    }
}
