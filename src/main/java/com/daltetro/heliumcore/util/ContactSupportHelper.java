/*
 * Builds a mailto intent to the support_email string resource, with the app name as subject, and
 * opens it through a chooser titled "Contact us" so the user picks which mail app sends it.
 */
package com.daltetro.heliumcore.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.daltetro.heliumcore.R;

/**
 * Lets the user write to the support team.
 */
public class ContactSupportHelper {

    /**
     * Opens an email to support_email, with the app name as subject, in the app the user picks.
     */
    public static void startContactSupportIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(intent, "Contact us"));
    }
}
