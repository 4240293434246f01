package com.daltetro.heliumcore.io.async;

import android.content.Context;
import android.os.AsyncTask;

import com.daltetro.heliumcore.io.AudioWithVoiceEffectAndVideoSyncer;
import com.daltetro.heliumcore.io.JoinAudioToVideoConverter;
import com.daltetro.heliumcore.io.MediaTransformationCallback;
import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.model.VoiceEffect;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * Join the audio to the video.
 */
public abstract class JoinAudioToVideoAsyncTask extends AsyncTask<Void, Void, Void> {

    private final File audioFile;
    private final File videoFile;
    private final File outputVideoFile;
    private Context context;
    /**
     * Protected so subclasses can read the stored error in their own onPostExecute. A null value
     * means success.
     */
    protected Exception exception = null;
    private float delay;
    private VoiceEffect voiceEffect;

    /**
     * Instantiate the object.
     * @param context application Context.
     * @param audioFile a valid audio file (may or may not have the same extension as the desired output).
     * @param videoFile a valid mp4 video file.
     * @param outputVideoFile where to put the result.
     * @param delay the delay for first screen sync.
     */
    public JoinAudioToVideoAsyncTask(Context context, File audioFile, File videoFile, File outputVideoFile, float delay, VoiceEffect voiceEffect) {
        this.context = context;
        this.audioFile = audioFile;
        this.videoFile = videoFile;
        this.outputVideoFile = outputVideoFile;
        this.delay = delay;
        this.voiceEffect = voiceEffect;
    }

    /**
     * Post-creation hook.
     */
    protected void onPreExecute() {
        Timber.i("Will join the processed Audio file "+audioFile+" into the Video file "+ videoFile+", creating "+ outputVideoFile);
        super.onPreExecute();
    }

    /**
     * Join the audio in the background. Errors are stored. It takes care of executing the splitted part when you record with a voice effect
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Missing or unreadable inputs store an IOException without creating the converter, so
        // onFailure receives it.
        if(!audioFile.exists() || !audioFile.canRead() || !videoFile.exists() || !videoFile.canRead()) {
            exception = new IOException("Error joining audio to video.");
        } else {
            JoinAudioToVideoConverter audioToVideoConverter = new JoinAudioToVideoConverter(context);
            try {
                // voiceEffect must not be null. Effects without a different audio/video speed are
                // joined straight into outputVideoFile. The others are first joined into an
                // intermediate sync file and then voice-synced.
                if (!voiceEffect.hasDifferentSpeedSyncAudioVideo()) {
                    audioToVideoConverter.joinAudioToVideo(audioFile, videoFile, outputVideoFile, delay, new MediaTransformationCallback() {
                        @Override
                        public void onTransformationSuccess(File helioFile) {
                            Timber.i("Join video audio finished", helioFile.getPath());
                        }
                    });
                } else { //sync audio to video and add voice effect in the same file
                    Recording.RecordingBuilder recordingBuilder = new Recording.RecordingBuilder();
                    // The joined but not yet voice-synced video goes to its own file, so it can
                    // serve as a fallback output.
                    File syncVideoFile = recordingBuilder.newSyncAudioVideoFile(Recording.FileExtension.MP4);
                    audioToVideoConverter.joinAudioToVideo(audioFile, videoFile, syncVideoFile, delay, new MediaTransformationCallback() {
                        @Override
                        public void onTransformationSuccess(File syncVideoFile) {
                            Timber.i("Join video audio finished", syncVideoFile.getPath());
                            try {
                                AudioWithVoiceEffectAndVideoSyncer audioWithVoiceEffectAndVideoSyncer = new AudioWithVoiceEffectAndVideoSyncer(context);
                                audioWithVoiceEffectAndVideoSyncer.syncVoiceVideo(voiceEffect, syncVideoFile, outputVideoFile, new MediaTransformationCallback() {
                                    @Override
                                    public void onTransformationSuccess(File finalOutputVideoJoinedAndSynced) {
                                        try {
                                            // A zero-length synced result is replaced by a copy of
                                            // the joined file, so the output still has audio, just
                                            // without the voice sync.
                                            if (finalOutputVideoJoinedAndSynced.length() == 0) { //copy didn't finish well
                                                Timber.w("The video is 0 bytes! Let's take the unsynced one");
                                                FileUtils.copyFile(syncVideoFile, finalOutputVideoJoinedAndSynced);
                                            }
                                        } catch (Exception e) {
                                            exception = e;
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                // If the syncer throws, a non-empty joined file is copied to the
                                // output and no error is stored. An empty one keeps the syncer's
                                // exception.
                                try {
                                    if (syncVideoFile.length() != 0) {
                                        FileUtils.copyFile(syncVideoFile, outputVideoFile);
                                    } else {
                                        exception = e;
                                    }
                                } catch (Exception ex) {
                                    // A failed fallback copy stores the syncer's exception e, not
                                    // the copy's ex.
                                    exception = e;
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                exception = e;
            } catch (Throwable t) {
                // Errors such as OutOfMemoryError are wrapped, so onFailure always gets an
                // Exception.
                exception = new RuntimeException("Unknown error joining audio to video.", t);
            }
        }
        return null;
    }

    /**
     * Completion hook. Reports success, or the stored error to {@link #onFailure(Exception)}.
     * @param result not in use
     */
    @Override
    protected void onPostExecute(Void result) {
        // Success only means no exception was stored. The output file itself is not checked here.
        if (exception == null) {
            onSuccess();
        } else {
            onFailure(exception);
        }
    }

    /**
     * Completion hook, only if it is successful.
     */
    protected abstract void onSuccess();

    /**
     * Completion hook, if things go wrong.
     */
    protected abstract void onFailure(Exception exception);
}
