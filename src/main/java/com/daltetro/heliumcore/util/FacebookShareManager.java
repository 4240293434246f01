/*
 * The owning activity must call onCreate before shareVideo or onActivityResult, because both use
 * the dialog and the callback manager created there; called earlier, they throw
 * NullPointerException. shareVideo wraps the file as local-url video content and lets the dialog
 * decide whether it can show it. The registered callback only logs success, cancel or error
 * through Timber. The activity's results must reach onActivityResult, or the callback never fires.
 */
package com.daltetro.heliumcore.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;

import timber.log.Timber;

/**
 * Shares videos on Facebook through the Facebook SDK's share dialog. Where the Facebook app can't
 * take the share, the video is handed to the Facebook package with a plain share intent.
 * The owning activity forwards its lifecycle calls here.
 */
public class FacebookShareManager {

    /**
     * Created in onCreate; it routes the results handed to onActivityResult to the callback
     * registered on shareDialog.
     */
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Timber.d("Shared on Facebook, post id: " + result.getPostId());
            }

            @Override
            public void onCancel() {
                Timber.d("Facebook share cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Timber.e(error, "Facebook share failed");
            }
        });
    }

    public void shareVideo(Activity activity, File videoFile) {
        final ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(new ShareVideo.Builder().setLocalUrl(Uri.fromFile(videoFile)).build())
                .build();
        // The fallback passes null as the tracking event, so this path tracks nothing.
        if (shareDialog.canShow(content)) {
            shareDialog.show(content);
        } else {
            ShareMediaHelper.shareMedia(activity, videoFile, ShareMediaHelper.MimeType.VIDEO,
                    ShareMediaHelper.ShareableApp.FACEBOOK, null);
        }
    }

    /**
     * Hands the Facebook app's answer to the share dialog's callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // The share dialog of the 4.x SDK keeps no state of its own across these lifecycle steps.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }
}
