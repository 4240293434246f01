/*
 * Fragment activity base that wires onCreate and onStart to a private GaTracker. Unlike the
 * sibling bases, its onCreate catches and logs exceptions.
 */
package com.daltetro.heliumcore.tracking;

import android.os.Bundle;

import com.pixable.trackingwrap.helper.TrackedFragmentActivity;

import timber.log.Timber;

/**
 * A convenience, tracking-friendly template for an activity.
 */
public abstract class GaTrackedFragmentActivity extends TrackedFragmentActivity {
    private GaTracker tracker = new GaTracker();

    protected abstract String getScreenName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Any Exception from super.onCreate or from tracking is logged, not rethrown. If super
        // fails, tracking is skipped.
        try {
            super.onCreate(savedInstanceState);
            tracker.onCreate(this, getScreenName());
        } catch (final Exception e) {
            Timber.e(e, "Weird exception in a fragment");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only "MainActivity" saves an app use; a null screen name would throw here.
        final boolean saveNewUse = getScreenName().equals("MainActivity");
        tracker.onStart(this, saveNewUse);
    }
}
