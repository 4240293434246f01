/*
 * Robolectric tests of the main screen's drawer and of the rate dialog, with static helpers that
 * AmazonMainActivityTest reuses. launch starts MainActivity from the package's launch intent and
 * idles the main looper. clickDrawerRow clicks a row and returns the next started intent or null,
 * and rateDialog finds the fragment tagged "dialog". tracked matches whole "Event: ..." lines in
 * the TrackingWrap log. The rate test seeds the "rateme" preferences that RateMeDialogTimer reads,
 * so the dialog is due on the first start.
 */
package com.daltetro.heliumcore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;

import com.daltetro.core.invitefriends.InviteFriendsActivity;
import com.daltetro.heliumvoicechanger.MainActivity;
import com.daltetro.rateme.RateMeDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAwareMainActivityTest {

    static ActivityController<MainActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling runs what the screen posted during setup, such as showing a rate dialog that is
        // due.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static boolean tracked(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingWrap")) {
            // An exact match: the event name followed by its parameters in braces, exactly as each
            // test writes them.
            if (item.msg.equals("Event: " + event)) {
                return true;
            }
        }
        return false;
    }

    static Intent clickDrawerRow(Activity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // The row view is built from the adapter only to pass it to the listener; the position
        // also serves as the id.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(getMainLooper()).idle();
        // Pops the intent, so the next call sees only what its own click started; the result is
        // null when the row started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static RateMeDialog rateDialog(Activity activity) {
        // The fragment is added through the main looper, so the looper is idled before the lookup.
        shadowOf(getMainLooper()).idle();
        return (RateMeDialog) activity.getFragmentManager().findFragmentByTag("dialog");
    }

    private static void rate(RateMeDialog dialog, float stars) {
        ((RatingBar) dialog.getDialog().findViewById(com.daltetro.libraryrateme.R.id.ratingBar)).setRating(stars);
        dialog.getDialog().findViewById(com.daltetro.libraryrateme.R.id.buttonRateMe).performClick();
    }

    @Test
    public void drawerRowsRunTheirActions() {
        MainActivity activity = launch().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Six rows here, where the AmazonApplication build has four.
        assertEquals(6, drawer.getAdapter().getCount());
        String marketUrl = activity.getString(R.string.market_url);

        Intent pro = clickDrawerRow(activity, 0);
        assertEquals(InAppProductListActivity.class.getName(), pro.getComponent().getClassName());
        // comesFrom tells the product list that it was opened from the menu.
        assertEquals("Menu", pro.getStringExtra("comesFrom"));

        Intent invite = clickDrawerRow(activity, 1);
        assertEquals(InviteFriendsActivity.class.getName(), invite.getComponent().getClassName());
        // The invite screen is built from the captured intent; on setup it starts a share and
        // finishes itself.
        InviteFriendsActivity inviteScreen = Robolectric.buildActivity(InviteFriendsActivity.class, invite).setup().get();
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, with the store URL as
        // its text.
        Intent share = shadowOf(inviteScreen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(marketUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(inviteScreen.isFinishing());

        assertNull(clickDrawerRow(activity, 2));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(marketUrl, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.toast_after_copy_url), ShadowToast.getTextOfLatestToast());
        assertTrue(tracked("Share App {Button=Copy link}"));

        assertEquals(CouponValidationActivity.class.getName(),
                clickDrawerRow(activity, 3).getComponent().getClassName());

        Intent email = clickDrawerRow(activity, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + activity.getString(R.string.support_email), email.getDataString());
        assertTrue(tracked("Contact us {}"));

        // The last row starts no screen; it shows the rate dialog instead.
        assertNull(clickDrawerRow(activity, 5));
        assertNotNull(rateDialog(activity));
    }

    @Test
    public void rateDialogComesWhenDueAndFromTheDrawerAndHighRatingsOpenTheStore() {
        // commit writes synchronously, so the values are stored before launch. The first start is
        // 11 days back, and with the start that launch counts there are 10 starts, which makes the
        // dialog due at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("rateme", Context.MODE_PRIVATE).edit()
                .putLong("first_start", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11))
                .putInt("start_count", 9).commit();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // Five stars counts as High and opens the package's store page, and the event names the
        // interruption as the source.
        rate(rateDialog(activity), 5);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.daltetro.heliumvoicechanger", store.getDataString());
        assertTrue(tracked("Rate App {Interruption=Rate App, Rating=High}"));

        // Rated: the next start does not ask again, but the drawer entry still opens it.
        controller.stop().start();
        assertNull(rateDialog(activity));
        clickDrawerRow(activity, 5);
        // Four stars also counts as High; this time the event names the button as the source, and
        // the same store URL opens.
        rate(rateDialog(activity), 4);
        assertEquals(store.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(tracked("Rate App {Button=Rate App, Rating=High}"));
    }
}
