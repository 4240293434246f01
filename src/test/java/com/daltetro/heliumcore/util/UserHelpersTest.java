/*
 * Covers three small helpers under Robolectric's application context: the persistent device id,
 * the installed-app check through the package manager, and the toast builder.
 */
package com.daltetro.heliumcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.daltetro.heliumcore.R;
import com.github.johnpersano.supertoasts.SuperToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdStaysTheSame() {
        // -1 is treated as having no id; a second call must return the very same value.
        long id = UniquePersistentIdRetriever.getPersistentUniqueId(context);
        assertTrue(id != -1);
        assertEquals(id, UniquePersistentIdRetriever.getPersistentUniqueId(context));
    }

    @Test
    public void installedAppsAreFound() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Registering the package with the shadow package manager is what makes the lookup
        // succeed; the other package is never registered, so it must report false.
        shadowOf(packageManager).installPackage(whatsapp);
        assertTrue(UserInfoHelper.isAppInstalled(packageManager, "com.whatsapp"));
        assertFalse(UserInfoHelper.isAppInstalled(packageManager, "com.kakao.talk"));
    }

    @Test
    public void toastIsBuiltUnshown() {
        // The toast is built from a string resource with a 3500 ms duration and is left for the
        // caller to show.
        SuperToast toast = ToastHelper.buildToast(context, R.string.app_name);
        assertEquals(context.getString(R.string.app_name), toast.getText().toString());
        assertEquals(3500, toast.getDuration());
        assertFalse(toast.isShowing());
    }
}
