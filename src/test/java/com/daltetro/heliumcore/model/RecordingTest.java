/*
 * Covers how Recording encodes state in its file name, how it is cached, how it fails at playback
 * and how the storage count observer behaves. A file name is the id followed by
 * "_starred=<true|false>_customname=<name>" and the extension. RecordingLoader rebuilds recordings
 * by parsing the names in the Helium folder, so starring, renaming and loading are all checked
 * through the file on disk and through contains on the loader's list.
 */
package com.daltetro.heliumcore.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.daltetro.heliumcore.io.IONonFatalException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @Test
    public void fileNameCarriesStarAndNameThroughRenameLoadAndDelete() throws Exception {
        Recording.RecordingBuilder builder = new Recording.RecordingBuilder();
        // Only the folder is taken here; the next call on the same builder names the file that
        // build then picks up.
        File helium = builder.newCompressedFile(Recording.FileExtension.WAV).getParentFile();
        Files.write(builder.newCompressedFile(Recording.FileExtension.WAV).toPath(), new byte[]{1, 2});
        Recording recording = builder.build();
        String id = recording.getId();
        assertFalse(recording.getStarred());
        assertNull(recording.getCustomName());
        assertEquals("less than a minute ago", recording.getTimeAgo());

        recording.toggleStarred();
        recording.rename("Trip");
        // The star and the custom name are both written into the file name, in that order.
        assertEquals(new File(helium, id + "_starred=true_customname=Trip.wav"), recording.getFile());
        assertTrue(recording.exist());
        // A name the file system refuses is reported, and the recording keeps its file and name.
        try {
            // "/" is a path separator, so the file system refuses this name.
            recording.rename("AC/DC");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(recording.exist());
        assertEquals("Trip", recording.getCustomName());
        // Exactly one file starting with the id shows that the failed rename left no copy behind.
        assertEquals(1, helium.listFiles((dir, name) -> name.startsWith(id)).length);
        assertTrue("the loader hands out the cached instance", Recording.RecordingLoader.getRecordings().contains(recording));

        // A recording saved earlier is read back from its file name; names without an id are skipped.
        String otherId = "2016-01-02_03-04-05-006";
        Files.write(new File(helium, otherId + "_starred=true_customname=Beach.mp4").toPath(), new byte[]{1});
        // x.mp4 has no id, so the loader skips it. If the other file were not loaded, saved would
        // stay null and the next line would throw NullPointerException.
        Files.write(new File(helium, "x.mp4").toPath(), new byte[]{1});
        Recording saved = null;
        for (Recording r : Recording.RecordingLoader.getRecordings()) {
            if (otherId.equals(r.getId())) saved = r;
        }
        assertTrue(saved.getStarred());
        assertEquals("Beach", saved.getCustomName());
        // The .mp4 extension makes it a video.
        assertTrue(saved.isVideo());
        // getName is the file name without its extension.
        assertEquals(otherId + "_starred=true_customname=Beach", saved.getName());
        saved.toggleStarred();
        assertEquals(otherId + "_starred=false_customname=Beach", saved.getName());
        // A custom name may hold the separators of the file name.
        String thirdId = "2016-01-02_03-04-05-007";
        Files.write(new File(helium, thirdId + "_starred=true_customname=Day_1=sun.wav").toPath(), new byte[]{1});
        for (Recording r : Recording.RecordingLoader.getRecordings()) {
            if (thirdId.equals(r.getId())) saved = r;
        }
        // Underscores and equals signs after "customname=" belong to the name, up to the
        // extension.
        assertEquals("Day_1=sun", saved.getCustomName());

        assertTrue(recording.delete());
        assertFalse(recording.exist());
        // delete also drops the recording from the loader's list.
        assertFalse(Recording.RecordingLoader.getRecordings().contains(recording));
    }

    @Test
    public void collectingAnOldInstanceKeepsTheNewerOneCached() throws Throwable {
        Recording.RecordingBuilder builder = new Recording.RecordingBuilder();
        Files.write(builder.newCompressedFile(Recording.FileExtension.WAV).toPath(), new byte[]{1});
        Recording old = builder.build();
        // Two builds for the same file give two instances, and the newer one is the one cached.
        Recording newer = builder.build();
        // What the finalizer thread does once the old instance is collected.
        old.finalize();
        assertTrue(Recording.RecordingLoader.getRecordings().contains(newer));
    }

    @Test
    public void playerIsLetGoWhenTheFileCannotBePlayed() throws Exception {
        // As on a phone, a call that the player's state does not allow fails.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new Recording.RecordingBuilder().newCompressedFile(Recording.FileExtension.WAV);
        Files.write(file.toPath(), new byte[]{1});
        // Registering an exception for this data source makes the fake player throw it when the
        // source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new IOException("unsupported"));
        Recording recording = new Recording.SimpleRecordingBuilder(file).build();

        // A file the player rejects is handed to another app.
        recording.play(context);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(context).getNextStartedActivity().getAction());
        // isPlaying being false shows that the rejected player was let go rather than left
        // running.
        assertFalse(recording.isPlaying());

        assertTrue(file.delete());
        try {
            // Once the file is gone, play throws PlayException instead of opening a chooser.
            recording.play(context);
            fail();
        } catch (IONonFatalException.PlayException expected) {
        }
        assertFalse(recording.isPlaying());
    }

    @Test
    public void countObserverReportsCreatedAndDeletedRecordings() throws Exception {
        // Counts can arrive on the observer's own thread, so a blocking queue is used. poll
        // returns null after 5 s, and unboxing that null fails the test.
        final LinkedBlockingQueue<Integer> counts = new LinkedBlockingQueue<>();
        Recording.RecordingStorageCountObserver observer = new Recording.RecordingStorageCountObserver() {
            @Override
            public void onCountChanged(int count) {
                counts.add(count);
            }
        };
        // The baseline is read before watching starts, so other recordings in the folder don't
        // affect the expected counts.
        int before = observer.getCount();
        observer.startWatching();
        try {
            File file = new Recording.RecordingBuilder().newCompressedFile(Recording.FileExtension.WAV);
            Files.write(file.toPath(), new byte[]{1});
            assertEquals(before + 1, (int) counts.poll(5, TimeUnit.SECONDS));
            assertTrue(file.delete());
            assertEquals(before, (int) counts.poll(5, TimeUnit.SECONDS));
        } finally {
            // Watching stops even on failure, so the watcher doesn't outlive the test.
            observer.stopWatching();
        }
    }
}
