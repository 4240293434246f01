/*
 * Applies a voice effect to a video's soundtrack in the background and writes the result to the
 * given output file. doInBackground chains the stages through success callbacks. It extracts the
 * audio as WAV, converts it to RAW, applies the effect, converts back to WAV, then joins that
 * audio with the original video, adding a sync step when the effect's sync speed is not 1.
 * Failures are stored in shared fields rather than thrown. onPostExecute reads those fields on the
 * UI thread and calls either onFailure or onSuccess, which subclasses implement.
 */
package com.daltetro.heliumcore.io.async;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.io.AudioFromVideoSplitter;
import com.daltetro.heliumcore.io.AudioWithVoiceEffectAndVideoSyncer;
import com.daltetro.heliumcore.io.IONonFatalException;
import com.daltetro.heliumcore.io.JoinAudioToVideoConverter;
import com.daltetro.heliumcore.io.MediaTransformationCallback;
import com.daltetro.heliumcore.io.RawToRawWithVoiceEffectConverter;
import com.daltetro.heliumcore.io.RawToWavConverter;
import com.daltetro.heliumcore.io.WavToRawConverter;
import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.File;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public abstract class VideoWithVoiceEffectAsyncTask extends AsyncTask<Void, Void, Void> {

    private VoiceEffect mVoice;
    private Context mContext;
    private String originalVideoPath;
    private File outputVideoFile;
    /**
     * Set together with errorMessage whenever a stage fails. A later failure overwrites an earlier
     * one, and onPostExecute treats any non-null value as failure.
     */
    private Exception exception;
    private String errorMessage;
    /**
     * True when the sync step could not produce a usable video and the joined but unsynced video
     * was copied to the output instead. It leads to a toast but still counts as success.
     */
    private boolean errorWhileSyncAudioVideo;

    public VideoWithVoiceEffectAsyncTask(Context context, VoiceEffect voice, String originalVideoPath,
                                         File outputVideoFile) {
        mContext = context;
        mVoice = voice;
        this.originalVideoPath = originalVideoPath;
        this.outputVideoFile = outputVideoFile;
    }

    @Override
    protected Void doInBackground(Void... args) {
        // One builder supplies every intermediate file in the chain: the WAV from the video, the
        // unprocessed RAW, the processed RAW and WAV, and the MP4 used before syncing.
        Recording.RecordingBuilder recordingBuilder = new Recording.RecordingBuilder();

        try {
            AudioFromVideoSplitter audioFromVideoSplitter = new AudioFromVideoSplitter(mContext);
            audioFromVideoSplitter.splitAudioFromVideo(originalVideoPath,
                    recordingBuilder.newAudioFromVideoFile(Recording.FileExtension.WAV), new MediaTransformationCallback() {

                        @Override
                        public void onTransformationSuccess(final File wavFile) {
                            // Covers the WAV to RAW conversion, the effect and the RAW to WAV
                            // call. Any exception they throw ends up in the catch below rather
                            // than reaching the outer handler.
                            try {
                                final File rawFile = WavToRawConverter.wavToRaw(wavFile,
                                        recordingBuilder.newUnprocessedAudioFile(Recording.FileExtension.RAW));
                                final File rawFileWithVoiceEffect = RawToRawWithVoiceEffectConverter
                                        .rawToRawWithVoiceEffect(mVoice, rawFile,
                                                recordingBuilder.newProcessedFile(Recording.FileExtension.RAW));

                                RawToWavConverter rawToWavConverter = new RawToWavConverter(mContext);
                                rawToWavConverter.rawToWav(rawFileWithVoiceEffect,
                                        recordingBuilder.newProcessedFile(Recording.FileExtension.WAV), new MediaTransformationCallback() {
                                            @Override
                                            public void onTransformationSuccess(final File wavFileWithVoiceEffect) {
                                                JoinAudioToVideoConverter joinAudioToVideoConverter = new JoinAudioToVideoConverter(mContext);

                                                // A sync speed other than 1f (for example 1.5f)
                                                // means the voice no longer matches the video
                                                // timing. The audio is first joined into an
                                                // intermediate MP4, and syncVoiceVideo then writes
                                                // outputVideoFile. With exactly 1f, the join writes
                                                // straight to outputVideoFile.
                                                if (mVoice.getSpeedSyncAudioVideo() != 1f) {
                                                    try {
                                                        joinAudioToVideoConverter.joinAudioToVideo(new File(originalVideoPath),
                                                                wavFileWithVoiceEffect, recordingBuilder.newSyncAudioVideoFile(Recording.FileExtension.MP4),
                                                                new MediaTransformationCallback() {

                                                                    @Override
                                                                    public void onTransformationSuccess(final File syncVideoFile) {
                                                                        try {
                                                                            AudioWithVoiceEffectAndVideoSyncer audioWithVoiceEffectAndVideoSyncer =
                                                                                    new AudioWithVoiceEffectAndVideoSyncer(mContext);
                                                                            audioWithVoiceEffectAndVideoSyncer.syncVoiceVideo(mVoice, syncVideoFile,
                                                                                    outputVideoFile, new MediaTransformationCallback() {
                                                                                        @Override
                                                                                        public void onTransformationSuccess(File
                                                                                                                                    finalOutputVideo) {
                                                                                            try {
                                                                                                // The sync can report success yet leave an empty
                                                                                                // file. In that case the joined, unsynced video is
                                                                                                // copied over it, so the user still gets a playable
                                                                                                // result, and the fallback is flagged.
                                                                                                if (finalOutputVideo.length() == 0) {
                                                                                                    Timber.w("The video is 0 bytes! Let's take the unsynced one");
                                                                                                    FileUtils.copyFile(syncVideoFile, finalOutputVideo);
                                                                                                    errorWhileSyncAudioVideo = true;
                                                                                                }
                                                                                            } catch (Exception e) {
                                                                                                exception = e;
                                                                                                errorMessage = "Error copying unsynced video " + mVoice
                                                                                                        .name() + " to the final path, as the sync was OK but with 0 bytes: " + e.getMessage();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        } catch (Exception e) {
                                                                            // The syncer threw. The fallback is used only if the
                                                                            // joined video has content; an empty joined file
                                                                            // leaves nothing to deliver, so the original
                                                                            // exception is recorded.
                                                                            try {
                                                                                if (syncVideoFile.length() != 0) {
                                                                                    FileUtils.copyFile(syncVideoFile, outputVideoFile);
                                                                                    errorWhileSyncAudioVideo = true;
                                                                                } else {
                                                                                    exception = e;
                                                                                    errorMessage = "After error with sync video, we " +
                                                                                            "realized the joined video was 0 bytes: " + e.getMessage();
                                                                                }
                                                                            } catch (Exception fe) {
                                                                                // The original sync exception is kept as the cause,
                                                                                // and the copy failure's message is appended so both
                                                                                // problems appear in one text.
                                                                                exception = e;
                                                                                errorMessage = "After error with sync video: " + e.getMessage() +
                                                                                        " , error copying unsynced video " + mVoice.name() + " to the final path: "
                                                                                        + fe.getMessage();
                                                                            }
                                                                        }
                                                                    }
                                                                });
                                                    } catch (Exception e) {
                                                        exception = e;
                                                        errorMessage = "Error joining audio to video: " + e.getMessage();
                                                    }
                                                } else {
                                                    try {
                                                        joinAudioToVideoConverter.joinAudioToVideo(new File(originalVideoPath), wavFileWithVoiceEffect,
                                                                outputVideoFile, new MediaTransformationCallback() {

                                                                    @Override
                                                                    public void onTransformationSuccess(File transformationOutput) {
                                                                        Timber.i("Join video audio finished", transformationOutput.getPath());
                                                                    }
                                                                });
                                                    } catch (Exception e) {
                                                        exception = e;
                                                        errorMessage = "Error joining audio to video: " + e.getMessage();
                                                    }
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                // A PitchApplicationException marks a failure while applying the
                                // voice effect. Any other exception from this block is reported as
                                // a conversion failure.
                                if (e instanceof IONonFatalException.PitchApplicationException) {
                                    errorMessage = "Error applying pitch to raw audio file: " + e.getMessage();
                                } else {
                                    errorMessage = "Error converting raw helio audio to wav: %s" + e.getMessage();
                                }

                                exception = e;
                            }
                        }
                    });
        } catch (Exception e) {
            exception = e;
            errorMessage = "Error splitting audio from video: " + e.getMessage();
        } catch (Throwable t) {
            exception = new RuntimeException("Unknown error splitting audio from video", t);
            errorMessage = "Unknown error splitting audio from video: " + t.getMessage();
        }

        // The task has no return value; the outcome is carried in the exception, errorMessage and
        // errorWhileSyncAudioVideo fields.
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground, which is why the toast can be shown here.
     * Exactly one of onFailure or onSuccess is called per run.
     */
    @Override
    protected void onPostExecute(Void arg) {
        if (exception != null) {
            onFailure(exception, errorMessage);
        } else {
            // The toast only tells the user that syncing failed. The unsynced video was already
            // written to the output path, so the task still ends in onSuccess.
            if (errorWhileSyncAudioVideo) {
                Toast.makeText(mContext, R.string.toast_sync_video_failed, Toast.LENGTH_LONG)
                        .show();
                Timber.e("The sync process failed, and we gave the user the unsynced video :(");
            }

            onSuccess();
        }
    }

    /**
     * Called when no exception was recorded, including the case where the unsynced video was used
     * as a fallback.
     */
    public abstract void onSuccess();

    /**
     * Receives the last recorded exception together with a message that names the failing stage.
     */
    public abstract void onFailure(Exception e, String errorMessage);

}
