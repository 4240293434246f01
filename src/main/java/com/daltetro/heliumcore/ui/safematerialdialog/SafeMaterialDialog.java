/*
 * Builder.build returns this subclass, whose show() first checks the activity and then catches any
 * RuntimeException from the real show, logging both cases; everything else is inherited.
 */
package com.daltetro.heliumcore.ui.safematerialdialog;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import timber.log.Timber;

/**
 * A MaterialDialog that is not shown when its screen is closing or its window is gone, instead of
 * crashing the screen.
 */
public class SafeMaterialDialog extends MaterialDialog {

    private final Context context;

    protected SafeMaterialDialog(Builder builder, Context context) {
        super(builder);
        this.context = context;
    }

    @Override
    public void show() {
        // Only an Activity can be finishing; for any other Context this check is skipped and only
        // the try below applies.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            Timber.w("Dialog not shown: its activity is finishing");
            return;
        }
        try {
            super.show();
        } catch (RuntimeException e) {
            Timber.w(e, "Dialog not shown: its window is gone");
        }
    }

    public static class Builder extends MaterialDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public MaterialDialog build() {
            // Passes the Builder's inherited context so show() can check whether it is a finishing
            // activity.
            return new SafeMaterialDialog(this, context);
        }
    }
}
