/*
 * Has two independent steps that callers run in order: move a finished file into place, replacing
 * any old file of that name, then ask the media scanner to index it under the MIME type taken from
 * the recording's extension.
 */
package com.daltetro.heliumcore.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.webkit.MimeTypeMap;

import com.daltetro.heliumcore.model.Recording;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Moves media files to their public folders and makes them visible in the gallery.
 */
public class FolderHelper {

    /** Moves the source file to the destination, replacing it. */
    public static void moveFileToPublicGallery(File destination, File source) {
        // A failed move is only logged, so the caller gets no signal and the source stays where it
        // was.
        try {
            destination.getParentFile().mkdirs();
            if (destination.exists()) {
                destination.delete();
            }
            FileUtils.moveFile(source, destination);
        } catch (IOException e) {
            Timber.e(e, "Could not move " + source + " to " + destination);
        }
    }

    /** Asks the media scanner to add the file to the gallery. */
    public static void publishToGallery(Context context, File file, Recording.FileExtension fileExtension) {
        // The type comes from the extension string alone; an extension MimeTypeMap doesn't know
        // gives null here.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.getFileExtension());
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                new String[]{mimeType}, null);
    }
}
