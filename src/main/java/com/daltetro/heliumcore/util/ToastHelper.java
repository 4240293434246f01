/*
 * Builds a SuperToast with long duration, small text, the primary background and a dark info icon
 * on the left, without showing it; the resource-id overload resolves the string and delegates to
 * the String overload.
 */
package com.daltetro.heliumcore.util;

import android.content.Context;

import com.daltetro.heliumcore.R;
import com.github.johnpersano.supertoasts.SuperToast;

public class ToastHelper {
    public static SuperToast buildToast(Context context, int messageResId) {
        return buildToast(context, context.getString(messageResId));
    }

    public static SuperToast buildToast(Context context, String message) {

        SuperToast toast = new SuperToast(context);
        toast.setDuration(SuperToast.Duration.LONG);
        toast.setText(message);
        toast.setBackground(R.drawable.bg_supertoast_primary);
        toast.setTextSize(SuperToast.TextSize.SMALL);
        toast.setIcon(SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
        return toast;
    }
}
