/*
 * Static helpers for reading and building Android intents. Three deprecated checks decide whether
 * an incoming intent is a pick or get-content request, and the media variants also test the
 * intent's MIME type. getComesFromValue reads a string extra and falls back to an empty string.
 * getOpenIntent builds a view intent for a local file, with a MIME type chosen from its path. The
 * methods share no state and can be called in any order.
 */
package com.daltetro.heliumcore.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;

public class IntentHelper {

    @Deprecated
    public static boolean isPickerMode(Intent intent){
        if(intent == null){return false;}
        String action = intent.getAction();
        // Besides the two framework picker actions, one third-party recording action string also
        // counts as picker mode; a null action gives false.
        return action!=null && (
                action.equals("com.whatsapp.action.WHATSAPP_RECORDING")
                        || action.equals(Intent.ACTION_PICK)
                        || action.equals(Intent.ACTION_GET_CONTENT)
        );
    }

    @Deprecated
    public static boolean isPickerModeFromVideo(Intent intent) {
        if(intent == null) return false;

        String type = intent.getType();
        return type != null && type.contains("video") && isPickerMode(intent);
    }

    @Deprecated
    public static boolean isPickerModeFromAudio(Intent intent) {
        if(intent == null) return false;

        String type = intent.getType();
        return type != null && type.contains("audio") && isPickerMode(intent);
    }

    public static String getComesFromValue(Intent intent){
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // The extra is returned only when it is present and non-empty; a null intent, no
            // extras, a missing key or an empty value all give "", so the result is never null.
            if (bundle != null
                    && bundle.getString("comesFrom") != null
                    && !bundle.getString("comesFrom").equals("")) {
                return bundle.getString("comesFrom");
            }
        }
        return "";
    }

    public static Intent getOpenIntent(File url) throws IOException {
		/*
		 * Get a URI to the file and then create a view Intent
		 * for it, with the MIME type guessed from the file name.
		 */
        final Uri uri = Uri.fromFile(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url.toString().contains(".doc") || url.toString().contains(".docx")) {
            // Word document
            intent.setDataAndType(uri, "application/msword");
        } else if (url.toString().contains(".pdf")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf");
        } else if(url.toString().contains(".ppt") || url.toString().contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if(url.toString().contains(".xls") || url.toString().contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else if(url.toString().contains(".zip") || url.toString().contains(".rar")) {
            // ZIP or RAR archive
            intent.setDataAndType(uri, "application/zip");
        } else if(url.toString().contains(".rtf")) {
            // RTF file
            intent.setDataAndType(uri, "application/rtf");
        } else if(url.toString().contains(".wav") || url.toString().contains(".mp3")) {
            // WAV audio file
            intent.setDataAndType(uri, "audio/x-wav");
        } else if(url.toString().contains(".gif")) {
            // GIF file
            intent.setDataAndType(uri, "image/gif");
        } else if(url.toString().contains(".jpg") || url.toString().contains(".jpeg") || url.toString().contains(".png")) {
            // JPG file
            intent.setDataAndType(uri, "image/jpeg");
        } else if(url.toString().contains(".txt")) {
            // Text file
            intent.setDataAndType(uri, "text/plain");
        } else if(url.toString().contains(".3gp") || url.toString().contains(".mpg") ||
                url.toString().contains(".mpeg") || url.toString().contains(".mpe") ||
                url.toString().contains(".mp4") || url.toString().contains(".avi")) {
            // Video files
            intent.setDataAndType(uri, "video/*");
        } else {
            // Paths that match none of the listed extensions get the wildcard type.
            intent.setDataAndType(uri, "*/*");
        }

        // NEW_TASK lets the intent be started from a non-Activity context, such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
