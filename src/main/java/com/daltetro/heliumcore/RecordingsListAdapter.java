/*
 * Backs a recordings list with one master list and three filtered lists (starred, audio, video),
 * and the current mode picks which list feeds the screen. The constructor sorts the master list,
 * builds the filtered lists from it and then sets the ALL mode. Every count, item and row lookup
 * goes through getModeList, so positions always refer to the list of the current mode. Each row
 * binds play, share, star and an options menu to its recording: starring edits the starred list in
 * place, adding rebuilds every filtered list, and removing strips the item from all four lists.
 * notifyDataSetChanged also keeps the empty-list alert and the delete tip in step with the data.
 */
package com.daltetro.heliumcore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.ui.videoplayer.HeliumVideoPlayerActivity;
import com.daltetro.heliumcore.util.FacebookShareManager;
import com.daltetro.heliumcore.util.ShareMediaHelper;
import com.daltetro.heliumcore.widget.PlayButton;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import de.timroes.android.listview.EnhancedListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

/**
 * The adapter for {@link RecordingsListActivity } to populate the
 * recordings list.
 */
public class RecordingsListAdapter extends BaseAdapter {

    /**
     * Name of the subfolder created under the public ringtones or DCIM directory when a recording
     * is saved to the gallery.
     */
    private static final String GALLERY_FOLDER_NAME = "Helium";

    /**
     * Master list passed in by the caller; it is sorted in place and changed directly by
     * addRecording and removeRecording.
     */
    private ArrayList<Recording> allRecordings;
    /**
     * Subset lists hold the same Recording objects as allRecordings, so a change to a recording,
     * such as its starred flag or its name, shows up in every list. A recording that is neither
     * audio nor video lands only in allRecordings, and in starredRecordings if it is starred.
     */
    private ArrayList<Recording> starredRecordings;
    private ArrayList<Recording> audioRecordings;
    private ArrayList<Recording> videoRecordings;

    /**
     * Selects which of the four lists the adapter exposes to the list view.
     */
    public enum RecordingListMode {
        ALL,
        STARRED_ONLY,
        ALL_AUDIOS,
        ALL_VIDEOS
    }
    
    /**
     * Label shown in place of the rows when the list of the current mode is empty.
     */
    private TextView noRecordingsAlert;

    /**
     * It must be set before anything reads it, because notifyDataSetChanged and getModeList call
     * equals on it and would throw on null.
     */
    private RecordingListMode mMode;
    private RecordingsListActivity recordingListActivity;
    private EnhancedListView activityListView;
    /**
     * Used only by the share-to-Facebook entry of the options menu.
     */
    private FacebookShareManager facebookShareManager;

    public RecordingsListAdapter(RecordingsListActivity recordingListActivity, ArrayList<Recording> recordings,
                                 TextView noRecordingsAlert, EnhancedListView activityListView, FacebookShareManager facebookShareManager) {
        this.recordingListActivity = recordingListActivity;
        this.allRecordings = recordings;
        this.noRecordingsAlert = noRecordingsAlert;
        this.activityListView = activityListView;
        this.facebookShareManager=facebookShareManager;

        // The filtered lists must exist before setMode runs, because setMode calls
        // notifyDataSetChanged, which reads getModeList and calls isEmpty on the chosen list.
        makeFilteredList();
        // This first refresh also sets the visibility of the empty alert for the initial ALL list.
        setMode(RecordingListMode.ALL);
    }

    /**
     * Sorts allRecordings, then rebuilds the three subset lists from scratch in one pass, so each
     * subset keeps the sorted order. The starred check is independent of media type, and audio is
     * checked before video, so a recording reporting both lands only in audio. New list objects
     * are created on each call.
     */
    private void makeFilteredList() {
        sortRecordings(allRecordings);

        starredRecordings=new ArrayList<Recording>();
        audioRecordings = new ArrayList<Recording>();
        videoRecordings = new ArrayList<Recording>();

        for (Recording rec:allRecordings){
            if(rec.getStarred()) {
                starredRecordings.add(rec);
            }
            if(rec.isAudio()){
                audioRecordings.add(rec);
            } else if(rec.isVideo()){
                videoRecordings.add(rec);
            }
        }
    }

    /**
     * Switching the mode refreshes the rows and the empty alert for the newly chosen list.
     */
    public void setMode(RecordingListMode mode) {
        this.mMode = mode;
        this.notifyDataSetChanged();
    }

    private ArrayList<Recording> getModeList(){
        // ALL, the only mode not named in the chain, falls through to allRecordings.
        return mMode.equals(RecordingListMode.STARRED_ONLY) ? starredRecordings : mMode.equals(RecordingListMode.ALL_AUDIOS) ? audioRecordings : mMode.equals(RecordingListMode.ALL_VIDEOS) ? videoRecordings : allRecordings;
    }

    public Recording getRecording(int position){
        // The position is relative to the list of the current mode, not to allRecordings; in
        // STARRED_ONLY, for example, position 0 is the starred recording with the highest id.
        return getModeList().get(position);
    }

    public void addRecording(Recording item) {
        allRecordings.add(item);
        // Rebuilding re-sorts allRecordings, so the appended item moves to its place by id instead
        // of staying at the end.
        makeFilteredList();
        notifyDataSetChanged();
    }

    public void removeRecording(Recording item) {
        // No re-sort is needed, since removal keeps the order of the rest. ArrayList.remove
        // matches with equals, drops only the first match and does nothing when the item is
        // absent.
        allRecordings.remove(item);
        starredRecordings.remove(item);
        audioRecordings.remove(item);
        videoRecordings.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        String alertMessage;
        // Only the starred mode has its own empty message; the audio and video modes share the
        // generic one.
        if(mMode.equals(RecordingListMode.STARRED_ONLY)){
            alertMessage = recordingListActivity.getString(R.string.list_no_starred_sounds_yet);
        }else{
            alertMessage = recordingListActivity.getString(R.string.list_no_sounds_yet);
        }
        
        if(getModeList().isEmpty()) {
            noRecordingsAlert.setText(alertMessage);
            noRecordingsAlert.setVisibility(View.VISIBLE);
        } else {
            noRecordingsAlert.setVisibility(View.GONE);

            // DELETE is built without an expiration or count, so TipManager uses its boolean flag
            // for it: once justShowedTip sets that flag, shouldShowTip returns false and the tip
            // appears only once.
            if(TipManager.shouldShowTip(recordingListActivity, TipManager.Tip.DELETE)) {
                TipManager.createTip(recordingListActivity, R.string.tip_delete).show();
                TipManager.justShowedTip(recordingListActivity, TipManager.Tip.DELETE);
            }
        }
    }

    @Override
    public int getCount() {
        // Follows the list of the current mode, so the list view sees only the filtered rows.
        return getModeList().size();
    }

    @Override
    public Object getItem(int position) {
        return getModeList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so the same recording gets a different id after filtering
        // or a removal above it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused when one is given, and only a fresh one is inflated. Every
        // listener below is set again on each bind, so a reused view never keeps handlers for its
        // previous recording.
        View v = convertView;
        if (v == null) {            
            LayoutInflater inflater = (LayoutInflater) recordingListActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.custom_list_recording, null);
        }

        // Final so the click listeners act on the recording bound now, not on whatever this
        // position maps to when the tap happens.
        final Recording recording = getModeList().get(position);

        final PlayButton playButton = (PlayButton) v.findViewById(R.id.playButton);
        // A tap on a playing recording stops it; otherwise a video opens the player activity and
        // audio plays in place.
        playButton.syncWithRecording(recording);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording.isPlaying()){
                    recording.stop();
                } else {
                    if(recording.isVideo()){
                        TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Play").property("View", "List").property("Media mode", "VIDEO").build());
                        // Video playback goes to a separate activity started from the application
                        // context, with the reuse flag set to true.
                        HeliumVideoPlayerActivity.startActivity(HeliumApplication.getApplication().getApplicationContext(), recording.getFile(), true /*try to reuse*/);
                    } else {
                        // Any failure while starting audio is logged as non-fatal through the
                        // activity, so a bad file does not crash the list; the play event is
                        // tracked only after play returns.
                        try {
                            recording.play(recordingListActivity);
                            TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Play").property("View", "List").property("Media mode", "AUDIO").build());
                        } catch (Throwable t) {
                            recordingListActivity.logNonFatalIssue(R.string.error_cannot_play_latest_recording,
                                    "Failed to play the audio from history " + recording.getFile().getAbsolutePath(), t,
                                    true);
                        }
                    }
                }
            }
        });

        View shareButton = v.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share event is tracked before any attempt, so it is recorded even when
                // sharing then fails.
                TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Share").property("Recording name", recording.getFile().getName())
                        .property("View", "List").property("Media mode", recording.isAudio() ? "AUDIO" : "VIDEO").build());
                if(recording.isAudio()){
                    // The intent is final so the fallback below can change only its type and send
                    // it again with the same content.
                    final Intent intent = ShareMediaHelper.getShareAudioIntent(recordingListActivity, recording.getFile());
                    //Try to share . Try a second time if failed
                    try {
                        recordingListActivity.startActivity(intent);
                    } catch (Throwable t) {
                        try {
                            //Try again the sharing with another mimetype
                            intent.setType("audio/wav");
                            recordingListActivity.startActivity(intent);
                        } catch (Throwable throwable){
                            Timber.e(throwable, "There is no activity to handle audio/wav");
                            Toast.makeText(recordingListActivity, "Could not find any activity to share :(", Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    // Video goes straight to ShareMediaHelper with the VIDEO type and null for the
                    // last two arguments, without the retry used for audio.
                    ShareMediaHelper.shareMedia(recordingListActivity, recording.getFile(), ShareMediaHelper.MimeType.VIDEO,null,null);
                }
            }
        });

        // The ... menu
        View optionsButton = v.findViewById(R.id.optionsButton);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time; the delete entry passes it on to the list
                // view.
                optionsPopupMenu(v, position, recording);
            }
        });


        TextView recordingName = (TextView) v.findViewById(R.id.recordingName);
        // A custom name takes priority; otherwise the id is shown, which is also the key used to
        // sort.
        if(recording.getCustomName()!=null){
            recordingName.setText(recording.getCustomName());
        }else{
            recordingName.setText(recording.getId());
        }
        
        TextView timeAgo = (TextView) v.findViewById(R.id.timeAgo);
        timeAgo.setText(recording.getTimeAgo());

        final ImageButton buttonStarred = (ImageButton) v.findViewById(R.id.starredButton);
        // Toggling edits starredRecordings directly instead of rebuilding every filtered list.
        buttonStarred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //change the starred attribute and the star icon
                recording.toggleStarred();

                // The icon is updated at once, so no refresh is needed when a row stays visible.
                setupStarredButton(buttonStarred, recording);

                //add it as a starred sound
                if(recording.getStarred()){
                    // The recording is appended at the end, so the starred list is re-sorted to
                    // keep the order by descending id.
                    starredRecordings.add(recording);

                    TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Star").build());

                    sortRecordings(starredRecordings);
                }else{
                    starredRecordings.remove(recording);

                    // Tracking
                    TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Unstar").build());

                    // Only the starred mode loses a row on unstar, so only then does the list need
                    // a refresh.
                    if(mMode.equals(RecordingListMode.STARRED_ONLY)){
                        notifyDataSetChanged();
                    }
                }
            }
        });

        // Runs on every bind so a recycled view shows the star state of the recording it now
        // holds.
        setupStarredButton(buttonStarred, recording);

        // Setup media type icon
        if(recording.isAudio()) {
            ((ImageView) v.findViewById(R.id.media_type)).setImageResource(R.drawable.mini_audio_icon);
        } else {
            ((ImageView) v.findViewById(R.id.media_type)).setImageResource(R.drawable.mini_video_icon);
        }

        return v;
    }

    /**
     * Both the icon and the accessibility description follow the flag: a starred recording shows
     * the undo variant, an unstarred one the do variant.
     */
    private void setupStarredButton(ImageButton buttonStarred, Recording sound){
        if(sound.getStarred()){
            buttonStarred.setImageResource(R.drawable.button_starred_undo);
            buttonStarred.setContentDescription(recordingListActivity.getString(R.string.starred_undo_button));
        }else{
            buttonStarred.setImageResource(R.drawable.button_starred_do);
            buttonStarred.setContentDescription(recordingListActivity.getString(R.string.starred_do_button));
        }
    }

    private void sortRecordings(ArrayList<Recording> recordings) {
        // Sorts in place by id in descending order because two is compared with one; with ids "a"
        // and "b" the result is "b", "a".
        Collections.sort(recordings, new Comparator<Recording>() {
            @Override
            public int compare(Recording one, Recording two) {
                return two.getId().compareTo(one.getId());
            }
        });
    }

    /**
     * Inflates the audio or video menu resource and dispatches on the id of the tapped item.
     * Delete and save as return true from the listener, and every other path returns false.
     */
    private void optionsPopupMenu(final View v, final int position, final Recording recording){
        try {
            PopupMenu popup = new PopupMenu(recordingListActivity, v);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(recording.isAudio() ? R.menu.popup_menu_audio : R.menu.popup_menu_video, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                // Set when save as is chosen and read later by that dialog's save button to build
                // the destination File.
                private Recording.RecordingBuilder recordingBuilder;

                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        int id = item.getItemId();
                        if (id == R.id.menu_delete) {
                            try {
                                // Deletion is handed to EnhancedListView with the row position; a
                                // failure is logged as non-fatal with an error string id instead
                                // of being thrown.
                                activityListView.delete(position);
                            } catch (Throwable t) {
                                recordingListActivity.logNonFatalIssue(R.string.error_could_not_delete, "Could not delete row", t, true);
                            }
                            return true;
                        } else if (id == R.id.save_as) {
                            // Save as copies the file into the public gallery subfolder under a
                            // name the user picks; the original file stays where it is.
                            TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Save as").property("View", "List").property("Media mode", recording.isAudio() ? "AUDIO" : "VIDEO").build());
                            //pending recording builder to build the file
                            recordingBuilder = new Recording.RecordingBuilder();

                            // Add it to the gallery
                            
                            String environmentGallery = (recording.isAudio()) ? Environment.DIRECTORY_RINGTONES : Environment.DIRECTORY_DCIM;
                            // Audio goes under the public ringtones directory and video under
                            // DCIM, inside the subfolder, which is created if it does not exist
                            // yet.
                            final File galleryFolder = new File(
                                    Environment.getExternalStoragePublicDirectory(environmentGallery),
                                    GALLERY_FOLDER_NAME);
                            if(!galleryFolder.exists()) {
                                galleryFolder.mkdirs();
                            }

                            // Audio and video use separate dialog titles and separate success
                            // toasts.
                            int titleDialog = (recording.isAudio()) ? R.string.dialog_save_as_title_audio : R.string.dialog_save_as_title;
                            // create a single input dialog
                            AlertDialog.Builder alert = new AlertDialog.Builder(recordingListActivity);

                            alert.setTitle(titleDialog);

                            // Set an EditText view to get user input
                            final EditText input = new EditText(recordingListActivity);

                            // Set up the auto-select all text when entering dialog
                            input.setSelectAllOnFocus(true);
                            alert.setView(input);

                            //placeholder
                            input.setText(recording.getName());

                            // An empty entry falls back to the recording's current name; the
                            // target file is then built from the folder, that name and the
                            // recording's own extension.
                            alert.setPositiveButton(R.string.dialog_save_as_button_save, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String newFileName;
                                    // check the name and if empty put the previous interesting file title
                                    if (input.getText() == null || input.getText().toString().equals("")){
                                        newFileName = recording.getName();
                                    } else {
                                        newFileName = input.getText().toString();
                                    }

                                    //create the pending file at the gallery folder
                                    File newFile = recordingBuilder.newGenericFile(galleryFolder, newFileName, recording.getFileExtension());

                                    //Copy the file to the Gallery
                                    try {
                                        // The copy uses commons-io. After it succeeds, the media
                                        // scanner broadcast lets gallery apps index the new file.
                                        // Any failure, including a missing folder, shows the
                                        // copy-failure toast.
                                        FileUtils.copyFile(recording.getFile(), newFile);
                                        // Insert it into the gallery by asking the media scanner to scan the new file.
                                        recordingListActivity.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
                                        Toast.makeText(recordingListActivity, (recording.isAudio()) ? R.string.dialog_save_as_toast_success_audio : R.string.dialog_save_as_toast_success, Toast.LENGTH_LONG).show();
                                    } catch (Throwable t) {
                                        Timber.e(t, "Could not copy file to add to gallery");
                                        Toast.makeText(recordingListActivity, R.string.dialog_save_as_toast_failure_copy, Toast.LENGTH_LONG).show();
                                    }

                                }
                            });

                            // Cancel only dismisses the dialog; nothing has been written yet,
                            // since the copy happens only on save.
                            alert.setNegativeButton(R.string.dialog_save_as_button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog dialog = alert.create();
                            // Asks for the soft keyboard to be visible when the dialog opens so
                            // the preselected text can be replaced at once; this is set on the
                            // window before show.
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                            return true;
                        } else if (id == R.id.share_on_facebook) {
                            TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Share to facebook").property("View", "List").property("Media mode", recording.isAudio() ? "AUDIO" : "VIDEO").build());
                            // The recording's file is passed to the Facebook share manager for
                            // both audio and video.
                            facebookShareManager.shareVideo(recordingListActivity, recording.getFile());
                        } else if (id == R.id.rename) {
                            // Rename prefills the field with the id rather than the display name,
                            // and an empty entry keeps the id.
                            TrackingWrap.get().trackEvent(v.getContext(), new Event.Builder().name("Rename").property("View", "List").property("Media mode", recording.isAudio() ? "AUDIO" : "VIDEO").build());

                            // create a single input dialog
                            AlertDialog.Builder alert = new AlertDialog.Builder(recordingListActivity);

                            alert.setTitle(R.string.popup_menu_rename);

                            // Set an EditText view to get user input
                            final EditText input = new EditText(recordingListActivity);

                            // Set up the auto-select all text when entering dialog
                            input.setSelectAllOnFocus(true);
                            alert.setView(input);

                            //placeholder
                            input.setText(recording.getId());

                            alert.setPositiveButton(R.string.dialog_save_as_button_save, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String newFileName;
                                    // check the name and if empty put the previous interesting file title
                                    if (input.getText() == null || input.getText().toString().equals("")){
                                        newFileName = recording.getId();
                                    } else {
                                        newFileName = input.getText().toString();
                                    }
                                    //Rename the file
                                    try {
                                        // On success the refresh redraws the rows so the label is
                                        // updated; no list is re-sorted, so the row keeps its
                                        // position.
                                        recording.rename(newFileName);

                                        Toast.makeText(recordingListActivity, R.string.dialog_rename_toast_success, Toast.LENGTH_LONG).show();

                                        notifyDataSetChanged();
                                    } catch (Throwable t) {
                                        Timber.e(t, "Could not rename the file");
                                        Toast.makeText(recordingListActivity, R.string.dialog_rename_error, Toast.LENGTH_LONG).show();
                                    }

                                }
                            });

                            // Cancel only dismisses the dialog and leaves the recording unchanged.
                            alert.setNegativeButton(R.string.dialog_save_as_button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog dialog = alert.create();
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            dialog.show();
                        }
                    } catch (Throwable t) {
                        // The menu may fail on some devices because of an appcompat-v7 bug; only log it.
                        Timber.e(t, "Samsung devices with the bug of appcompat-v7");
                    }
                    // Reached after the Facebook and rename branches, for any unmatched id, and
                    // after a caught exception.
                    return false;
                }
            });

            // The whole build and show is wrapped, so if the popup fails it is only logged and the
            // tap has no effect.
            popup.show();
        } catch (Throwable t) {
            // The menu may fail on some devices because of an appcompat-v7 bug; only log it.
            Timber.e(t, "Samsung devices with the bug of appcompat-v7");
        }
    }


}
