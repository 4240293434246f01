/*
 * Passes the market link string to ShareMediaHelper.shareMedia with the OTHER target and a null
 * last argument, then finishes within the same onCreate.
 */
package com.daltetro.core.invitefriends;

import android.app.Activity;
import android.os.Bundle;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.util.ShareMediaHelper;

/**
 * Invites friends: shares the app's market link in the app the user picks, then closes.
 */
public class InviteFriendsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShareMediaHelper.shareMedia(this, getString(R.string.market_url),
                ShareMediaHelper.ShareableApp.OTHER, null);
        // Finishing right after handing off the link means this activity never shows a screen of
        // its own.
        finish();
    }
}
