/*
 * Puts the text on the system clipboard as a plain-text clip under the given label, replacing the
 * current clip, then shows the toast message for a short time.
 */
package com.daltetro.heliumcore.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

public class ApplicationHelper {

    /** Copies the text to the clipboard and tells the user with the toast message. */
    public static void setTextInClipboard(Context context, String text, String label, String toastMessage) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
        Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
    }
}
