/*
 * Builds ACTION_SEND intents for plain text, JPEG pictures, audio and MP4 video, then starts them
 * either aimed at one app or through a system chooser. Each public shareMedia overload builds its
 * intent and, when given a real target, pins it to the ShareableApp package (or package plus
 * class). Otherwise it hands off to the matching private defaultShare, which wraps a fresh intent
 * in a chooser. Media intents carry a caption built from string resources as EXTRA_TEXT. Video
 * shares resolve a MediaStore content URI by file path, insert a new row when the lookup fails,
 * and drop to a file URI as the last resort.
 */
package com.daltetro.heliumcore.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.daltetro.heliumcore.R;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import java.io.File;
import java.util.Random;

import timber.log.Timber;

public class ShareMediaHelper {
    /**
     * PICTURE and VIDEO each name one fixed format whatever the shared file really holds, while
     * AUDIO uses a wildcard subtype.
     */
    public static enum MimeType {
        TEXT("text/plain"),

        AUDIO("audio/*"),

        PICTURE("image/jpeg"),

        VIDEO("video/mp4");

        private final String mimeType;

        private MimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Targets are a package name plus an optional activity class; OTHER has an empty package and
     * is read by shareMedia as no target, so the share goes through a chooser.
     */
    public static enum ShareableApp {
        OTHER("", null),
        
        WHATSAPP("com.whatsapp", "com.whatsapp.ContactPicker"),
        
        @Deprecated
        FACEBOOK_MESSENGER("com.facebook.orca", null),
        
        INSTAGRAM("com.instagram.android", null),

        YOUTUBE("com.google.android.youtube", null),
        
        FACEBOOK("com.facebook.katana", null);
        
        private final String appPackage;
        private final String appClass;

        private ShareableApp(String appPackage, String appClass) {
            this.appPackage = appPackage;
            this.appClass = appClass;
        }

        public String getAppPackage() {
            return appPackage;
        }

        public String getAppClass() {
            return appClass;
        }

        /**
         * Of the listed entries only WHATSAPP has a class, so it alone gets setClassName instead
         * of setPackage.
         */
        public boolean hasClass(){
            return appClass != null;
        }
    }

    /**
     * Launchs an intent to share a text content with an specific social app. When
     * none is selected, by default it will open a chooser dialog before being shared.
     */
    public static void shareMedia(Activity activity, String textToShare, ShareableApp app, Event event) {
        Intent intent = getShareTextIntent(textToShare);

        // A null app is handled like OTHER and the text goes through the chooser, where the event
        // is tracked; the direct path below does not track it.
        if (app != null && !app.equals(ShareableApp.OTHER)) {
            if (app.hasClass()) {
                intent.setClassName(app.getAppPackage(), app.getAppClass());
            } else {
                // The target app must be installed (see UserInfoHelper.isAppInstalled), otherwise
                // startActivity throws ActivityNotFoundException.
                intent.setPackage(app.getAppPackage());
            }
            activity.startActivity(intent);
        } else {
            defaultShare(activity, textToShare, event);
        }
    }

    /**
     * Launchs an intent to share a picture with a text content with an specific
     * social app. When none is selected, by default it will open a chooser dialog before being
     * shared.
     */
    public static void shareMedia(Activity activity, String textToShare, File imageToShare,
            ShareableApp app, Event event) {
        Intent intent = getSharePictureIntent(activity, imageToShare);
        // Replaces the caption that getSharePictureIntent put in EXTRA_TEXT, so the caller's text
        // is sent instead.
        intent.putExtra(Intent.EXTRA_TEXT, textToShare);

        if (app != null && !app.equals(ShareableApp.OTHER)) {
            if (app.hasClass()) {
                intent.setClassName(app.getAppPackage(), app.getAppClass());
            } else {
                intent.setPackage(app.getAppPackage());
            }
            activity.startActivity(intent);
        } else {
            defaultShare(activity, textToShare, imageToShare, event);
        }
    }

    /**
     * Launchs an intent to share a media file.
     *
     * @param activity calling activity
     * @param mediaFile media file to share
     * @param mimeType shared file mime type.
     * @param app app to open with share intent.
     * @param event event to track when the share intent is launched.
     */
    public static void shareMedia(Activity activity, File mediaFile, MimeType mimeType,
            ShareableApp app, Event event) {
        // mimeType must not be null; for TEXT no branch builds an intent, so it stays null and the
        // null checks below start nothing on the direct path.
        Intent intent = null;
        if (mimeType.equals(MimeType.PICTURE)) {
            intent = getSharePictureIntent(activity, mediaFile);
        } else if (mimeType.equals(MimeType.VIDEO)) {
            intent = getShareVideoIntent(activity, mediaFile);
        } else if (mimeType.equals(MimeType.AUDIO)) {
            intent = getShareAudioIntent(activity, mediaFile);
        }

        if (app != null && !app.equals(ShareableApp.OTHER)) {
            // For Messenger, a video switches to the file-URI intent instead of the MediaStore
            // one, and any Messenger intent gets the facebook_app_id string as an extra.
            if (app.equals(ShareableApp.FACEBOOK_MESSENGER)) {
                if (mimeType.equals(MimeType.VIDEO)) {
                    intent = getStandardShareVideoIntent(activity, mediaFile);
                }
                if (intent != null) {
                    intent.putExtra("com.facebook.platform.extra.APPLICATION_ID",
                            activity.getString(R.string.facebook_app_id));
                }
            }

            if (intent != null) {
                if (app.hasClass()) {
                    intent.setClassName(app.getAppPackage(), app.getAppClass());
                } else {
                    intent.setPackage(app.getAppPackage());
                }
                activity.startActivity(intent);
                // Tracking runs only after startActivity returns, so an exception from the launch
                // skips it.
                if (event != null) {
                    TrackingWrap.get().trackEvent(activity, event);
                }
            }

        } else {
            defaultShare(activity, mediaFile, mimeType, event);
        }
    }

    /**
     * Builds a new untargeted text intent rather than reusing the caller's, so the chooser can
     * list every app that accepts text.
     */
    private static void defaultShare(Activity activity, String textToShare, Event event) {
        activity.startActivity(Intent.createChooser(
                getShareTextIntent(textToShare),
                "Share app link!"));
        if (event != null) {
            TrackingWrap.get().trackEvent(activity, event);
        }
    }

    private static void defaultShare(Activity activity, String textToShare, File imageToShare,
            Event event) {
        Intent intent = getSharePictureIntent(activity, imageToShare);
        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
        activity.startActivity(Intent.createChooser(
                intent,
                "Share app link!"));
        if (event != null) {
            TrackingWrap.get().trackEvent(activity, event);
        }
    }

    private static void defaultShare(Activity activity, File mediaFile, MimeType mimeType,
            Event event) {
        // The chooser is picked by mimeType; TEXT matches no branch, so no chooser is shown for
        // it.
        if (mimeType.equals(MimeType.PICTURE)) {
            activity.startActivity(Intent.createChooser(
                    getSharePictureIntent(activity, mediaFile),
                    "Share picture"));
        } else if (mimeType.equals(MimeType.VIDEO)) {
            activity.startActivity(Intent.createChooser(
                    getShareVideoIntent(activity, mediaFile),
                    "Share video"));
        } else if (mimeType.equals(MimeType.AUDIO)) {
            activity.startActivity(Intent.createChooser(
                    getShareAudioIntent(activity, mediaFile),
                    "Share audio"));
        }

        if (event != null) {
            TrackingWrap.get().trackEvent(activity, event);
        }
    }

    /**
     * Fills the share_media_message format with the app name as the first argument and the
     * share_market_url string as the second, using the default locale.
     */
    private static String getCaption(Context context) {
        return String.format(
                context.getString(R.string.share_media_message),
                context.getString(R.string.app_name),
                context.getString(R.string.share_market_url));
    }

    /**
     * Returns an intent directed to share a text content
     */
    public static Intent getShareTextIntent(String textToShare) {
        Intent shareLinkIntent = new Intent(Intent.ACTION_SEND);
        shareLinkIntent.setType(MimeType.TEXT.getMimeType());
        shareLinkIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        return shareLinkIntent;
    }

    public static Intent getShareAudioIntent(Activity activity, File audioFile) {
        Intent shareAudioIntent = new Intent(Intent.ACTION_SEND);
        shareAudioIntent.setType(MimeType.AUDIO.getMimeType());
        shareAudioIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(audioFile));
        shareAudioIntent.putExtra(Intent.EXTRA_TEXT, getCaption(activity));
        return shareAudioIntent;
    }

    public static Intent getSharePictureIntent(Activity activity, File pictureFile) {
        Intent sharePhotoIntent = new Intent(Intent.ACTION_SEND);
        sharePhotoIntent.setType(MimeType.PICTURE.getMimeType());
        sharePhotoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pictureFile));
        sharePhotoIntent.putExtra(Intent.EXTRA_TEXT, getCaption(activity));
        return sharePhotoIntent;
    }

    public static Intent getStandardShareVideoIntent(Activity activity, File videoFile) {
        Intent shareVideoIntent = new Intent(Intent.ACTION_SEND);
        shareVideoIntent.setType(MimeType.VIDEO.getMimeType());
        shareVideoIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoFile));
        shareVideoIntent.putExtra(Intent.EXTRA_TEXT, getCaption(activity));
        return shareVideoIntent;
    }

    public static Intent getShareVideoIntent(Context context, File videoFile) {
        // Resolving the URI may insert a MediaStore row as a side effect, through the fallback.
        Uri videoFileUri = getExternalVideoUriToShare(context, videoFile);
        Intent shareVideoIntent = new Intent(Intent.ACTION_SEND);
        shareVideoIntent.setType(MimeType.VIDEO.getMimeType());
        shareVideoIntent.putExtra(Intent.EXTRA_STREAM, videoFileUri);
        shareVideoIntent.putExtra(Intent.EXTRA_TEXT, getCaption(context));
        return shareVideoIntent;
    }

    /**
     * Looks up the media store content uri of the video file so other apps can open it. If it
     * can't be found, falls back to registering the file in the media store.
     */
    public static Uri getExternalVideoUriToShare(Context context, File videoFile) {
        Uri uri;
        try {
            final ContentResolver resolver = context.getContentResolver();
            String videoUriStr = null;
            final Uri contentUri = MediaStore.Video.Media.getContentUri("external");
            final String[] projection = {MediaStore.Video.Media._ID};

            // Matches rows whose DATA column equals the absolute path exactly, so a path that
            // differs in any character finds no row.
            final Cursor cursor = resolver.query(contentUri, projection,
                    MediaStore.Video.Media.DATA + " = ?", new String[]{videoFile.getAbsolutePath()}, null);

            // With no matching row, getLong on the cursor past its end throws, and a null cursor
            // throws right here; either way the outer catch sends the call to the fallback.
            cursor.moveToFirst();

            final int idIndexInCursor = cursor.getColumnIndex(projection[0]);
            final long id;
            // The finally closes the cursor even when getLong throws.
            try {
                id = cursor.getLong(idIndexInCursor);
            } finally {
                cursor.close();
            }

            if (id != -1) {
                videoUriStr = contentUri.toString() + "/" + id;
            }
            // When id is -1 the string is still null and Uri.parse throws, which also ends in the
            // fallback.
            uri = Uri.parse(videoUriStr);
            if (uri == null) {
                uri = getFallbackExternalVideoUriToShare(context, videoFile);
            }
        } catch (Throwable e) {
            uri = getFallbackExternalVideoUriToShare(context, videoFile);
        }

        return uri;
    }

    /**
     * Try to create the correct uri where the video file is located to share it. Sometimes the
     * ContentResolver doesn't find the correct URL.
     */
    private static Uri getFallbackExternalVideoUriToShare(Context context, File videoFile) {
        Uri uri;
        try {
            ContentValues values = new ContentValues(5);
            // The random int suffix, which may be negative, varies the title between inserts.
            values.put(MediaStore.Video.Media.TITLE, context.getString(R.string.app_name) + new Random().nextInt());
            // DATE_ADDED is in seconds, so integer division turns 12,345,678 ms into 12,345.
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            // Always mp4, whatever the file actually holds.
            values.put(MediaStore.Video.Media.MIME_TYPE, MimeType.VIDEO.getMimeType());
            values.put(MediaStore.Video.Media.SIZE, videoFile.length());
            values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
            ContentResolver contentResolver = context.getContentResolver();
            // Registers the file as a new video row and returns its content URI; null means the
            // provider refused the insert.
            uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                Timber.e("Could not create the correct uri to share");
                uri = Uri.fromFile(videoFile);
            }
        } catch (Throwable t) {
            Timber.e(t, "Could not create the correct uri to share");
            uri = Uri.fromFile(videoFile);
        }
        return uri;
    }

}
