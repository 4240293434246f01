/*
 * Success-only callback; failures reach the caller as thrown exceptions instead.
 */
package com.daltetro.heliumcore.io;

import java.io.File;

/**
 * Told when a media transformation has written its output.
 */
public interface MediaTransformationCallback {
    void onTransformationSuccess(File output);
}
