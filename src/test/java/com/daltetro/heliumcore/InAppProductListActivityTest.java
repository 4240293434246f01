/*
 * Robolectric tests of the in-app product list. launch sends AsyncTasks to a paused executor,
 * builds the screen, then runs the queued tasks and idles the main looper. This way the demo audio
 * copy and the price lookup have finished before any check. Purchases go through the
 * PlayBillingService stub, which declines unless approveNextPurchase named the product. The tests
 * read the outcome from the TrackingWrap log, from InAppManager and from the button labels.
 */
package com.daltetro.heliumcore;

import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE_WHEN_VIDEO_PURCHASED;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_VOICES;
import static com.daltetro.heliumcore.config.Constants.InApp.NO_ADS;
import static com.daltetro.heliumcore.config.Constants.InApp.VIDEO_SUPPORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.daltetro.heliumcore.widget.PlayButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InAppProductListActivityTest {
    /**
     * Holds AsyncTasks instead of running them, so the test decides when background work happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    private ActivityController<InAppProductListActivity> launch(Intent intent) {
        // Set before the build, because the screen starts its tasks while it is being created.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<InAppProductListActivity> controller =
                Robolectric.buildActivity(InAppProductListActivity.class, intent).setup();
        // The AsyncTasks (assets copy, prices) and what they post back to the screen
        background.runAll();
        // Runs what the finished tasks posted to the main thread, such as updated labels and the
        // demo playback.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * comesFrom chooses the heading at the top of the list, as each test checks.
     */
    private static Intent intent(String comesFrom) {
        return new Intent(RuntimeEnvironment.getApplication(), InAppProductListActivity.class)
                .putExtra("comesFrom", comesFrom);
    }

    private static String text(InAppProductListActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean playing(PlayButton button) {
        // A PlayButton reports playback by having R.attr.playing in its drawable state.
        return Arrays.stream(button.getDrawableState()).anyMatch(s -> s == R.attr.playing);
    }

    private static boolean tracked(String event) {
        // Tracked events are read back from log lines written under the TrackingWrap tag; a
        // substring match is enough here.
        return ShadowLog.getLogsForTag("TrackingWrap").stream().anyMatch(l -> l.msg.contains(event));
    }

    @Test
    public void opensWithTheFeaturesCopiesAndPlaysTheDemosBuysThroughTheStoreAndLeavesOnBack() {
        File audioDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "inapp-audio");
        // Robolectric's media player plays the sources it is told of; a long duration keeps them
        // playing while the screen's animations move the clock on
        for (String name : new String[] {"all.mp3", "video.mp3"}) {
            // Registers each demo path with the shadow player: a 60000 ms duration and no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(audioDir, name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // key_listen_to_the_team makes the screen start the all.mp3 demo once the copy has
        // finished, which the big button then shows.
        InAppProductListActivity activity = launch(intent("Voice list")
                .putExtra("key_listen_to_the_team", true)).get();

        assertEquals(activity.getString(R.string.in_app_heading_from_voice), text(activity, R.id.list_inapp_top_title));
        for (int id : new int[] {R.id.list_inapp_btn_all, R.id.list_inapp_btn_all_voices,
                R.id.list_inapp_btn_video, R.id.list_inapp_btn_no_ads}) {
            // Nothing is owned in a fresh test, so every buy button reads Buy and is enabled.
            assertEquals("Buy", text(activity, id));
            assertTrue(activity.findViewById(id).isEnabled());
        }

        // The demo audios are copied on first open, and "listen to the team" plays all.mp3 once copied
        for (String name : new String[] {"all.mp3", "all_in_one.mp3", "all_voices.mp3", "video.mp3", "no_ads.mp3"}) {
            // A length above 0 shows each file was actually written, not just created empty.
            assertTrue(name, new File(audioDir, name).length() > 0);
        }
        // The finished copy is recorded under copiedAudiov2 through SharedPreferencesHelper.
        assertTrue(SharedPreferencesHelper.getBooleanValue(activity, "copiedAudiov2"));
        PlayButton big = (PlayButton) activity.findViewById(R.id.list_inapp_play_all_voices_big);
        assertTrue(playing(big));
        // A click on a playing button stops it; the video demo starts on one click and stops on
        // the next.
        big.performClick();
        assertFalse(playing(big));
        PlayButton video = (PlayButton) activity.findViewById(R.id.list_inapp_play_video);
        video.performClick();
        assertTrue(playing(video));
        video.performClick();
        assertFalse(playing(video));

        // The store answers unpaid: nothing becomes owned
        activity.findViewById(R.id.list_inapp_btn_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tracked("Purchase cancelled"));
        assertFalse(InAppManager.isFeaturePurchased(activity, VIDEO_SUPPORT));
        // After the cancelled purchase, the button still reads Buy.
        assertEquals("Buy", text(activity, R.id.list_inapp_btn_video));

        // No survey and no video ad is ready, so back leaves the screen
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPurchaseTheStoreApprovesBecomesOwned() {
        ActivityController<InAppProductListActivity> controller = launch(intent("Menu"));
        InAppProductListActivity activity = controller.get();
        assertEquals(activity.getString(R.string.in_app_heading_general), text(activity, R.id.list_inapp_top_title));

        // Approves only the next purchase of this product id, which the click below uses up.
        PlayBillingService.approveNextPurchase(NO_ADS.getProductId());
        activity.findViewById(R.id.list_inapp_btn_no_ads).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store's purchase screen covered this one and hands back to it
        controller.pause().resume();
        // These checks come after the resume, so they see the result the store handed back.
        assertTrue(tracked("Purchase successful"));
        assertTrue(InAppManager.isFeaturePurchased(activity, NO_ADS));
        assertEquals(activity.getString(R.string.toast_after_purchase), ShadowToast.getTextOfLatestToast());
        Button noAds = (Button) activity.findViewById(R.id.list_inapp_btn_no_ads);
        assertEquals("Purchased", noAds.getText().toString());
        assertFalse(noAds.isEnabled());
        // Only the bought product changes; the video row still sells.
        assertEquals("Buy", text(activity, R.id.list_inapp_btn_video));
    }

    @Test
    public void withVideoOwnedTheAllRowSellsTheReducedAllAndTheTitleFollowsTheVideoEntries() {
        // Video is saved as owned before the screen opens, so the rows are built with it already
        // purchased.
        InAppManager.savePurchase(RuntimeEnvironment.getApplication(), VIDEO_SUPPORT);
        ActivityController<InAppProductListActivity> controller = launch(intent("Video dialog"));
        InAppProductListActivity activity = controller.get();
        assertEquals(activity.getString(R.string.in_app_heading_from_video), text(activity, R.id.list_inapp_top_title));
        assertEquals("Purchased", text(activity, R.id.list_inapp_btn_video));

        // With video owned, the all row sells ALL_FEATURE_WHEN_VIDEO_PURCHASED, so the approval
        // has to name that product id.
        PlayBillingService.approveNextPurchase(ALL_FEATURE_WHEN_VIDEO_PURCHASED.getProductId());
        activity.findViewById(R.id.list_inapp_btn_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        assertTrue(InAppManager.isFeaturePurchased(activity, ALL_FEATURE_WHEN_VIDEO_PURCHASED));
        // Owning that product also counts as owning ALL_VOICES in InAppManager.
        assertTrue(InAppManager.isFeaturePurchased(activity, ALL_VOICES));
        assertEquals("Purchased", text(activity, R.id.list_inapp_btn_all));
    }
}
