package com.daltetro.heliumvoicechanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetro.heliumcore.CouponValidationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs only in the Amazon build (mvn test -Pamazon): the manifest names AmazonApplication and
 * src/amazon/res gives the drawer its own rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonMainActivityTest {

    private static Intent clickDrawerRow(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerShowsFourRowsAndEachRunsWhatItsTitleSays() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(AmazonApplication.class, app.getClass());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(((TextView) drawer.getAdapter().getView(i, null, drawer)
                    .findViewById(R.id.nav_drawer_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Copy link", "Redeem coupon", "Contact us", "Rate us"), titles);

        assertNull(clickDrawerRow(activity, 0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.market_url), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(CouponValidationActivity.class.getName(),
                clickDrawerRow(activity, 1).getComponent().getClassName());

        Intent email = clickDrawerRow(activity, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + activity.getString(R.string.support_email), email.getDataString());

        assertNull(clickDrawerRow(activity, 3));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog"));
    }
}
