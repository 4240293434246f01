/*
 * Stand-in for the TrackingWrap helper activity: opens the analytics session when the screen
 * starts and closes it when it stops. Built on AppCompatActivity (ActionBarActivity is gone).
 */
package com.pixable.trackingwrap.helper;

import android.support.v7.app.AppCompatActivity;

import com.pixable.trackingwrap.TrackingWrap;

public abstract class TrackedActionBarActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        TrackingWrap.get().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        TrackingWrap.get().onActivityStop(this);
        super.onStop();
    }
}
