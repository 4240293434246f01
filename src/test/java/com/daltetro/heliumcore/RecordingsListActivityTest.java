/*
 * Robolectric tests of the recordings list. Before each test the recording folder is wiped and
 * refilled under Helium with a starred mp4 and a wav, named by nextId so every test gets fresh
 * ids. A file's name carries the state the list shows, such as the starred flag and a custom name,
 * so the tests check the names on disk as well as the visible rows. The screen is driven through
 * the toolbar's mode spinner, row buttons, popup menus, dialogs and synthetic swipes. Helpers idle
 * the main looper after each action so posted list updates are in place before rows are read.
 */
package com.daltetro.heliumcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.VideoView;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppFeature;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.ui.videoplayer.HeliumVideoPlayerActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// The Audience Network classes carry no stack map frames; instrumenting them computes the frames.
@Config(instrumentedPackages = "com.facebook.ads")
public class RecordingsListActivityTest {

    /** Recording ids must differ between tests: the loader's cache outlives a test. */
    private static int nextSecond;

    /**
     * The folder that holds every recording the tests make.
     */
    private File helium;
    private String audioId;
    private String videoId;
    private File audio;
    private File video;

    @Before
    public void makeRecordings() throws IOException {
        // As on a phone without Play Services: the ad SDKs cannot bind the advertising id service.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Removes recordings left by an earlier test so the list holds only the files made here.
        FileUtils.deleteQuietly(Constants.RECORDING_BASE_FOLDER);
        helium = new File(Constants.RECORDING_BASE_FOLDER, "Helium");
        // The video gets the earlier id and the audio the later one, and the list shows the later
        // id first.
        videoId = nextId();
        video = record(videoId + "_starred=true.mp4");
        audioId = nextId();
        audio = record(audioId + ".wav");
    }

    @Test
    public void modeSpinnerShowsTheRowsOfEachMode() {
        RecordingsListActivity activity = open().get();
        // Spinner positions are 0 All, 1 Audios, 2 Videos and 3 Starred; only the video is
        // starred, through its file name.
        assertEquals(Arrays.asList(audioId, videoId), rows(activity));
        assertEquals("Audios", select(activity, 1));
        assertEquals(Arrays.asList(audioId), rows(activity));
        assertEquals("Videos", select(activity, 2));
        assertEquals(Arrays.asList(videoId), rows(activity));
        assertEquals("Starred", select(activity, 3));
        assertEquals(Arrays.asList(videoId), rows(activity));
        assertEquals("All", select(activity, 0));
        assertEquals(Arrays.asList(audioId, videoId), rows(activity));
    }

    @Test
    public void playButtonPlaysAnAudioAndOpensAVideoInThePlayer() throws IOException {
        // Gives the shadow player a 2000 ms duration for the wav so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecordingsListActivity activity = open().get();
        View playAudio = row(activity, audioId).findViewById(R.id.playButton);
        playAudio.performClick();
        assertTrue(isPlaying(playAudio));
        playAudio.performClick();
        assertFalse(isPlaying(playAudio));

        row(activity, videoId).findViewById(R.id.playButton).performClick();
        // The start is read from the application's shadow, where the row's click records it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HeliumVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<HeliumVideoPlayerActivity> player =
                Robolectric.buildActivity(HeliumVideoPlayerActivity.class, started).setup();
        ShadowVideoView videoView = shadowOf(find(player.get().getWindow().getDecorView(), VideoView.class));
        assertEquals(video.getAbsolutePath(), videoView.getVideoPath());
        // START means the player called start on the VideoView during setup.
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
        // Reused, the player plays the next file it is handed.
        File next = record(nextId() + ".mp4");
        // A second start hands the next file over, and newIntent delivers it to the player that is
        // already running, which switches its path.
        HeliumVideoPlayerActivity.startActivity(activity, next, true);
        player.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals(next.getAbsolutePath(), videoView.getVideoPath());

        // A recording whose file is gone is reported, and the list goes on.
        assertTrue(audio.delete());
        // The shadow player throws for the deleted path; the row goes back to not playing and a
        // toast explains why.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio.getAbsolutePath()),
                new FileNotFoundException(audio.getPath()));
        playAudio.performClick();
        assertFalse(isPlaying(playAudio));
        assertEquals("This recording cannot be played", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonSharesTheFile() {
        RecordingsListActivity activity = open().get();
        row(activity, audioId).findViewById(R.id.shareButton).performClick();
        Intent audioShare = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, audioShare.getAction());
        assertEquals("audio/*", audioShare.getType());
        assertEquals(Uri.fromFile(audio), audioShare.getParcelableExtra(Intent.EXTRA_STREAM));

        row(activity, videoId).findViewById(R.id.shareButton).performClick();
        Intent videoShare = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", videoShare.getType());

        // No app takes the audio, not even as audio/wav: the user is told.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(activity, audioId).findViewById(R.id.shareButton).performClick();
        assertEquals("Could not find any activity to share :(", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starButtonStarsAndUnstars() {
        RecordingsListActivity activity = open().get();
        ImageButton star = (ImageButton) row(activity, audioId).findViewById(R.id.starredButton);
        assertEquals("Star", star.getContentDescription());
        // Starring renames the file to starred=true and flips the button's description to Unstar.
        star.performClick();
        assertEquals("Unstar", star.getContentDescription());
        assertTrue(new File(helium, audioId + "_starred=true.wav").exists());
        select(activity, 3);
        // Both recordings are starred now, so the Starred mode shows both.
        assertEquals(Arrays.asList(audioId, videoId), rows(activity));

        row(activity, audioId).findViewById(R.id.starredButton).performClick();
        // Unstarring while in Starred mode drops the row at once and leaves starred=false in the
        // file name.
        assertEquals(Arrays.asList(videoId), rows(activity));
        assertTrue(new File(helium, audioId + "_starred=false.wav").exists());
        select(activity, 0);
        assertEquals("Star", ((ImageButton) row(activity, audioId).findViewById(R.id.starredButton))
                .getContentDescription());
    }

    @Test
    public void popupMenuSavesAsRenamesAndSharesOnFacebook() throws IOException {
        RecordingsListActivity activity = open().get();
        // Only a video row offers the Share on Facebook item.
        assertEquals(Arrays.asList("Delete", "Save as", "Rename"), popup(row(activity, audioId)));
        assertEquals(Arrays.asList("Delete", "Save as", "Share on Facebook", "Rename"),
                popup(row(activity, videoId)));

        popup(row(activity, audioId), "Save as");
        // Save as copies the wav to Helium/my voice.wav under the ringtones folder and sends a
        // media scanner broadcast for it.
        answer("my voice");
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "Helium/my voice.wav");
        assertTrue(FileUtils.contentEquals(audio, ringtone));
        assertEquals("Audio saved to the ringtones", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        popup(row(activity, videoId), "Save as");
        // An empty name keeps the recording's own file name; a video is saved under DCIM.
        answer("");
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Helium/" + videoId + "_starred=true.mp4").exists());

        popup(row(activity, audioId), "Rename");
        answer("Trip");
        // The custom name replaces the id in the row and is stored in the file name after the
        // starred flag.
        assertEquals(Arrays.asList("Trip", videoId), rows(activity));
        assertTrue(new File(helium, audioId + "_starred=false_customname=Trip.wav").exists());
        assertEquals("Recording renamed", ShadowToast.getTextOfLatestToast());

        popup(row(activity, videoId), "Share on Facebook");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share intent is aimed at the com.facebook.katana package with the video's type.
        assertEquals("com.facebook.katana", share.getPackage());
        assertEquals("video/mp4", share.getType());
    }

    @Test
    public void popupDeleteAndSwipeDeleteOfferUndoThenDiscard() {
        ActivityController<RecordingsListActivity> controller = open();
        RecordingsListActivity activity = controller.get();
        popup(row(activity, audioId), "Delete");
        // Moves the looper one second on so the delete and its undo popup have settled.
        settle();
        assertEquals(Arrays.asList(videoId), rows(activity));
        // The undo popup holds a text naming the recording and one button.
        PopupWindow undo = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Deleted " + audioId, find(undo.getContentView(), TextView.class).getText().toString());
        find(undo.getContentView(), Button.class).performClick();
        assertEquals(Arrays.asList(audioId, videoId), rows(activity));
        // Undo brings the row back, and the audio file is still on disk.
        assertTrue(audio.exists());

        swipe(activity, row(activity, videoId));
        assertEquals(Arrays.asList(audioId), rows(activity));
        // The swiped video's file is gone once the screen has paused and stopped, while the undone
        // audio stays.
        controller.pause().stop();
        assertFalse(video.exists());
        assertTrue(audio.exists());
    }

    @Test
    public void emptyTextForAllAndForStarred() {
        // With only the audio left, All shows a row but Starred and Videos are empty, and each
        // shows its own text.
        assertTrue(video.delete());
        RecordingsListActivity activity = open().get();
        TextView empty = (TextView) activity.findViewById(R.id.no_recordings_alert_text_view);
        assertEquals(View.GONE, empty.getVisibility());
        select(activity, 3);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.list_no_starred_sounds_yet), empty.getText().toString());
        select(activity, 2);
        assertEquals(activity.getString(R.string.list_no_sounds_yet), empty.getText().toString());

        // With no files at all, a fresh screen opens on the empty text.
        assertTrue(audio.delete());
        activity = open().get();
        empty = (TextView) activity.findViewById(R.id.no_recordings_alert_text_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.list_no_sounds_yet), empty.getText().toString());
    }

    @Test
    public void deleteTipShowsOnceWhenThereAreRecordings() throws IOException {
        // An empty folder shows no tip. With one recording the swipe tip card shows, and the next
        // open shows none again.
        FileUtils.cleanDirectory(helium);
        assertEquals(0, tips(open().get()));
        record(nextId() + ".wav");
        RecordingsListActivity activity = open().get();
        assertEquals(1, tips(activity));
        assertTrue(find(activity.findViewById(R.id.card_container), TextView.class).getText().toString()
                .contains("Swipe a recording"));
        assertEquals(0, tips(open().get()));
    }

    @Test
    public void optionsMenuOffersTheInAppScreenUnlessNoAdsOrVideoIsOwned() {
        RecordingsListActivity activity = open().get();
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        // performIdentifierAction returns true only when the item exists and its action ran.
        assertTrue(menu.performIdentifierAction(R.id.action_inapp_activity, 0));
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppProductListActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("RecordingsList Actionbar button", inApp.getStringExtra("comesFrom"));
        // Up is handled only when the manifest names a parent screen; the support library then
        // navigates up to the intent it builds from it.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals("com.daltetro.heliumvoicechanger.MainActivity",
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());

        for (InAppFeature owned : Arrays.asList(Constants.InApp.NO_ADS, Constants.InApp.VIDEO_SUPPORT)) {
            // Each round clears the default preferences before saving its single purchase.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
            InAppManager.savePurchase(activity, owned);
            activity = open().get();
            // Owning NO_ADS or VIDEO_SUPPORT alone removes the in-app item from the menu.
            assertEquals(null, ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu()
                    .findItem(R.id.action_inapp_activity));
        }
    }

    private static String nextId() {
        int s = nextSecond++;
        // The minutes are s / 60 and the seconds s % 60, so s = 75 gives 10-01-15-000 after the
        // fixed day; ids stay distinct for 3600 calls.
        return String.format("2016-01-01_10-%02d-%02d-000", s / 60, s % 60);
    }

    private File record(String name) throws IOException {
        File file = new File(helium, name);
        // Each file gets its own text, so the ringtone copy can be compared by content with the
        // source.
        FileUtils.writeStringToFile(file, "data of " + name);
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every call builds a new screen, so reopening reads the folder afresh.
     */
    private static ActivityController<RecordingsListActivity> open() {
        ActivityController<RecordingsListActivity> controller =
                Robolectric.buildActivity(RecordingsListActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Reads names from the list's child views, which are the rows laid out on screen; idling first
     * lets pending updates reach them.
     */
    private static List<String> rows(Activity activity) {
        idle();
        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.recordingName)).getText().toString());
        }
        return names;
    }

    private static void settle() {
        // idleFor moves the main looper's clock one second on and runs whatever falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static View row(Activity activity, String name) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.recordingName)).getText().toString().equals(name)) {
                return row;
            }
        }
        // The failure lists the names that are present, so a missing row shows at once.
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    private static boolean isPlaying(View playButton) {
        for (int state : playButton.getDrawableState()) {
            if (state == R.attr.playing) {
                return true;
            }
        }
        return false;
    }

    /** Opens the row's popup menu and clicks the item titled so, if any; returns the titles. */
    private static List<String> popup(View row, String... click) {
        row.findViewById(R.id.optionsButton).performClick();
        idle();
        // The menu items are the first ListView in the latest popup window's content.
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        if (click.length > 0) {
            int position = titles.indexOf(click[0]);
            // With a null view, performItemClick still calls the list's item click listener for
            // that position and id.
            items.performItemClick(null, position, items.getAdapter().getItemId(position));
            idle();
        }
        return titles;
    }

    /** Types the text into the latest dialog and presses its positive button. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drags the row sideways from its name, a spot no button of the row takes. */
    private static void swipe(Activity activity, View row) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The touch starts 10 px into the left edge of the name's parent and at the row's vertical
        // middle.
        float x = ((View) row.findViewById(R.id.recordingName).getParent()).getLeft() + 10;
        float y = row.getTop() + row.getHeight() / 2f;
        float[] moves = {0, 40, 80, 120, 160, 200, 240, 280};
        long t = SystemClock.uptimeMillis();
        // Nine events 50 ms apart: DOWN at offset 0, MOVEs at 40 to 280, and UP at moves[7], which
        // is 280 again.
        for (int i = 0; i <= moves.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < moves.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            touch(list, t, t + i * 50, action, x + moves[Math.min(i, moves.length - 1)], y);
        }
        settle();
    }

    /** The list reads raw (screen) coordinates as well as its own. */
    private static void touch(View view, long down, long time, int action, float x, float y) {
        int[] screen = new int[2];
        view.getLocationOnScreen(screen);
        // The event is made at screen coordinates, which fixes its raw values, then shifted back
        // so its own values are relative to the list.
        MotionEvent event = MotionEvent.obtain(down, time, action, x + screen[0], y + screen[1], 0);
        event.offsetLocation(-screen[0], -screen[1]);
        view.dispatchTouchEvent(event);
    }

    private static int tips(Activity activity) {
        // Tip cards are counted as the children of the card container.
        return ((ViewGroup) activity.findViewById(R.id.card_container)).getChildCount();
    }

    /** Picks a mode in the toolbar's spinner; returns its label. */
    private static String select(Activity activity, int position) {
        Spinner spinner = find(activity.findViewById(R.id.main_toolbar), Spinner.class);
        // Idling lets the spinner's selection listener run and the list refill before the label is
        // returned.
        spinner.setSelection(position);
        idle();
        return spinner.getSelectedItem().toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that returns the root itself when it matches, otherwise the first
        // match in child order, or null if nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
