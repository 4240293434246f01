/*
 * Plain activity base that passes its create and start callbacks to a private GaTracker, using the
 * subclass's getScreenName for the screen view.
 */
package com.daltetro.heliumcore.tracking;

import android.os.Bundle;

import com.pixable.trackingwrap.helper.TrackedActivity;

/**
 * A convenience, tracking-friendly template for an activity.
 */
public abstract class GaTrackedActivity extends TrackedActivity {
    private GaTracker tracker = new GaTracker();

    protected abstract String getScreenName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker.onCreate(this, getScreenName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the exact, case-sensitive name "MainActivity" can record an app use.
        final boolean saveNewUse = getScreenName().equals("MainActivity");
        tracker.onStart(this, saveNewUse);
    }
}
