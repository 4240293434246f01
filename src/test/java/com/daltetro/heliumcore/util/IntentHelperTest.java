/*
 * Checks IntentHelper's intent logic without any UI. Picker mode needs both a pick action and the
 * matching media type; the "comesFrom" extra is read as a string that is never null; and open
 * intents are typed by the file's extension.
 */
package com.daltetro.heliumcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class IntentHelperTest {

    @Test
    public void pickerModesNeedAPickActionAndTheMediaType() {
        Intent pickVideo = new Intent(Intent.ACTION_GET_CONTENT).setType("video/mp4");
        assertTrue(IntentHelper.isPickerModeFromVideo(pickVideo));
        // A video type does not count as an audio pick.
        assertFalse(IntentHelper.isPickerModeFromAudio(pickVideo));
        // This recording action counts as a pick action for audio, just as ACTION_GET_CONTENT
        // does.
        assertTrue(IntentHelper.isPickerModeFromAudio(new Intent("com.whatsapp.action.WHATSAPP_RECORDING").setType("audio/*")));
        assertFalse(IntentHelper.isPickerModeFromAudio(new Intent(Intent.ACTION_VIEW).setType("audio/*")));
        // Neither a missing action nor a null intent throws; both give false.
        assertFalse(IntentHelper.isPickerMode(new Intent()));
        assertFalse(IntentHelper.isPickerModeFromVideo(null));
    }

    @Test
    public void comesFromIsNeverNull() {
        assertEquals("", IntentHelper.getComesFromValue(null));
        // An empty extra and a null intent both come back as "".
        assertEquals("", IntentHelper.getComesFromValue(new Intent().putExtra("comesFrom", "")));
        assertEquals("Menu", IntentHelper.getComesFromValue(new Intent().putExtra("comesFrom", "Menu")));
    }

    @Test
    public void openIntentTypeFollowsTheFileName() throws Exception {
        String[][] cases = {
                {"a.docx", "application/msword"}, {"a.pdf", "application/pdf"},
                {"a.zip", "application/zip"}, {"a.mp3", "audio/x-wav"}, {"a.png", "image/jpeg"},
                {"a.mp4", "video/*"}, {"a.xyz", "*/*"}};
        for (String[] c : cases) {
            File file = new File("/sdcard/Helium", c[0]);
            Intent intent = IntentHelper.getOpenIntent(file);
            assertEquals(c[0], c[1], intent.getType());
            assertEquals(Uri.fromFile(file), intent.getData());
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
            // Activity.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }
}
