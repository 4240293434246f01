/*
 * Base activity that installs the layout's main_toolbar as the support action bar with an up
 * button and a title. configureActionBar must run after setContentView so the toolbar view can be
 * found.
 */
package com.daltetro.heliumcore;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.daltetro.heliumcore.tracking.CrashAwareActivity;

import timber.log.Timber;

/**
 * Base class for the activities that support a main menu.
 */
abstract class MenuAwareBaseActivity extends CrashAwareActivity {

    private Toolbar mToolbar;

    protected final void configureActionBar(String title) {
        mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // Any failure here, including a missing toolbar or action bar, is logged and ignored, so
        // the screen still opens without the bar.
        try {
            setSupportActionBar(mToolbar);
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(title);
        } catch (Throwable t) {
            Timber.e(t, "Actionbar error in samsung devices");
        }
    }

    /**
     * Null until configureActionBar has run.
     */
    protected final Toolbar getToolbar() {
        return mToolbar;
    }
}
