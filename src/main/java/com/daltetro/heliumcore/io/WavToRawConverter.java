package com.daltetro.heliumcore.io;

import java.io.File;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * Produces the raw file by copying the given file as is.
 */
public class WavToRawConverter {

    private WavToRawConverter() {
        // Not used
    }

    /**
     * Copies the bytes unchanged, header included, and returns rawFile. An existing destination
     * file is overwritten.
     */
    public static File wavToRaw(File wavFile, File rawFile) throws Exception {
        Timber.i("Copying file from " + wavFile + " to " + rawFile);
        FileUtils.copyFile(wavFile, rawFile);

        return rawFile;
    }
}
