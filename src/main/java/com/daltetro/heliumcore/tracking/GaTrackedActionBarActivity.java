/*
 * Action-bar activity base that forwards onCreate and onStart to its own GaTracker, which sends a
 * screen view named by getScreenName.
 */
package com.daltetro.heliumcore.tracking;

import android.os.Bundle;

import com.pixable.trackingwrap.helper.TrackedActionBarActivity;

/**
 * A convenience, tracking-friendly template for an activity with actionbar.
 */
public abstract class GaTrackedActionBarActivity extends TrackedActionBarActivity {
    private GaTracker tracker = new GaTracker();

    /**
     * Must not return null, because onStart calls equals on the result.
     */
    protected abstract String getScreenName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker.onCreate(this, getScreenName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the exact, case-sensitive name "MainActivity" may save an app use.
        final boolean saveNewUse = getScreenName().equals("MainActivity");
        tracker.onStart(this, saveNewUse);
    }
}
