/*
 * Copies a folder of bundled assets into internal storage one file at a time, after making sure
 * the target folder exists. Any failure, from folder creation to a single copy, stops the loop and
 * gives false; files copied before it stay in place, and existing files of the same name are
 * overwritten.
 */
package com.daltetro.heliumcore.util;

import android.content.Context;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class FileHelper {

    /**
     * Copies every file of the assets folder {@code directory} into the folder of the same name
     * in the app's internal files directory.
     *
     * @return true iff every file was copied
     */
    public static boolean copyAssetsToInternalDirectory(Context context, String directory) {
        try {
            File outDir = new File(context.getFilesDir(), directory);
            // An existing folder is reused, and mkdirs is tried only when there is none; if it
            // fails, the copy ends at once.
            if (!outDir.isDirectory() && !outDir.mkdirs()) {
                return false;
            }
            for (String name : context.getAssets().list(directory)) {
                InputStream in = context.getAssets().open(directory + "/" + name);
                OutputStream out = new FileOutputStream(new File(outDir, name));
                // finally closes both streams even when the copy throws, before the exception
                // reaches the outer catch.
                try {
                    IOUtils.copy(in, out);
                } finally {
                    IOUtils.closeQuietly(in);
                    IOUtils.closeQuietly(out);
                }
            }
            return true;
        } catch (Throwable t) {
            Timber.w(t, "Failed to copy the assets of " + directory);
            return false;
        }
    }
}
