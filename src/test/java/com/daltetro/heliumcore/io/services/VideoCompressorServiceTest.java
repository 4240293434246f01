/*
 * Runs VideoCompressorService under Robolectric. init only sends a start intent; the test picks it
 * up from the shadow application and hands it to a built IntentService, so handleIntent runs on
 * the test thread. The first pass checks that the input is moved to the output and that the output
 * path is passed to the media scanner. The second pass checks that a move that cannot happen
 * leaves the input where it was.
 */
package com.daltetro.heliumcore.io.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressorServiceTest {

    @Test
    public void movesTheInputVideoToTheOutputAndPublishesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File input = new File(app.getCacheDir(), "captured.mp4");
        FileUtils.writeStringToFile(input, "video bytes");
        // The Helium folder under the external files directory does not exist yet, so the move
        // must create it.
        File output = new File(app.getExternalFilesDir(null), "Helium/final.mp4");

        VideoCompressorService.init(app, input.getAbsolutePath(), output.getAbsolutePath(), true);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(VideoCompressorService.class, started).create().handleIntent();

        assertFalse(input.exists());
        assertEquals("video bytes", FileUtils.readFileToString(output));
        // The scanner has seen exactly one path, the final output.
        assertEquals(Collections.singleton(output.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        // A move that fails, here because a file stands where the output folder goes, keeps the input
        FileUtils.writeStringToFile(input, "second video");
        File notAFolder = new File(app.getCacheDir(), "not-a-folder");
        // A plain file with this name makes any path beneath it impossible to create.
        FileUtils.writeStringToFile(notAFolder, "");
        VideoCompressorService.init(app, input.getAbsolutePath(), new File(notAFolder, "final.mp4").getAbsolutePath(), true);
        Robolectric.buildIntentService(VideoCompressorService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The input still exists and is unchanged.
        assertEquals("second video", FileUtils.readFileToString(input));
    }
}
