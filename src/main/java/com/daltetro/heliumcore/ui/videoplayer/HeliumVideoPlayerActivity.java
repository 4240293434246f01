/*
 * Plays a file path passed as an intent extra in a VideoView that fills the screen. startActivity
 * builds the intent, onCreate plays the first one, and onNewIntent plays a later one when the
 * player is reused, storing it with setIntent so getIntent returns the latest.
 */
package com.daltetro.heliumcore.ui.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a video file full screen, with the standard media controls.
 */
public class HeliumVideoPlayerActivity extends Activity {

    private static final String EXTRA_VIDEO_PATH = "video_path";

    private VideoView videoView;

    /**
     * @param tryToReuse a player already on top of its task plays the new file instead of a second
     *                   player being opened over it
     */
    public static void startActivity(Context context, File videoFile, boolean tryToReuse) {
        final Intent intent = new Intent(context, HeliumVideoPlayerActivity.class);
        // Stored as an absolute path because only the string travels in the intent.
        intent.putExtra(EXTRA_VIDEO_PATH, videoFile.getAbsolutePath());
        // Callers may pass the application context, which needs a task to start the activity in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (tryToReuse) {
            // CLEAR_TOP removes screens above an existing player, and SINGLE_TOP hands the intent
            // to that player through onNewIntent instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        setContentView(videoView);
        play(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still return the intent that first
        // created the activity.
        setIntent(intent);
        play(intent);
    }

    private void play(Intent intent) {
        videoView.setVideoPath(intent.getStringExtra(EXTRA_VIDEO_PATH));
        videoView.start();
    }
}
