/*
 * Starts the main screen through MenuAwareMainActivityTest's static helpers and checks the four
 * drawer rows of the build that runs with AmazonApplication. It reads each row's title from the
 * adapter's views, then clicks every row and checks what the click leaves behind: a clipboard
 * entry, a started screen, an email intent carried inside the started intent, or a shown dialog.
 * The first assertion stops the test at once when a different application class is in use.
 */
package com.daltetro.heliumcore;

import static com.daltetro.heliumcore.MenuAwareMainActivityTest.clickDrawerRow;
import static com.daltetro.heliumcore.MenuAwareMainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.daltetro.heliumvoicechanger.AmazonApplication;
import com.daltetro.heliumvoicechanger.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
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

    @Test
    public void drawerShowsFourRowsAndEachRunsWhatItsTitleSays() {
        assertEquals(AmazonApplication.class, RuntimeEnvironment.getApplication().getClass());
        MainActivity activity = launch().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<String>();
        // getView with a null convert view builds each row afresh, so the titles come from the row
        // layout as the drawer shows it.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            titles.add(((TextView) drawer.getAdapter().getView(i, null, drawer)
                    .findViewById(R.id.nav_drawer_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Copy link", "Redeem coupon", "Contact us", "Rate us"), titles);

        // Copying starts no screen, so the helper returns null and the result shows only on the
        // clipboard.
        assertNull(clickDrawerRow(activity, 0));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.market_url), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(CouponValidationActivity.class.getName(),
                clickDrawerRow(activity, 1).getComponent().getClassName());

        // The started intent carries the email intent in its EXTRA_INTENT extra, and the mailto
        // address sits on that inner intent.
        Intent email = clickDrawerRow(activity, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + activity.getString(R.string.support_email), email.getDataString());

        // Rate us starts no screen either; it adds a dialog fragment tagged "dialog".
        assertNull(clickDrawerRow(activity, 3));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dialog"));
    }
}
