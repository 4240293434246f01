/*
 * Drives MainActivity end to end through its real widgets: launching, recording from a simulated
 * microphone, playing, sharing, picking videos, opening the in-app and list screens, and showing
 * tips. Background work is awaited by polling while idling the main looper. Results are read back
 * from the Helium recording folder, SharedPreferences counters, TrackingWrap log lines and the
 * intents the activity started. The folder is emptied before each test and the announcement server
 * is stopped after it. The microphone source and the read counter are static, so a test sets the
 * source before it records.
 */
package com.daltetro.heliumvoicechanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.daltetro.heliumcore.InAppProductListActivity;
import com.daltetro.heliumcore.RecordingsListActivity;
import com.daltetro.heliumcore.announce.ServerAnnouncementManager;
import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.model.VoiceEffect;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.daltetro.heliumcore.widget.PlayButton;
import com.daltetro.heliumcore.widget.RecordButton;
import com.daltetro.heliumvoicechanger.rollingtrial.RollingTrialManager;
import com.daltetro.stubs.AnnouncementServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Only the first test starts a server; the other tests leave this null.
     */
    private AnnouncementServer server;
    /**
     * Kept so a test can drive lifecycle steps such as pause and resume on the launched activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void emptyHeliumFolder() {
        // mkdirs matters: listFiles returns null for a missing folder, and recordings() would then
        // fail.
        File helium = new File(Constants.RECORDING_BASE_FOLDER, "Helium");
        FileUtils.deleteQuietly(helium);
        helium.mkdirs();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds the activity from the same intent a launcher would send, with any extras merged in,
     * and runs it through create, start and resume. It then idles the main looper so work posted
     * during start-up is done before the test looks at the screen. Each call replaces controller,
     * so later lifecycle calls act on the newest activity.
     */
    private MainActivity launch(Intent extras) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Substring match over everything logged under the TrackingWrap tag so far, so an event from
     * an earlier step still counts.
     */
    private static boolean tracked(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingWrap")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the background tasks and the main looper run until the record button is done loading. */
    private static void awaitProcessing(RecordButton record) throws Exception {
        // Polls every 20 ms for at most 20 seconds; the final assert turns a timeout into a
        // failure instead of a silent pass.
        long start = System.currentTimeMillis();
        while (record.isLoading() && System.currentTimeMillis() - start < 20000) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(record.isLoading());
    }

    /** Reads the microphone has answered */
    private static final AtomicInteger micReads = new AtomicInteger();

    /**
     * Replaces the simulated microphone for every AudioRecord. Each read takes about 5 ms and
     * fills the buffer with i*31 cut to a byte (i=5 gives 155, stored as -101). It reports the
     * full size read when withSound is true, otherwise 0 bytes.
     */
    private static void micSource(final boolean withSound) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                micReads.incrementAndGet();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) (i * 31);
                }
                return withSound ? sizeInBytes : 0;
            }
        });
    }

    private static List<File> recordings() {
        // Wraps the array from listFiles, so the order follows the file system listing.
        return Arrays.asList(new File(Constants.RECORDING_BASE_FOLDER, "Helium").listFiles());
    }

    /**
     * Returns the one file present now but not in before; the assert fails if a step made no file
     * or several.
     */
    private static File newRecording(List<File> before) {
        List<File> made = new ArrayList<>(recordings());
        made.removeAll(before);
        assertEquals(1, made.size());
        return made.get(0);
    }

    /**
     * Consumes the next intent the activity started; null when none is left.
     */
    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void recordsWithTheChosenVoiceThenPlaysAndSharesTheRecording() throws Exception {
        // Serves one enabled, non-blocking announcement marked as a sweet moment, which the test
        // expects to be held until a recording succeeds.
        server = AnnouncementServer.start("[{\"id\":\"sweet\",\"enabled\":true,\"blocking\":false,\"title\":\"T\","
                + "\"text\":\"Nice one\",\"uri\":\"https://example.com\",\"lessThanVersionCode\":2,"
                + "\"moreThanVersionCode\":0,\"numTimesShowUntilOK\":1,\"sweetMoment\":true}]");
        MainActivity activity = launch(null);
        Spinner voices = activity.findViewById(R.id.voice_spinner);
        // The spinner lists every voice effect and starts on Helium.
        assertEquals(VoiceEffect.getAllVoiceEffects().size(), voices.getCount());
        assertEquals("Helium", voices.getSelectedItem().toString());
        // Idling lets the spinner's selection callback run before recording starts.
        voices.setSelection(VoiceEffect.getAllVoiceEffects().indexOf(VoiceEffect.ROBOT));
        shadowOf(getMainLooper()).idle();

        List<File> before = recordings();
        micSource(true);
        RecordButton record = activity.findViewById(R.id.record_button);
        // The first click starts recording from the source set above; the second click further
        // down stops it.
        record.performClick();
        assertTrue(record.isRecording());
        // Records a little while; meanwhile the sweet-moment announcement is fetched on the bus's
        // background thread and held
        Field manager = MainActivity.class.getDeclaredField("announcementManager");
        // Reads private fields by reflection; renaming either field breaks this test with
        // NoSuchFieldException.
        Field held = ServerAnnouncementManager.class.getDeclaredField("sweetMomentNotificationToShow");
        manager.setAccessible(true);
        held.setAccessible(true);
        // Reset here so the loop counts only reads made while this recording runs.
        micReads.set(0);
        // Waits at most 500 rounds of 20 ms, about 10 seconds, until the announcement is held and
        // at least ten reads have been answered, so the recording has sound in it.
        for (int i = 0; i < 500 && (held.get(manager.get(activity)) == null || micReads.get() < 10); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertNull("the sweet moment waits for a recording",
                activity.getFragmentManager().findFragmentByTag("dialog"));
        record.performClick();
        assertFalse(record.isRecording());
        // Stopping starts processing, during which the record button reports loading.
        awaitProcessing(record);

        File made = newRecording(before);
        assertTrue(made.getName().endsWith(".wav"));
        // More than 44 bytes, the size of a standard PCM WAV header, so at least some samples were
        // written.
        assertTrue(made.length() > 44);
        // The count button shows how many recordings the folder holds, one more than before.
        assertEquals(String.valueOf(before.size() + 1), ((Button) activity.findViewById(R.id.count_voices_button)).getText().toString());
        assertEquals(1, SharedPreferencesHelper.getIntValue(activity, "Num records"));
        // Choosing ROBOT set only that voice's used flag.
        assertTrue(SharedPreferencesHelper.getBooleanValue(activity, "ROBOT_VOICE_USED"));
        assertFalse(SharedPreferencesHelper.getBooleanValue(activity, "SMURF_VOICE_USED"));
        assertTrue(tracked("Working success - VOICE"));
        // The held sweet-moment dialog appears once the recording has succeeded.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog"));

        // ShadowMediaPlayer only plays sources it has been told about: here a 1000 ms file with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(made.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayButton play = activity.findViewById(R.id.play_button);
        // Playing adds R.attr.playing to the button's drawable state; the second click removes it.
        play.performClick();
        assertTrue(Arrays.stream(play.getDrawableState()).anyMatch(s -> s == R.attr.playing));
        assertEquals(1, SharedPreferencesHelper.getIntValue(activity, "Num plays"));
        play.performClick();
        assertFalse(Arrays.stream(play.getDrawableState()).anyMatch(s -> s == R.attr.playing));

        // Sharing goes through the chooser; the inner send intent carries the new file's Uri as
        // its stream.
        activity.findViewById(R.id.share_button).performClick();
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(made), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, SharedPreferencesHelper.getIntValue(activity, "Num shares"));
    }

    @Test
    public void aSilentRecordingFailsAndLeavesNoRecording() throws Exception {
        MainActivity activity = launch(null);
        List<File> before = recordings();
        // Reads report 0 bytes, so the roughly 100 ms take below captures nothing.
        micSource(false);
        RecordButton record = activity.findViewById(R.id.record_button);
        record.performClick();
        Thread.sleep(100);
        record.performClick();
        awaitProcessing(record);
        assertFalse(record.isRecording());
        // The empty take is rejected with a toast and a tracked failure, and no file or counter
        // change is left behind.
        assertEquals(activity.getString(R.string.error_recording_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(tracked("Working fail - RECORDING_TO_SHORT"));
        assertEquals(before, recordings());
        assertEquals(0, SharedPreferencesHelper.getIntValue(activity, "Num records"));

        // With no recording made, play records a failure instead of starting playback.
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(tracked("Working fail - PLAY_NULL_RECORDING"));
    }

    @Test
    public void aProVoiceOpensTheInAppScreenUntilAllVoicesIsBought() {
        MainActivity activity = launch(null);
        Spinner voices = activity.findViewById(R.id.voice_spinner);
        // DRUNK is a paid voice: its label ends in (PRO) until ALL_VOICES is bought.
        int drunk = VoiceEffect.getAllVoiceEffects().indexOf(VoiceEffect.DRUNK);
        assertTrue(voices.getItemAtPosition(drunk).toString().endsWith("(PRO)"));
        voices.setSelection(drunk);
        shadowOf(getMainLooper()).idle();
        // Picking a locked voice opens the in-app screen, marked as coming from the voice list,
        // and moves the spinner back to position 0.
        Intent inApp = nextStarted(activity);
        assertEquals(InAppProductListActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("Voice list", inApp.getStringExtra("comesFrom"));
        assertEquals(0, voices.getSelectedItemPosition());

        InAppManager.savePurchase(activity, Constants.InApp.ALL_VOICES);
        // Pausing and resuming makes the activity read purchases again and relabel the spinner.
        controller.pause().resume();
        assertFalse(voices.getItemAtPosition(drunk).toString().contains("PRO"));
        voices.setSelection(drunk);
        shadowOf(getMainLooper()).idle();
        // Once the voices are bought, selecting this one starts nothing and the selection stays.
        assertNull(nextStarted(activity));
        assertEquals(drunk, voices.getSelectedItemPosition());
    }

    @Test
    public void putsTheVoiceOnAPickedVideoWithinTheRollingTrial() throws Exception {
        MainActivity activity = launch(null);
        File video = new File(activity.getCacheDir(), "picked.mp4");
        // Needs an ffmpeg binary on the PATH; it writes a one-second 64 by 64 test pattern clip
        // with a 440 Hz tone, and the exit code must be 0.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-pix_fmt", "yuv420p", "-shortest", video.getAbsolutePath())
                .inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        List<File> before = recordings();

        Button loadVideo = activity.findViewById(R.id.load_input_mode_button);
        loadVideo.performClick();
        Intent pick = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the picker's result straight back to the activity, with the clip's file Uri as its
        // data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        RecordButton record = activity.findViewById(R.id.record_button);
        // Loading begins as soon as the result arrives; processing ends with a new .mp4 in the
        // folder.
        assertTrue(record.isLoading());
        awaitProcessing(record);
        File made = newRecording(before);
        assertTrue(made.getName().endsWith(".mp4"));
        assertTrue(made.length() > 0);
        assertTrue(SharedPreferencesHelper.getBooleanValue(activity, "VIDEO_USED"));
        // The trial counts this one video in its current period.
        assertEquals(1, RollingTrialManager.getNumTimesVideoUsedCurrentPeriod(activity));
        assertTrue(tracked("Working success - VIDEO"));

        // A picked video whose path can't be found
        loadVideo.performClick();
        // A content Uri with no media row behind it cannot be turned into a path, so loading fails
        // with a toast and a tracked failure and the button stops loading.
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        assertEquals(activity.getString(R.string.error_loading_video), ShadowToast.getTextOfLatestToast());
        assertTrue(tracked("Working fail - NULL_LOADED_VIDEO_PATH"));
        assertFalse(record.isLoading());

        // The fifth video of the period is the last one: then the in-app screen is offered instead
        for (int i = 1; i < 5; i++) {
            // One use above plus four here makes five uses in the current period.
            RollingTrialManager.trackVideoUsed(activity);
        }
        loadVideo.performClick();
        // At five uses the load button shows a dialog instead of the picker.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent inApp = nextStarted(activity);
        assertEquals(InAppProductListActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("Video dialog", inApp.getStringExtra("comesFrom"));
        // The dialog path started only the in-app screen, with no picker.
        assertNull(nextStarted(activity));

        // A new period starts when the current one has ended
        SharedPreferencesHelper.saveLongValue(activity, "endTrialPeriodTimestamp123", 1);
        // The end timestamp of 1 ms lies far in the past, so this load opens a new period, resets
        // the count to 0 and brings up the picker.
        loadVideo.performClick();
        assertEquals(Intent.ACTION_PICK, nextStarted(activity).getAction());
        assertEquals(0, RollingTrialManager.getNumTimesVideoUsedCurrentPeriod(activity));

        // With the video feature bought, there is no limit
        for (int i = 0; i < 5; i++) {
            RollingTrialManager.trackVideoUsed(activity);
        }
        // Five uses again, yet with VIDEO_SUPPORT bought the picker still opens.
        InAppManager.savePurchase(activity, Constants.InApp.VIDEO_SUPPORT);
        loadVideo.performClick();
        assertEquals(Intent.ACTION_PICK, nextStarted(activity).getAction());
    }

    @Test
    public void toolbarButtonsAndOptionsMenuOpenTheirScreens() {
        MainActivity activity = launch(null);
        Button count = activity.findViewById(R.id.count_voices_button);
        // The count button shows how many files the Helium folder holds.
        assertEquals(String.valueOf(recordings().size()), count.getText().toString());
        count.performClick();
        assertEquals(RecordingsListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        activity.findViewById(R.id.inapp_button).performClick();
        // The in-app button labels its launch with the comesFrom extra.
        assertEquals("Actionbar button", nextStarted(activity).getStringExtra("comesFrom"));

        // The options menu lives on the toolbar; performIdentifierAction runs an item as a tap
        // would.
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_list_sounds_activity, 0);
        assertEquals(RecordingsListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        menu.performIdentifierAction(R.id.action_inapp_activity, 0);
        assertEquals(InAppProductListActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        activity.findViewById(R.id.ideas_button).performClick();
        MaterialDialog ideas = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(ideas.isShowing());
        // The ideas dialog lists every entry of the ideas string array.
        assertEquals(activity.getResources().getStringArray(R.array.ideas_for_new_record).length, ideas.getListView().getAdapter().getCount());

        // Without ads there is no way into the in-app screen from here
        InAppManager.savePurchase(activity, Constants.InApp.NO_ADS);
        // Relaunching is needed for the purchase to change the toolbar: the button is GONE and the
        // in-app menu item is removed, while the list item remains.
        activity = launch(null);
        assertEquals(View.GONE, activity.findViewById(R.id.inapp_button).getVisibility());
        menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        assertNull(menu.findItem(R.id.action_inapp_activity));
        assertNotNull(menu.findItem(R.id.action_list_sounds_activity));
    }

    @Test
    public void showsTheRecordTipOnceThenTheListenTipAndTracksTrialNotificationLaunches() {
        MainActivity first = launch(null);
        // On the first launch a single card is shown and there is no tip with a button; nothing is
        // tracked as a push click.
        assertEquals(1, ((LinearLayout) first.findViewById(R.id.card_container)).getChildCount());
        assertNull(first.findViewById(com.github.johnpersano.supertoasts.R.id.button));
        assertFalse(tracked("Push notification clicked"));

        // The comesFrom extra marks a launch from the rolling-trial reminder, and it is tracked
        // with its id.
        MainActivity second = launch(new Intent().putExtra("comesFrom", "videoReminder"));
        assertTrue(tracked("Push notification clicked {Push id=videoReminder}"));
        // The listen tip's button opens the in-app screen with the listen-to-the-team flag set.
        second.findViewById(com.github.johnpersano.supertoasts.R.id.button).performClick();
        Intent inApp = nextStarted(second);
        assertEquals(InAppProductListActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("Tip Listen to the team", inApp.getStringExtra("comesFrom"));
        assertTrue(inApp.getBooleanExtra("key_listen_to_the_team", false));

        // The listen tip shows three times at most
        launch(null);
        // Launches two, three and four show the listen tip, the fourth checked here; the fifth
        // shows none.
        assertNotNull(launch(null).findViewById(com.github.johnpersano.supertoasts.R.id.button));
        assertNull(launch(null).findViewById(com.github.johnpersano.supertoasts.R.id.button));
    }
}
