/*
 * Checks that the share helper turns text or a media file into an Android send intent, either
 * aimed at one named app or wrapped in the system chooser, and that only some of these paths
 * record the tracking event. Each share call is followed by getNextStartedActivity on the
 * activity's shadow, which hands back started intents in order, so share calls and reads must stay
 * paired. Tracking is observed by counting the lines the tracking wrapper logs under its tag, and
 * that count grows across the whole test.
 */
package com.daltetro.heliumcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.daltetro.heliumcore.R;
import com.pixable.trackingwrap.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareMediaHelperTest {
    /**
     * A fresh activity and shadow per test instance; every share below starts its intent from this
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);
    private final Event event = new Event.Builder().name("Share").property("View", "List").build();

    /**
     * Counts exact matches of the logged form of the event built above, so a change to its name or
     * property must be mirrored in the expected string.
     */
    private int trackedShares() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingWrap")) {
            count += item.msg.equals("Event: Share {View=List}") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void textGoesToTheChosenAppOrThroughTheChooser() {
        ShareMediaHelper.shareMedia(activity, "hello", ShareMediaHelper.ShareableApp.WHATSAPP, event);
        Intent whatsapp = shadow.getNextStartedActivity();
        assertEquals("com.whatsapp.ContactPicker", whatsapp.getComponent().getClassName());
        assertEquals("text/plain", whatsapp.getType());
        assertEquals("hello", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
        // A text share aimed at one app records no event; the count is still 0.
        assertEquals(0, trackedShares());

        // A null app takes the chooser path, which records the event once, taking the count from 0
        // to 1.
        ShareMediaHelper.shareMedia(activity, "hello", null, event);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent inside EXTRA_INTENT.
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, trackedShares());
    }

    @Test
    public void mediaFilesCarryTheirStreamAndCaption() {
        // The file is never written; only the Uri built from its path is checked.
        File audio = new File(activity.getFilesDir(), "voice.wav");
        ShareMediaHelper.shareMedia(activity, audio, ShareMediaHelper.MimeType.AUDIO,
                ShareMediaHelper.ShareableApp.INSTAGRAM, event);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals("com.instagram.android", intent.getPackage());
        assertEquals("audio/*", intent.getType());
        assertEquals(Uri.fromFile(audio), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        String caption = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The caption is built from resources, so it holds both the app name and the store link.
        assertTrue(caption.contains(activity.getString(R.string.app_name)));
        assertTrue(caption.contains(activity.getString(R.string.share_market_url)));
        // Unlike the targeted text share, this targeted media share does record the event.
        assertEquals(1, trackedShares());

        File video = new File(activity.getFilesDir(), "video.mp4");
        // A null event must not stop the share from starting.
        ShareMediaHelper.shareMedia(activity, video, ShareMediaHelper.MimeType.VIDEO,
                ShareMediaHelper.ShareableApp.FACEBOOK_MESSENGER, null);
        Intent messenger = shadow.getNextStartedActivity();
        assertEquals(Uri.fromFile(video), messenger.getParcelableExtra(Intent.EXTRA_STREAM));
        // Messenger shares also carry the app id from resources under the platform extra key.
        assertEquals(activity.getString(R.string.facebook_app_id),
                messenger.getStringExtra("com.facebook.platform.extra.APPLICATION_ID"));

        // Text has no media intent: a targeted share starts nothing and tracks nothing
        ShareMediaHelper.shareMedia(activity, audio, ShareMediaHelper.MimeType.TEXT,
                ShareMediaHelper.ShareableApp.WHATSAPP, event);
        // Null because the TEXT branch started no intent; the count stays at 1 from the audio
        // share.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(1, trackedShares());
    }
}
