/*
 * Models one recorded media file whose name carries a timestamp id, a starred flag and an optional
 * custom name; the flag and name are read from the name at construction and written back by
 * renaming the file. RecordingBuilder stamps one id at construction and hands out files named
 * after it in per-stage subfolders; build() empties the intermediate folders and wraps the final
 * file. RecordingLoader lists the Helium folder and reuses instances held in a weak-reference
 * cache, so every caller sees one shared Recording per id; finalize() prunes that cache. Playback
 * runs through a MediaPlayer owned by the instance and reports PLAY, COMPLETED and STOP to
 * registered listeners.
 */
package com.daltetro.heliumcore.model;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.FileObserver;

import com.daltetro.heliumcore.HeliumApplication;
import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.io.IONonFatalException;
import com.talvevio.timeago.TimeAgo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class Recording {
    /**
     * The formatted id always has this pattern's length, 23 characters, because each field has a
     * fixed width and Locale.US gives ASCII digits; getRecordings relies on that to cut the id off
     * a file name. The id itself contains '_', which is why the constructor strips it before
     * splitting on METADATA_SEPARATOR.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd_HH-mm-ss-SSS"; //Using US locale
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN, Locale.US);
    /**
     * Saved names look like "<id>_starred=true_customname=Trip.mp4"; the customname segment is
     * present only when a custom name is set, and comes last.
     */
    private static final String METADATA_SEPARATOR = "_";
    private static final String METADATA_KEY_STARRED = "starred";
    private static final String METADATA_KEY_CUSTOMNAME = "customname";
    private static final String METADATA_KEY_VALUE_SEPARATOR = "=";

    /*internal file name*/
    private String id;
    /**
     * Replaced by save() after each successful rename, so it always points at the current name on
     * disk.
     */
    private File file;
    /**
     * Null means no custom name, and save() then writes no customname segment.
     */
    private String customName = null;
    private boolean starred;
    /**
     * Computed once from lastModified at construction and not refreshed later; a missing file has
     * lastModified 0.
     */
    private String timeAgo;
    /**
     * Text after the last '.', for example "mp4"; with no dot, lastIndexOf gives -1, so the whole
     * name is used.
     */
    private String fileExtension;

    /**
     * Non-null exactly between play() creating a player and stop() releasing it; isPlaying() reads
     * only this field.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Listeners are called in registration order; adding the same listener twice makes it fire
     * twice. A listener must not add or remove listeners inside onPlayerEvent, since the for-each
     * in notifyRecordingPlayerEvent would then throw ConcurrentModificationException.
     */
    private ArrayList<RecordingPlayerListener> recordingPlayerListeners = new ArrayList<>();

    /**
     * Used by SimpleRecordingBuilder: id stays null and nothing is parsed from the name, so
     * starred is false and customName null.
     */
    private Recording(File file) {
        this.file = file;
        this.fileExtension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        timeAgo = new TimeAgo(HeliumApplication.getApplication().getApplicationContext()).timeAgo(file.lastModified());
    }

    /**
     * If anything in the parse throws, the catch logs it and keeps whatever was set before the
     * failure, so a malformed name still yields a Recording.
     */
    private Recording(String id, File file) {
        this.id = id;
        this.file = file;
        this.fileExtension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        timeAgo = new TimeAgo(HeliumApplication.getApplication().getApplicationContext()).timeAgo(file.lastModified());

        try {
            // A name without '.' makes lastIndexOf return -1 and substring throw; the catch then
            // leaves starred false and customName null.
            String filenameMetadata = file.getName().substring(0, file.getName().lastIndexOf('.'));
            // After the id is removed, the custom name is cut off first: save() writes it last and
            // it may hold '_' or '=', so all that follows its key is the name. The rest,
            // "_starred=true", splits into "" and "starred=true"; the empty segment matches no key.
            filenameMetadata = filenameMetadata.substring(id.length());
            String customNameKey = METADATA_SEPARATOR + METADATA_KEY_CUSTOMNAME + METADATA_KEY_VALUE_SEPARATOR;
            int customNameStart = filenameMetadata.indexOf(customNameKey);
            if (customNameStart >= 0) {
                customName = filenameMetadata.substring(customNameStart + customNameKey.length());
                filenameMetadata = filenameMetadata.substring(0, customNameStart);
            }
            // Worked example: "<id>_starred=true_customname=Trip" becomes
            // "_starred=true_customname=Trip" after the id is stripped; the key is found at index
            // 13, giving customName "Trip" and the remainder "_starred=true".
            String[] fileMetadata = filenameMetadata.split(METADATA_SEPARATOR);
            for (String metadata : fileMetadata) {
                String[] splitedMetadata = metadata.split(METADATA_KEY_VALUE_SEPARATOR);
                if (splitedMetadata[0].equals(METADATA_KEY_STARRED)) {
                    // parseBoolean gives true only for "true", ignoring case. A bare "starred"
                    // segment without '=' makes [1] throw, which ends the whole parse in the
                    // catch.
                    starred = Boolean.parseBoolean(splitedMetadata[1]);
                }
                // A segment split into four or more parts with customname as the third, such as
                // "starred=true=customname=X", also yields a name.
                if (splitedMetadata.length >= 4 && splitedMetadata[2].equals(METADATA_KEY_CUSTOMNAME)) {
                    customName = splitedMetadata[3];
                }
                if (splitedMetadata[0].equals(METADATA_KEY_CUSTOMNAME)) {
                    customName = splitedMetadata[1];
                }
            }
        } catch (Throwable t) {
            Timber.e(t, "Problem getting metadata from filename");
        }
    }

    /**
     * COMPLETED comes from MediaPlayer's completion callback and is followed at once by STOP,
     * because the callback calls stop().
     */
    public interface RecordingPlayerListener {
        void onPlayerEvent(Recording recording, RecordingPlayerEvent event);
    }

    public void addRecordingPlayerListener(RecordingPlayerListener recordingPlayerListener) {
        this.recordingPlayerListeners.add(recordingPlayerListener);
    }

    public void removeRecordingPlayerListener(RecordingPlayerListener recordingPlayerListener) {
        this.recordingPlayerListeners.remove(recordingPlayerListener);
    }

    private void notifyRecordingPlayerEvent(RecordingPlayerEvent event) {
        for (RecordingPlayerListener recordingPlayerListener : recordingPlayerListeners) {
            recordingPlayerListener.onPlayerEvent(this, event);
        }
    }

    /**
     * PLAY is sent only after start() returns; STOP is sent only when stop() releases an existing
     * player.
     */
    public enum RecordingPlayerEvent {
        PLAY, STOP, COMPLETED
    }

    /**
     * Each constant is one directory under Constants.RECORDING_BASE_FOLDER. HELIUM holds the
     * finished recordings and is the only one that cleanFolders() leaves alone.
     */
    private enum SubFolder {
        VIDEO_BOOTH_RAW("VideoFromVideoBooth"),
        VIDEO_BOOTH("VideoBooth"),
        AUDIO_WAV("AudioFromVideo"),
        AUDIO_RAW("UnprocessedAudio"),
        MICROPHONE_RAW("Unprocessed"),
        HELIUM_RAW("HeliumRaw"),
        HELIUM_WAV("HeliumAudio"),
        HELIUM_VIDEO("HeliumVideo"),
        HELIUM("Helium"),
        TMP_SCALED_VIDEO("TmpVideoScale"),
        TMP_ENCODE_VIDEO("TmpVideoEncode"),
        TMP_PROCESSED_VIDEO("TmpVideoProcessed"),
        TMP_OVERLAY_VIDEO("TmpVideoOverlay"),
        TMP_JOIN_VIDEO_AUDIO("TmpVideoJoinAudio");

        private final String name;

        private SubFolder(String name) {
            this.name = name;
        }

        /**
         * mkdirs runs on every call and its result is ignored, so the File is returned even if the
         * directory could not be created.
         */
        public File getFile() {
            File subfolder = new File(Constants.RECORDING_BASE_FOLDER, name);
            subfolder.mkdirs();
            return subfolder;
        }

        /**
         * Deletes only the direct entries; File.delete fails silently on a non-empty subdirectory,
         * which then stays.
         */
        public void clean() {
            if (getFile() != null) {
                File[] files = getFile().listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f != null) {
                            f.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Allows to calculate the number of recordings on the system in a easy(ish) way
     */
    public abstract static class RecordingStorageCountObserver extends FileObserver {

        /**
         * Watches the Helium folder resolved at construction, for CREATE and DELETE only; like any
         * FileObserver, it reports nothing until startWatching() is called.
         */
        public RecordingStorageCountObserver() {
            super(SubFolder.HELIUM.getFile().getAbsolutePath(), FileObserver.CREATE | FileObserver.DELETE);
        }

        /**
         * Counts every entry in the folder, subdirectories included; when list() returns null, for
         * example on unreadable storage, it logs and returns 0.
         */
        public int getCount() {
            int count = 0;
            if (SubFolder.HELIUM.getFile().list() != null) {
                count = SubFolder.HELIUM.getFile().list().length;
            } else {
                Timber.e(new IllegalStateException(), "Helium folder number of files returned none, seems an sdcard problem");
            }
            return count;
        }

        public abstract void onCountChanged(int count);

        @Override
        public void onEvent(int event, String path) {
            // FileObserver calls onEvent on its own background thread, so onCountChanged runs
            // there too. The exact comparison drops events that carry extra flag bits.
            if (event == FileObserver.CREATE || event == FileObserver.DELETE) {
                onCountChanged(getCount());
            }
        }

    }

    /**
     * Sharing one instance per id keeps the starred flag, custom name, player and listeners
     * consistent for all callers holding that recording.
     */
    public static class RecordingLoader {
        // Synchronized, since finalize() removes entries from the finalizer thread.
        private static Map<String, WeakReference<Recording>> recordingsCache = Collections.synchronizedMap(new HashMap<String, WeakReference<Recording>>());

        /**
         * Replaces any earlier entry for the same id.
         */
        private static void addToCache(Recording recording) {
            recordingsCache.put(recording.getId(), new WeakReference<Recording>(recording));
        }

        /**
         * Called from finalize(), when the reference to this recording is already cleared; an entry
         * that still holds a recording is a newer instance with the same id and stays.
         */
        private static void removeFromCache(Recording recording) {
            // Collections.synchronizedMap locks on the wrapper itself, so holding it makes the
            // get, check and remove atomic against other map calls.
            synchronized (recordingsCache) {
                WeakReference<Recording> cached = recordingsCache.get(recording.getId());
                if (cached != null && cached.get() == null) {
                    recordingsCache.remove(recording.getId());
                }
            }
        }

        /**
         * Only use it when you really need it, as it is a load intensive process
         */
        public static ArrayList<Recording> getRecordings() {
            // Results follow listFiles() order, which is unspecified; sort them if order matters.
            ArrayList<Recording> recordings = new ArrayList<Recording>();
            if (SubFolder.HELIUM.getFile() != null) {
                if (SubFolder.HELIUM.getFile().listFiles() != null) {
                    for (File file : SubFolder.HELIUM.getFile().listFiles()) {
                        try {
                            // A name shorter than the 23-character id makes substring throw; the
                            // catch logs it and skips only that file.
                            String id = file.getName().substring(0, DATE_PATTERN.length());
                            WeakReference<Recording> recordingWeakReference = recordingsCache.get(id);
                            // A missing entry or a cleared reference means no live instance
                            // exists, so a new one is parsed from the name and cached.
                            if (recordingWeakReference == null || recordingWeakReference.get() == null) {
                                Recording recording = new Recording(id, file);
                                RecordingLoader.addToCache(recording);
                                recordings.add(recording);
                            } else {
                                recordings.add(recordingWeakReference.get());
                            }
                        } catch (Throwable t) {
                            //This can only happen if the name of the file has been changed in the filesystem
                            Timber.e(t, "The name of the file has been changed on the file system: " + file.getName());
                        }
                    }
                } else {
                    Timber.e(new IllegalStateException(), "The helium subfolder file is null: " + SubFolder.HELIUM);
                }
            } else {
                Timber.e(new IllegalStateException(), "The helium subfolder file is null: " + SubFolder.HELIUM);
            }
            return recordings;
        }
    }

    /**
     * Wraps any file as a Recording without parsing metadata or adding it to the loader cache.
     */
    public static class SimpleRecordingBuilder {
        private File file;

        public SimpleRecordingBuilder(File file) {
            this.file = file;
        }

        public Recording build() {
            return new Recording(file);
        }
    }

    public static class RecordingBuilder {
        private String id;
        private File file;

        /**
         * Every file this builder creates shares this timestamp as base name and differs only by
         * folder and extension; two builders made in the same millisecond get the same id.
         */
        public RecordingBuilder() {
            id = DATE_FORMAT.format(new Date());
        }

        public File newVideoBoothTempFile(FileExtension fileExtension) {
            return newFile(SubFolder.VIDEO_BOOTH_RAW, fileExtension.getFileExtension());
        }

        public File newVideoBoothFile(FileExtension fileExtension) {
            return newFile(SubFolder.VIDEO_BOOTH, fileExtension.getFileExtension());
        }

        public File newAudioFromVideoFile(FileExtension fileExtension) {
            return newFile(SubFolder.AUDIO_WAV, fileExtension.getFileExtension());
        }

        public File newUnprocessedAudioFile(FileExtension fileExtension) {
            return newFile(SubFolder.AUDIO_RAW, fileExtension.getFileExtension());
        }

        public File newCompressedAudioFile(FileExtension fileExtension) {
            // Besides returning the file, this and newCompressedFile set the file that build()
            // wraps; the other new... methods leave it unchanged.
            file = newFile(SubFolder.HELIUM_WAV, fileExtension.getFileExtension());
            return file;
        }

        public File newUnprocessedFile(FileExtension fileExtension) {
            return newFile(SubFolder.MICROPHONE_RAW, fileExtension.getFileExtension());
        }

        public File newProcessedFile(FileExtension fileExtension) {
            return newFile(SubFolder.HELIUM_RAW, fileExtension.getFileExtension());
        }

        public File newTmpScaledVideo(FileExtension fileExtension) {
            return newFile(SubFolder.TMP_SCALED_VIDEO, fileExtension.getFileExtension());
        }

        public File newTmpEncodeVideo(FileExtension fileExtension) {
            return newFile(SubFolder.TMP_ENCODE_VIDEO, fileExtension.getFileExtension());
        }

        public File newTmpProcessedVideo(FileExtension fileExtension) {
            return newFile(SubFolder.TMP_PROCESSED_VIDEO, fileExtension.getFileExtension());
        }

        public File newTmpOverlayVideo(FileExtension fileExtension) {
            return newFile(SubFolder.TMP_OVERLAY_VIDEO, fileExtension.getFileExtension());
        }

        public File newTmpJoinAudioVideo(FileExtension fileExtension) {
            return newFile(SubFolder.TMP_JOIN_VIDEO_AUDIO, fileExtension.getFileExtension());
        }

        public File newSyncAudioVideoFile(FileExtension fileExtension) {
            return newFile(SubFolder.HELIUM_VIDEO, fileExtension.getFileExtension());
        }

        public File newCompressedFile(FileExtension fileExtension) {
            file = newFile(SubFolder.HELIUM, fileExtension.getFileExtension());
            return file;
        }

        /**
         * Uses neither the builder id nor a SubFolder, and does not create the folder.
         */
        public File newGenericFile(File folder, String name, String fileExtension) {
            return new File(folder, name + "." + fileExtension);
        }

        /**
         * For example, extension "mp4" gives "<id>.mp4" inside that subfolder, which getFile()
         * creates if needed.
         */
        private File newFile(SubFolder subFolder, String fileExtension) {
            return new File(subFolder.getFile(), id + "." + fileExtension);
        }

        public void cleanFolders() {
            SubFolder.AUDIO_WAV.clean();
            SubFolder.AUDIO_RAW.clean();
            SubFolder.MICROPHONE_RAW.clean();
            SubFolder.HELIUM_RAW.clean();
            SubFolder.HELIUM_WAV.clean();
            SubFolder.HELIUM_VIDEO.clean();
            SubFolder.VIDEO_BOOTH_RAW.clean();
            SubFolder.VIDEO_BOOTH.clean();
            SubFolder.TMP_SCALED_VIDEO.clean();
            SubFolder.TMP_ENCODE_VIDEO.clean();
            SubFolder.TMP_PROCESSED_VIDEO.clean();
            SubFolder.TMP_OVERLAY_VIDEO.clean();
            SubFolder.TMP_JOIN_VIDEO_AUDIO.clean();
        }

        /**
         * Folders are emptied first, then the file set by newCompressedFile or
         * newCompressedAudioFile is wrapped. Its fresh name "<id>.<ext>" leaves an empty metadata
         * string after the id is stripped, so starred is false and customName null.
         */
        public Recording build() {
            cleanFolders();
            Recording recording = new Recording(id, file);
            RecordingLoader.addToCache(recording);
            return recording;
        }
    }

    public String getId() {
        return id;
    }

    public String getCustomName() {
        return customName;
    }

    /**
     * Returns the whole base name, id and metadata segments included, not the custom name.
     */
    public String getName() {
        return file.getName().substring(0, file.getName().lastIndexOf('.'));
    }

    public File getFile() {
        return file;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getTimeAgo() {
        return timeAgo;
    }

    public boolean getStarred() {
        return starred;
    }

    /**
     * Exact, case-sensitive match against the lowercase constants, so "WAV" is not audio; isVideo
     * and isPicture work the same way.
     */
    public boolean isAudio() {
        return getFileExtension().equals(FileExtension.WAV.getFileExtension());
    }

    public boolean isVideo() {
        return getFileExtension().equals(FileExtension.MP4.getFileExtension());
    }

    public boolean isPicture() {
        return getFileExtension().equals(FileExtension.JPG.getFileExtension());
    }

    /**
     * The flag is persisted only through the file name that save() writes.
     */
    public void toggleStarred() {
        starred = !starred;
        save();
    }

    /**
     * Restoring the previous name on failure keeps customName consistent with the file on disk
     * before the exception is thrown.
     */
    public void rename(String newName) {
        String previousName = customName;
        customName = newName;
        if (!save()) {
            customName = previousName;
            throw new IllegalStateException("Can't rename " + file.getName() + " to " + newName);
        }
    }

    public boolean exist() {
        return file.exists();
    }

    /**
     * Stops playback first so the player releases the file before deletion; returns File.delete's
     * result.
     */
    public boolean delete() {
        stop();
        return file.delete();
    }

    /**
     * The target is always in the HELIUM folder, whatever folder the file was in before. Only
     * starred and customname are written, in that order. If the file cannot be renamed, it is
     * kept and false is returned.
     */
    private boolean save() {
        // starred is always written, even when false, while the custom name segment is written
        // only when set.
        String metadata = METADATA_SEPARATOR + METADATA_KEY_STARRED + METADATA_KEY_VALUE_SEPARATOR + starred;
        if (customName != null) {
            metadata += METADATA_SEPARATOR + METADATA_KEY_CUSTOMNAME + METADATA_KEY_VALUE_SEPARATOR + customName;
        }
        File newRecordingFile = new File(SubFolder.HELIUM.getFile(), id + metadata + "." + fileExtension);
        if (!file.renameTo(newRecordingFile)) {
            return false;
        }
        // Assigned only after renameTo succeeds, so a failed save leaves getFile() pointing at the
        // existing file.
        file = newRecordingFile;
        return true;
    }

    public boolean isPlaying() {
        return mediaPlayer != null;
    }

    /**
     * Does nothing while a player already exists. If setDataSource fails but the file exists, the
     * player is released and an ACTION_VIEW chooser is opened without throwing; if the file is
     * missing, a PlayException is thrown.
     */
    public void play(Context context) throws IONonFatalException.PlayException {
        if (!isPlaying()) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(getFile().getAbsolutePath());
            } catch (Throwable t) {
                try {
                    if (getFile() != null && getFile().exists()) {
                        stop();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "audio/*");
                        context.startActivity(Intent.createChooser(intent, null));
                        return;
                    }
                    // This throw is caught by the catch just below it and wrapped again, so the
                    // outer PlayException's cause is this one.
                    throw new IONonFatalException.PlayException("Can't set the data source " + getFile().getAbsolutePath(), t);
                } catch (Throwable throwable) {
                    stop();
                    throw new IONonFatalException.PlayException("Can't set the data source " + getFile().getAbsolutePath(), throwable);
                }
            }

            try {
                Timber.d("Start playing " + getFile().getAbsolutePath());
                // Set before prepare() so that the end of playback is reported as COMPLETED and
                // then STOP through stop().
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        notifyRecordingPlayerEvent(RecordingPlayerEvent.COMPLETED);
                        stop();
                    }
                });
                // prepare() is synchronous and blocks the calling thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.start();
                notifyRecordingPlayerEvent(RecordingPlayerEvent.PLAY);
            } catch (Throwable t) {
                //On some devices, some file types are not supported, the user is going to be presented with a different activity
                try {
                    if (getFile() == null || !getFile().exists()) {
                        throw new IONonFatalException.PlayException("Can't play " + getFile().getAbsolutePath(), t);
                    }
                    // On a prepare or start failure the half-built player is released first, so
                    // isPlaying() is false when the chooser opens.
                    stop();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "audio/*");
                    context.startActivity(Intent.createChooser(intent, null));
                } catch (Throwable throwable) {
                    stop();
                    throw new IONonFatalException.PlayException("Can't play " + getFile().getAbsolutePath(), throwable);
                }
            }
        }
    }

    public void stop() {
        if (isPlaying()) {
            // MediaPlayer.stop() throws on a player that never started; reset() stops it as well.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            // Clearing the field makes isPlaying() false and lets a later play() build a new
            // player.
            mediaPlayer = null;
            notifyRecordingPlayerEvent(RecordingPlayerEvent.STOP);
        }
    }

    /**
     * Drops this recording's entry from the loader cache when it is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        // Runs on the finalizer thread, which is why the cache map is synchronized.
        RecordingLoader.removeFromCache(this);
        super.finalize();
    }

    /**
     * Values are lowercase and have no leading dot; newFile adds the dot when it builds a name.
     */
    public static enum FileExtension {
        MP4("mp4"), WAV("wav"), RAW("raw"), ETV("etv"), JPG("jpg"), PNG("png");

        private String extension;

        private FileExtension(String extension) {
            this.extension = extension;
        }

        public String getFileExtension() {
            return extension;
        }
    }
}
