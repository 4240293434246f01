/*
 * Robolectric tests of the rate-me dialog. One test checks that the timer asks only once both the
 * days limit and the starts limit are reached, and that it stays quiet after "No, thanks". The
 * other checks that a low rating leads to a feedback mail instead of a store page. The tests set
 * the timer's state by writing its preferences directly with startedBefore, open the dialog
 * through RateMeHelper and press its buttons. They then call shownRateDialog, which drains the
 * main looper before looking the fragment up. Tracked events are checked through the logcat lines
 * that the TrackingWrap stub writes and ShadowLog keeps.
 */
package com.daltetro.rateme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RatingBar;

import com.daltetro.heliumcore.util.RateMeHelper;
import com.daltetro.libraryrateme.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RateMeDialogTest {

    /** Makes the timer's record as if the first start was daysAgo days ago and it counted starts. */
    static void startedBefore(Context context, int daysAgo, int starts) {
        // Writes straight into the "rateme" preferences with commit, so the values are stored
        // before the next assertion runs. For example, daysAgo 10 sets first_start to now minus
        // 864,000,000 ms.
        context.getSharedPreferences("rateme", Context.MODE_PRIVATE).edit()
                .putLong("first_start", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo))
                .putInt("start_count", starts).commit();
    }

    static RateMeDialog shownRateDialog(Activity activity) {
        // Runs the tasks queued on the main looper first, because fragment transactions from
        // showing and dismissing the dialog are posted there. Without this step the fragment would
        // not be found yet after showing, or would still be found after a close.
        shadowOf(getMainLooper()).idle();
        // Gives null when no fragment with the tag "dialog" is attached, which the tests take to
        // mean the dialog is closed.
        return (RateMeDialog) activity.getFragmentManager().findFragmentByTag("dialog");
    }

    static boolean tracked(String event) {
        // Matches whole messages, so the event text must equal "Event: " plus Event.toString():
        // the name, then the properties in insertion order. This finds nothing unless the tracking
        // config includes the LOGCAT trace, since the stub logs only then.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TrackingWrap")) {
            if (item.msg.equals("Event: " + event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void timerWaitsForDaysAndStartsAndStopsOnAnAnswer() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Nine starts ten days ago is one start short, so with both limits at 10 the dialog must
        // not show yet.
        startedBefore(activity, 10, 9);
        assertFalse(RateMeDialogTimer.shouldShowRateDialog(activity, 10, 10));
        // The test expects this one more start to bring the count up to the limit, so the next
        // check passes.
        RateMeDialogTimer.onStart(activity);
        assertTrue(RateMeDialogTimer.shouldShowRateDialog(activity, 10, 10));
        // Twenty starts but only nine days: the days limit alone must still hold the dialog back.
        startedBefore(activity, 9, 20);
        assertFalse(RateMeDialogTimer.shouldShowRateDialog(activity, 10, 10));

        // Closing asks again later: the count starts over.
        startedBefore(activity, 11, 10);
        RateMeHelper.showDialogRateMe(activity, true);
        shownRateDialog(activity).getDialog().findViewById(R.id.buttonClose).performClick();
        assertNull(shownRateDialog(activity));
        RateMeDialogTimer.onStart(activity);
        assertFalse(RateMeDialogTimer.shouldShowRateDialog(activity, 10, 10));

        // "No, thanks" stops it for good.
        startedBefore(activity, 11, 10);
        RateMeHelper.showDialogRateMe(activity, true);
        shownRateDialog(activity).getDialog().findViewById(R.id.buttonThanks).performClick();
        // Thirty days and thirty starts are well past both limits, so only the "No, thanks" answer
        // can keep the dialog from showing.
        startedBefore(activity, 30, 30);
        assertFalse(RateMeDialogTimer.shouldShowRateDialog(activity, 10, 10));
    }

    @Test
    public void lowRatingOffersFeedbackByEmail() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RateMeHelper.showDialogRateMe(activity, false);
        RateMeDialog dialog = shownRateDialog(activity);
        ((RatingBar) dialog.getDialog().findViewById(R.id.ratingBar)).setRating(2);
        // Two stars must count as low: Rate me then has to close the dialog and start no activity,
        // and a feedback offer must appear instead.
        dialog.getDialog().findViewById(R.id.buttonRateMe).performClick();
        assertNull(shownRateDialog(activity));
        assertNull("no store page for a low rating", shadowOf(activity).getNextStartedActivity());

        // The feedback offer is a plain AlertDialog, not the fragment, so the test reaches it as
        // the latest dialog that ShadowAlertDialog recorded.
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        feedback.findViewById(R.id.buttonYes).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, and the assertions check
        // that wrapped intent.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + activity.getString(com.daltetro.heliumcore.R.string.support_email),
                email.getDataString());
        // The event name is "Rate App", and its properties in insertion order record the button
        // and a low rating with feedback taken.
        assertTrue(tracked("Rate App {Button=Rate App, Rating=Low - With Feedback}"));

        // The rating is not set this round; the test relies on Rate me leading to a feedback offer
        // again, which it then cancels.
        RateMeHelper.showDialogRateMe(activity, true);
        shownRateDialog(activity).getDialog().findViewById(R.id.buttonRateMe).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonCancel).performClick();
        // Drains the main looper so that anything the Cancel click queued has run before the
        // checks.
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivity removes each intent it returns, so the mail intent read earlier
        // is gone and null here means Cancel started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Cancel is recorded as an Interruption property rather than a Button property, together
        // with the Without Feedback rating.
        assertTrue(tracked("Rate App {Interruption=Rate App, Rating=Low - Without Feedback}"));
    }
}
