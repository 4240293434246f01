package com.daltetro.heliumcore.io.async;

import android.content.Context;

import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.model.VoiceEffect;
import com.daltetro.heliumcore.util.FolderHelper;

import java.io.File;

/**
 * Join the audio to the video.
 *
 * This class does a special thing in the onPostExecute method. Get ready for it.
 */
public abstract class SpecialJoinAudioToVideoAsyncTask extends JoinAudioToVideoAsyncTask {

    /**
     * Own copies of values the parent keeps private, needed here for moving and publishing.
     */
    private final File outputVideoFile;
    private final File videoFile;
    private boolean joinAudio;
    private boolean isPublicFolder;
    private Context context;

    /**
     * Instantiate the object.
     */
    public SpecialJoinAudioToVideoAsyncTask(Context context,
                                            File audioFile, File videoFile,
                                            File outputVideoFile, float delay, boolean joinAudio, boolean isPublicFolder, VoiceEffect voiceEffect) {
        super(context, audioFile, videoFile, outputVideoFile, delay, voiceEffect);
        this.context = context;
        this.videoFile = videoFile;
        this.outputVideoFile = outputVideoFile;
        this.joinAudio = joinAudio;
        this.isPublicFolder = isPublicFolder;
    }

    /**
     * If we need to, join the audio to the video in the background. Errors are stored.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // With both joinAudio and isPublicFolder false, nothing runs and onSuccess follows, since
        // no exception is stored.
        if (joinAudio) {
            super.doInBackground(params);
        } else if (isPublicFolder) {
            moveAndPublish();
        }
        return null;
    }

    /**
     * Completion hook. If the joinAudio flag is up and the public folder flag is up as well, publish the file to
     * gallery folder of the system.
     */
    @Override
    protected void onPostExecute(Void nothing) {
        // Publishing runs on the main thread, before super.onPostExecute dispatches onSuccess or
        // onFailure.
        if (exception == null) {
            if (joinAudio && isPublicFolder) {
                FolderHelper.publishToGallery(context, outputVideoFile, Recording.FileExtension.MP4);
            } else if (isPublicFolder && videoFile.exists()) {
                // The Asynctask did not join anything, but it was configured in public mode, and
                // the background move left the video where it was
                moveAndPublish();
            }
        } else if (isPublicFolder) {
            // We might have a mixed success: joinAudio didn't work but we need to publish the video
            moveAndPublish();
        }

        // Passes null. The parent only looks at the stored exception.
        super.onPostExecute(null);
    }

    private void moveAndPublish() {
        // Both publish paths hand outputVideoFile to the gallery.
        FolderHelper.moveFileToPublicGallery(outputVideoFile, videoFile);
        FolderHelper.publishToGallery(context, outputVideoFile, Recording.FileExtension.MP4);
    }

    @Override
    protected abstract void onSuccess();

    /**
     * Completion hook, if things go wrong.
     */
    protected abstract void onFailure(Exception exception);
}
