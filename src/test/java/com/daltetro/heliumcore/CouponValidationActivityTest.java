/*
 * Robolectric tests of the coupon screen. launch builds it with an optional code extra, and
 * validate types a code, taps the button and pumps the main looper until the button is enabled
 * again. owned then reads the grants back through InAppManager. The appoftheday code succeeds with
 * no server running, while other codes need the CouponServer stub started on a temporary file of
 * coupon lines. With no stub running, the request fails and the screen reports overloaded servers.
 */
package com.daltetro.heliumcore;

import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_VOICES;
import static com.daltetro.heliumcore.config.Constants.InApp.NO_ADS;
import static com.daltetro.heliumcore.config.Constants.InApp.VIDEO_SUPPORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.daltetro.heliumcore.inapp.InAppFeature;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import com.daltetro.stubs.CouponServer;

@RunWith(RobolectricTestRunner.class)
public class CouponValidationActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CouponValidationActivity activity;

    private void launch(String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponValidationActivity.class);
        // setup takes the screen through create, start and resume, so the code extra has reached
        // the text field when launch returns.
        activity = Robolectric.buildActivity(CouponValidationActivity.class, intent.putExtra("code", code))
                .setup().get();
    }

    /** Types the code, taps validate and waits until the screen has the answer. */
    private void validate(String code) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.etcode)).setText(code);
        Button validate = (Button) activity.findViewById(R.id.btValidate);
        validate.performClick();
        // The button stays disabled while a request runs. The loop allows at most 500 rounds of 10
        // ms, about five seconds, sleeping so background work can finish and idling the looper so
        // its result gets posted.
        for (int i = 0; i < 500 && !validate.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Validate", validate.getText().toString());
    }

    private String heading(InAppFeature feature) {
        return activity.getString(feature.getHeadingPromoResId());
    }

    private boolean owned(InAppFeature feature) {
        return InAppManager.isFeaturePurchased(activity, feature);
    }

    @Test
    public void appOfTheDayUnlocksVideoVoicesAndNoAdsAndListsThem() throws InterruptedException {
        // The extra has spaces around the code, and the field shows it trimmed.
        launch(" appoftheday ");
        assertEquals("appoftheday", ((EditText) activity.findViewById(R.id.etcode)).getText().toString());

        validate("appoftheday");
        // This code grants three features but not the all-features product.
        assertTrue(owned(VIDEO_SUPPORT) && owned(ALL_VOICES) && owned(NO_ADS));
        assertFalse(owned(ALL_FEATURE));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the header, then one line per granted feature's heading in this order,
        // then a blank line and a footer used only for this code.
        assertEquals(activity.getString(R.string.coupon_dialog_message_header)
                + "\n- " + heading(VIDEO_SUPPORT) + "\n- " + heading(ALL_VOICES) + "\n- " + heading(NO_ADS)
                + "\n\n" + activity.getString(R.string.coupon_dialog_message_footer_appoftheday),
                shadowOf(dialog).getMessage().toString());

        // Confirming the dialog finishes the screen once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherCodesAreCheckedByTheCouponServer() throws Exception {
        File data = folder.newFile("coupons.txt");
        // Each line of the stub's file holds a code and the product id it grants. The test types
        // "voices" in lower case and still matches the "VOICES" line.
        Files.write(data.toPath(), Collections.singletonList("VOICES feature.all_voices"), StandardCharsets.UTF_8);
        HttpServer server = CouponServer.start(data);
        try {
            launch(null);
            // An unknown code and an empty field each end in a toast, and the screen stays usable
            // for the next try.
            validate("nope");
            assertEquals("The coupon code is not valid", ShadowToast.getTextOfLatestToast());

            validate("");
            assertEquals("Insert a coupon code", ShadowToast.getTextOfLatestToast());

            validate("voices");
            assertTrue(owned(ALL_VOICES));
            assertFalse(owned(VIDEO_SUPPORT) || owned(NO_ADS));
            assertEquals(activity.getString(R.string.coupon_dialog_message_header) + "\n- " + heading(ALL_VOICES)
                    + "\n\n" + activity.getString(R.string.coupon_dialog_message_footer),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // stop(0) closes the stub at once, even after a failed assertion, so no later test
            // finds it still listening.
            server.stop(0);
        }
    }

    @Test
    public void withTheServerDownTheServersAreOverloaded() throws InterruptedException {
        // No stub runs here, so the request cannot connect; the screen shows the overloaded
        // message for that failure and grants nothing.
        launch(null);
        validate("voices");
        assertEquals("It seems our servers are overloaded or there is a problem with the connection. "
                + "Please try again later", ShadowToast.getTextOfLatestToast());
        assertFalse(owned(ALL_VOICES));
    }
}
