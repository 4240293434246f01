/*
 * Drives ServerAnnouncementManager against a local AnnouncementServer that serves a JSON list of
 * entries, then checks which entry ends up in the DialogFullScreen stored under the fragment tag
 * "dialog". Each test starts its own server, and the @After hook stops it. Fetching is
 * asynchronous, so await keeps idling the main looper and polling until a dialog appears. The
 * tests cover the launch-screen path, the filtering of entries by their fields and stored counts,
 * and a sweet-moment entry that is held until the manager is asked to show it.
 */
package com.daltetro.heliumcore.announce;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.daltetro.heliumvoicechanger.MainActivity;
import com.daltetro.stubs.AnnouncementServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ServerAnnouncementManagerTest {
    static final String URL = "http://announcements.example/helium-audio/push-dialog/push_notifications.json";

    /**
     * Held in a field so stopServer can shut it down even when an assertion fails partway through
     * a test.
     */
    private AnnouncementServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    static String entry(String id, String extra) {
        return "{\"id\":\"" + id + "\",\"enabled\":true,\"blocking\":false,\"title\":\"T\",\"text\":\"text " + id
                + "\",\"uri\":\"https://example.com/" + id + "\",\"lessThanVersionCode\":2,"
                + "\"moreThanVersionCode\":0,\"numTimesShowUntilOK\":1" + extra + "}";
    }

    /** Idles the main looper until the condition gives a value. */
    static <T> T await(Callable<T> condition) throws Exception {
        // There are at most 250 rounds with a 20 ms sleep each, about five seconds in all. Each
        // round runs the callbacks posted to the main looper, and a null result means "not yet".
        for (int i = 0; i < 250; i++) {
            shadowOf(getMainLooper()).idle();
            T value = condition.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out");
    }

    static DialogFullScreen shownDialog(Activity activity) {
        return (DialogFullScreen) activity.getFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void mainScreenShowsTheServersAnnouncementWhoseButtonOpensItsUri() throws Exception {
        server = AnnouncementServer.start("[" + entry("news", "") + "]");
        Context app = RuntimeEnvironment.getApplication();
        // Starting MainActivity with the launcher intent checks that a normal launch fetches and
        // shows the announcement without the test calling the manager.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        DialogFullScreen dialog = await(() -> shownDialog(activity));

        TextView message = (TextView) dialog.getDialog().findViewById(R.id.full_screen_dialog_message);
        assertEquals("text news", message.getText().toString());
        ImageView icon = (ImageView) dialog.getDialog().findViewById(R.id.full_screen_dialog_icon);
        // The entry names no packageName, and the dialog shows the launcher icon.
        assertEquals(R.drawable.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        dialog.getDialog().findViewById(R.id.full_screen_dialog_button).performClick();
        // The button starts a view of the entry's uri, and because the entry is non-blocking the
        // dialog is gone once the looper runs.
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(getMainLooper()).idle();
        assertNull(shownDialog(activity));
        controller.destroy();
    }

    @Test
    public void skipsFilteredEntriesAndShowsTheFirstThatPasses() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Marking this package as installed makes the "installed" entry, which names it, be
        // skipped.
        PackageInfo hooks = new PackageInfo();
        hooks.packageName = "com.hooks.android";
        shadowOf(activity.getPackageManager()).installPackage(hooks);
        // Stores a count of 1 under "dialogShown" plus the id "seen", equal to that entry's
        // numTimesShowUntilOK of 1, so "seen" is skipped.
        SharedPreferencesHelper.saveIntValue(activity, "dialogShownseen", 1);
        // In order: "disabled" fails on enabled, "newer" raises the lower version bound to 1 and
        // is expected to fail, "installed" and "seen" are excluded as set up above, and "later"
        // needs 5 uses. "warping" is the first entry to pass, so "last" is never shown.
        server = AnnouncementServer.start("["
                + entry("disabled", "").replace("\"enabled\":true", "\"enabled\":false") + ","
                + entry("newer", "").replace("\"moreThanVersionCode\":0", "\"moreThanVersionCode\":1") + ","
                + entry("installed", ",\"packageName\":\"com.hooks.android\"") + ","
                + entry("later", ",\"showAfterNumUses\":5") + ","
                + entry("seen", "") + ","
                + entry("warping", ",\"packageName\":\"com.daltetro.heliumvideochanger.warping\","
                        + "\"blockingIfPackageNameNotInstalled\":true") + ","
                + entry("last", "") + "]");

        ServerAnnouncementManager manager = new ServerAnnouncementManager(activity, URL, activity.getFragmentManager());
        manager.registerBus();
        // This flag is true before a check and false once a dialog has been shown.
        assertTrue(manager.shouldCheckAnnouncement());
        manager.checkAnnouncement();
        DialogFullScreen dialog = await(() -> shownDialog(activity));
        assertFalse(manager.shouldCheckAnnouncement());

        TextView message = (TextView) dialog.getDialog().findViewById(R.id.full_screen_dialog_message);
        assertEquals("text warping", message.getText().toString());
        ImageView icon = (ImageView) dialog.getDialog().findViewById(R.id.full_screen_dialog_icon);
        // An entry naming the warping package gets that package's promo icon instead of the
        // launcher icon.
        assertEquals(R.drawable.promo_app_warping, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Blocking while the promoted app is missing: the button opens the uri and the dialog stays.
        assertFalse(dialog.isCancelable());
        // Because the promoted package is not installed and the entry is blocking if it is
        // missing, the button opens the uri as ACTION_VIEW, the dialog stays showing, and the
        // shown count for "warping" becomes 1.
        dialog.getDialog().findViewById(R.id.full_screen_dialog_button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/warping", opened.getDataString());
        shadowOf(getMainLooper()).idle();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(1, SharedPreferencesHelper.getIntValue(activity, "dialogShownwarping"));
        // Every test here calls registerBus before checkAnnouncement and unregisterBus at the end.
        manager.unregisterBus();
    }

    @Test
    public void holdsASweetMomentEntryUntilAskedAndShowsItOnce() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        server = AnnouncementServer.start("[" + entry("sweet", ",\"sweetMoment\":true") + "]");
        ServerAnnouncementManager manager = new ServerAnnouncementManager(activity, URL, activity.getFragmentManager());
        manager.registerBus();
        manager.checkAnnouncement();

        // Each round first asserts that nothing has appeared unprompted, then asks for the sweet
        // moment. The held entry only appears after the fetch has finished.
        DialogFullScreen dialog = await(() -> {
            assertNull("a sweet-moment entry is held, not shown", shownDialog(activity));
            manager.showDialogInSweetMomentIfNeeded(activity);
            shadowOf(getMainLooper()).idle();
            return shownDialog(activity);
        });
        // The sweet-moment entry is non-blocking, so its dialog can be cancelled and the button
        // dismisses it.
        assertTrue(dialog.isCancelable());
        dialog.getDialog().findViewById(R.id.full_screen_dialog_button).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shownDialog(activity));

        // A second request shows nothing, because the entry has already reached its one OK.
        manager.showDialogInSweetMomentIfNeeded(activity);
        shadowOf(getMainLooper()).idle();
        assertNull(shownDialog(activity));
        manager.unregisterBus();
    }
}
