/*
 * Drives two flows that both end in recordingMade: a voice recording that chains
 * RecordAudioAsyncTask, RawToRawWithVoiceEffectAsyncTask and RawToWavAsyncTask, and a picked
 * gallery video passed to VideoWithVoiceEffectAsyncTask. Each flow captures the voice selected at
 * its start and takes its file names from one Recording.RecordingBuilder, which builds the
 * Recording that play and share then use through latestRecording. Any failure goes to
 * processingFailed, which resets the record button and tracks and logs the cause. Usage counters
 * and flags go to the default shared preferences. The recording count in the action bar follows an
 * observer that is watched only between onResume and onPause.
 */
package com.daltetro.heliumvoicechanger;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daltetro.heliumcore.BaseApplication;
import com.daltetro.heliumcore.InAppProductListActivity;
import com.daltetro.heliumcore.MenuAwareMainActivity;
import com.daltetro.heliumcore.TipManager;
import com.daltetro.heliumcore.announce.ServerAnnouncementManager;
import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.io.IONonFatalException;
import com.daltetro.heliumcore.io.NativeNonFatalException;
import com.daltetro.heliumcore.io.RecordingTooShortException;
import com.daltetro.heliumcore.io.async.RawToRawWithVoiceEffectAsyncTask;
import com.daltetro.heliumcore.io.async.RawToWavAsyncTask;
import com.daltetro.heliumcore.io.async.RecordAudioAsyncTask;
import com.daltetro.heliumcore.io.async.VideoWithVoiceEffectAsyncTask;
import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.model.VoiceEffect;
import com.daltetro.heliumcore.tracking.VoiceWorkingTracker;
import com.daltetro.heliumcore.ui.safematerialdialog.SafeMaterialDialog;
import com.daltetro.heliumcore.ui.videoplayer.HeliumVideoPlayerActivity;
import com.daltetro.heliumcore.util.IntentHelper;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.daltetro.heliumcore.util.ShareMediaHelper;
import com.daltetro.heliumcore.widget.PlayButton;
import com.daltetro.heliumcore.widget.RecordButton;
import com.daltetro.heliumvoicechanger.rollingtrial.RollingTrialManager;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import java.io.File;
import java.util.List;

import timber.log.Timber;

/**
 * The main screen: record your voice with the chosen voice effect, play and share it, or put the
 * voice on a video from the gallery.
 */
public class MainActivity extends MenuAwareMainActivity {

    /**
     * Videos allowed in a rolling trial period without VIDEO_SUPPORT, the number the trial
     * notification promises.
     */
    private static final int NUM_FREE_VIDEOS_PER_PERIOD = 5;
    /**
     * Request code that onActivityResult matches to know the result comes from the video picker
     * started in loadVideo.
     */
    private static final int REQUEST_PICK_VIDEO = 1;

    /**
     * Its recording and loading states act as the screen's busy flags: the video flow sets loading
     * too, and clicks are ignored while loading.
     */
    private RecordButton recordButton;
    private PlayButton playButton;
    private Button countVoicesButton;
    private Spinner voiceSpinner;
    private ArrayAdapter<CharSequence> voiceAdapter;
    /**
     * Spinner positions index this list directly, so it must keep the order of the labels from
     * VoiceEffect.getAllVoiceEffectsText.
     */
    private final List<VoiceEffect> voices = VoiceEffect.getAllVoiceEffects();
    /**
     * The voice that new recordings and videos use; only a spinner selection that passes the PRO
     * check changes it.
     */
    private VoiceEffect voice = VoiceEffect.HELIUM;

    /**
     * Kept so that a second click on the record button can stop the running recording.
     */
    private RecordAudioAsyncTask recordAudioAsyncTask;
    /**
     * The result of the last successful flow; it stays null until one succeeds, which play and
     * share check.
     */
    private Recording latestRecording;
    private Recording.RecordingStorageCountObserver recordingCountObserver;
    private ServerAnnouncementManager announcementManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        configureActionBar("");
        configureMenuDrawer((DrawerLayout) findViewById(R.id.drawer_layout), (ListView) findViewById(R.id.left_drawer));

        countVoicesButton = (Button) findViewById(R.id.count_voices_button);
        final Button loadInputModeButton = (Button) findViewById(R.id.load_input_mode_button);
        final Button ideasButton = (Button) findViewById(R.id.ideas_button);
        configureActionBarMain(countVoicesButton, (Button) findViewById(R.id.inapp_button), loadInputModeButton, ideasButton);
        loadInputModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadVideo();
            }
        });
        ideasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdeasDialog();
            }
        });

        // The observer may report from another thread, so the text update is posted to the UI
        // thread.
        recordingCountObserver = new Recording.RecordingStorageCountObserver() {
            @Override
            public void onCountChanged(final int count) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        countVoicesButton.setText(String.valueOf(count));
                    }
                });
            }
        };

        configureVoiceSpinner();
        configureRecordAndPlayButtons();

        announcementManager = new ServerAnnouncementManager(this,
                ((BaseApplication) getApplication()).getAnnouncementDialogUrl(), getFragmentManager());
        // Registered here and unregistered in onDestroy; recordingMade later asks it to show a
        // pending announcement.
        announcementManager.registerBus();
        if (announcementManager.shouldCheckAnnouncement()) {
            announcementManager.checkAnnouncement();
        }

        // A launch from a push notification is tracked here; later launches of an activity that is
        // already running arrive through onNewIntent.
        trackPushNotificationClicked(getIntent());
        showTip();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the latest launch intent for any code that reads
        // it later.
        setIntent(intent);
        trackPushNotificationClicked(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count is refreshed before watching starts, because changes made while paused were
        // not observed.
        countVoicesButton.setText(String.valueOf(recordingCountObserver.getCount()));
        recordingCountObserver.startWatching();
        // A purchase made meanwhile drops the PRO marks
        voiceAdapter.clear();
        voiceAdapter.addAll(VoiceEffect.getAllVoiceEffectsText(this));
    }

    @Override
    protected void onPause() {
        // Paired with startWatching in onResume, so the observer runs only while the screen is in
        // front.
        recordingCountObserver.stopWatching();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        announcementManager.unregisterBus();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and other request codes are ignored.
        if (requestCode == REQUEST_PICK_VIDEO && resultCode == RESULT_OK) {
            // data or its Uri may be null; getVideoPath returns null for both, which leads to the
            // error branch and the NULL_LOADED_VIDEO_PATH cause.
            final String videoPath = getVideoPath(data == null ? null : data.getData());
            if (videoPath == null) {
                VoiceWorkingTracker.trackWorkingFail(this, VoiceWorkingTracker.WorkingFailCause.NULL_LOADED_VIDEO_PATH);
                logNonFatalIssue(R.string.error_loading_video, "No path for the picked video " + data, null, true);
            } else {
                applyVoiceToVideo(videoPath);
            }
        }
    }

    @Override
    protected String getScreenName() {
        return "MainActivity";
    }

    private void configureVoiceSpinner() {
        voiceSpinner = (Spinner) findViewById(R.id.voice_spinner);
        voiceAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,
                VoiceEffect.getAllVoiceEffectsText(this));
        voiceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceSpinner.setAdapter(voiceAdapter);
        voiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The "(PRO)" label suffix marks paid voices, so this check depends on that text.
                // Picking such an entry without ALL_VOICES sets the spinner back to the position
                // of the current voice and opens the in-app screen.
                if (voiceAdapter.getItem(position).toString().endsWith("(PRO)")
                        && !InAppManager.isFeaturePurchased(MainActivity.this, Constants.InApp.ALL_VOICES)) {
                    // The chosen voice stays until the PRO voices are bought
                    voiceSpinner.setSelection(voices.indexOf(voice));
                    startActivity(getInAppIntent("Voice list"));
                } else {
                    voice = voices.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void configureRecordAndPlayButtons() {
        recordButton = (RecordButton) findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While loading, a stopped recording or a video is still being processed, so
                // clicks are dropped until recordingMade or processingFailed clears the flag.
                if (recordButton.isLoading()) {
                    return;
                }
                if (recordButton.isRecording()) {
                    // Stopping lets the task finish and call onSuccess or onFailure; meanwhile the
                    // button shows loading.
                    recordAudioAsyncTask.stop();
                    recordButton.setRecording(false);
                    recordButton.setLoading(true);
                } else {
                    record();
                }
            }
        });

        playButton = (PlayButton) findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (latestRecording != null) {
                    incrementCounter("Num shares");
                    ShareMediaHelper.shareMedia(MainActivity.this, latestRecording.getFile(),
                            latestRecording.isVideo() ? ShareMediaHelper.MimeType.VIDEO : ShareMediaHelper.MimeType.AUDIO, null,
                            new Event.Builder().name("Share").property("View", "Main").build());
                }
            }
        });
    }

    /**
     * Microphone raw file, then the voice effect, then the wav file that makes the recording.
     */
    private void record() {
        // Copied so that changing the spinner during recording doesn't change the effect applied
        // to this recording.
        final VoiceEffect recordingVoice = voice;
        // One builder names the raw, processed and wav files of this recording and builds the
        // Recording from them at the end.
        final Recording.RecordingBuilder recordingBuilder = new Recording.RecordingBuilder();
        recordAudioAsyncTask = new RecordAudioAsyncTask(this,
                recordingBuilder.newUnprocessedFile(Recording.FileExtension.RAW), recordingVoice) {
            @Override
            protected void onFirstReadExecuted() {
            }

            @Override
            protected void onSuccess(File micRawFile) {
                applyVoiceEffect(recordingBuilder, recordingVoice, micRawFile);
            }

            @Override
            protected void onFailure(Exception exception) {
                final VoiceWorkingTracker.WorkingFailCause cause;
                // A too-short recording gets its own cause and user message. A start failure is
                // split by whether reportAudioRecordSupportedConfigs finds any working
                // configuration; the text it writes to the StringBuilder is dropped, and only the
                // boolean picks the cause.
                if (exception instanceof RecordingTooShortException) {
                    cause = VoiceWorkingTracker.WorkingFailCause.RECORDING_TO_SHORT;
                } else if (exception instanceof IONonFatalException.StartRecordException) {
                    cause = RecordAudioAsyncTask.reportAudioRecordSupportedConfigs(new StringBuilder())
                            ? VoiceWorkingTracker.WorkingFailCause.START_RECORD_ERROR_WITH_ANY_CONFIG_WORKS
                            : VoiceWorkingTracker.WorkingFailCause.START_RECORD_ERROR_WITHOUT_ANY_CONFIG_WORKS;
                } else {
                    cause = VoiceWorkingTracker.WorkingFailCause.RECORDING_MIC_ERROR;
                }
                processingFailed(cause, cause == VoiceWorkingTracker.WorkingFailCause.RECORDING_TO_SHORT
                        ? R.string.error_recording_too_short : R.string.error_recording, "Recording failed", exception);
            }
        };
        // The button shows recording before execute, so a click during recording reaches the stop
        // branch.
        recordButton.setRecording(true);
        recordAudioAsyncTask.execute();
    }

    /**
     * Second and third steps of record: apply the effect to the microphone file, then compress the
     * result to wav. Only the wav success ends in recordingMade, and each step's failure gets its
     * own cause; a native exception while compressing is told apart from any other.
     */
    private void applyVoiceEffect(final Recording.RecordingBuilder recordingBuilder, final VoiceEffect recordingVoice, File micRawFile) {
        new RawToRawWithVoiceEffectAsyncTask(recordingVoice, micRawFile,
                recordingBuilder.newProcessedFile(Recording.FileExtension.RAW)) {
            @Override
            protected void onSuccess(File rawFileWithVoiceEffect) {
                new RawToWavAsyncTask(MainActivity.this, rawFileWithVoiceEffect,
                        recordingBuilder.newCompressedFile(Recording.FileExtension.WAV)) {
                    @Override
                    protected void onSuccess(File wavFile, int duration) {
                        // Builds the Recording from the files this builder named for this
                        // recording.
                        recordingMade(recordingBuilder.build(), recordingVoice, VoiceWorkingTracker.WorkingSuccess.VOICE);
                    }

                    @Override
                    protected void onFailure(Exception exception) {
                        processingFailed(exception instanceof NativeNonFatalException
                                        ? VoiceWorkingTracker.WorkingFailCause.NATIVE_FAIL_COMPRESSING_VOICE
                                        : VoiceWorkingTracker.WorkingFailCause.UNKNOWN_FAIL_COMPRESSING_VOICE,
                                R.string.error_applying_effect, "Raw to wav failed", exception);
                    }
                }.execute();
            }

            @Override
            protected void onFailure(Exception exception) {
                processingFailed(VoiceWorkingTracker.WorkingFailCause.APPLYING_EFFECT_TO_VOICE,
                        R.string.error_applying_effect, "Applying the voice effect failed", exception);
            }
        }.execute();
    }

    /**
     * Without VIDEO_SUPPORT, a rolling trial period allows NUM_FREE_VIDEOS_PER_PERIOD videos.
     */
    private void loadVideo() {
        // Buyers of VIDEO_SUPPORT skip the trial checks and go straight to the picker.
        if (!InAppManager.isFeaturePurchased(this, Constants.InApp.VIDEO_SUPPORT)) {
            // A new rolling period starts, when RollingTrialManager says so, before the count is
            // read, so the count belongs to the current period.
            if (RollingTrialManager.shouldStartRollingTrial(this)) {
                RollingTrialManager.startRollingPeriod(this);
            }
            // With 5 per period, the sixth load in one period shows the trial-over dialog. In this
            // screen the count grows only in applyVoiceToVideo's onSuccess, so failed videos don't
            // use up the trial.
            if (RollingTrialManager.getNumTimesVideoUsedCurrentPeriod(this) >= NUM_FREE_VIDEOS_PER_PERIOD) {
                new SafeMaterialDialog.Builder(this)
                        .title(R.string.video_trial_over_title)
                        .content(getString(R.string.video_trial_over_message, NUM_FREE_VIDEOS_PER_PERIOD))
                        .positiveText(R.string.video_trial_over_button)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                startActivity(getInAppIntent("Video dialog"));
                            }
                        })
                        .show();
                return;
            }
        }
        // The result comes back in onActivityResult under REQUEST_PICK_VIDEO.
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
                REQUEST_PICK_VIDEO);
    }

    private String getVideoPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path; a content Uri is looked up in the MediaStore DATA
        // column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // Any failure of the query, including a null cursor, is caught and logged, and the method
        // then returns null.
        try {
            final Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            // Only the first row is read; an empty cursor leaves path null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        } catch (Throwable t) {
            Timber.e(t, "Could not read the path of the picked video " + uri);
        }
        return path;
    }

    private void applyVoiceToVideo(String videoPath) {
        // Captured as in record, so the effect stays fixed for this video.
        final VoiceEffect videoVoice = voice;
        final Recording.RecordingBuilder recordingBuilder = new Recording.RecordingBuilder();
        // Loading blocks the record button until recordingMade or processingFailed clears it.
        recordButton.setLoading(true);
        new VideoWithVoiceEffectAsyncTask(this, videoVoice, videoPath,
                recordingBuilder.newCompressedFile(Recording.FileExtension.MP4)) {
            @Override
            public void onSuccess() {
                // Only a successful video counts against the trial and sets the VIDEO_USED flag.
                RollingTrialManager.trackVideoUsed(MainActivity.this);
                SharedPreferencesHelper.saveBooleanValue(MainActivity.this, "VIDEO_USED", true);
                recordingMade(recordingBuilder.build(), videoVoice, VoiceWorkingTracker.WorkingSuccess.VIDEO);
            }

            @Override
            public void onFailure(Exception e, String errorMessage) {
                processingFailed(e instanceof NativeNonFatalException
                                ? VoiceWorkingTracker.WorkingFailCause.NATIVE_FAIL_APPLYING_EFFECT_TO_VIDEO
                                : VoiceWorkingTracker.WorkingFailCause.UNKNOWN_FAIL_APPLYING_EFFECT_TO_VIDEO,
                        R.string.error_applying_effect, errorMessage, e);
            }
        }.execute();
    }

    /**
     * Shared success end of both flows: clears loading, makes this recording the one play and
     * share use, refreshes the count, updates counters and per-voice flags, tracks the success,
     * then offers a pending announcement.
     */
    private void recordingMade(Recording recording, VoiceEffect recordingVoice, VoiceWorkingTracker.WorkingSuccess success) {
        recordButton.setLoading(false);
        latestRecording = recording;
        playButton.syncWithRecording(recording);
        countVoicesButton.setText(String.valueOf(recordingCountObserver.getCount()));

        incrementCounter("Num records");
        // Only these three voices get a usage flag.
        if (recordingVoice == VoiceEffect.ROBOT) {
            SharedPreferencesHelper.saveBooleanValue(this, "ROBOT_VOICE_USED", true);
        } else if (recordingVoice == VoiceEffect.SMURF) {
            SharedPreferencesHelper.saveBooleanValue(this, "SMURF_VOICE_USED", true);
        } else if (recordingVoice == VoiceEffect.FAST) {
            SharedPreferencesHelper.saveBooleanValue(this, "FAST_VOICE_USED", true);
        }
        VoiceWorkingTracker.trackWorkingSuccess(this, success);
        TrackingWrap.get().trackEvent(this, new Event.Builder().name("Record")
                .property("Voice effect", recordingVoice.name()).build());

        announcementManager.showDialogInSweetMomentIfNeeded(this);
    }

    /**
     * Both button states are reset, because a failure can come while recording or while loading.
     * Then the cause is tracked, and userIssueId and the exception are passed to logNonFatalIssue.
     */
    private void processingFailed(VoiceWorkingTracker.WorkingFailCause cause, int userIssueId, String explanation, Exception exception) {
        recordButton.setRecording(false);
        recordButton.setLoading(false);
        VoiceWorkingTracker.trackWorkingFail(this, cause);
        logNonFatalIssue(userIssueId, explanation, exception, true);
    }

    private void play() {
        // Clicking play before any recording exists only tracks the failure.
        if (latestRecording == null) {
            VoiceWorkingTracker.trackWorkingFail(this, VoiceWorkingTracker.WorkingFailCause.PLAY_NULL_RECORDING);
        } else if (latestRecording.isPlaying()) {
            latestRecording.stop();
        } else if (latestRecording.isVideo()) {
            incrementCounter("Num plays");
            HeliumVideoPlayerActivity.startActivity(this, latestRecording.getFile(), true);
        } else {
            try {
                latestRecording.play(this);
                // The play count and event follow only a play that didn't throw.
                incrementCounter("Num plays");
                TrackingWrap.get().trackEvent(this, new Event.Builder().name("Play").property("View", "Main").build());
            } catch (IONonFatalException.PlayException e) {
                VoiceWorkingTracker.trackWorkingFail(this, VoiceWorkingTracker.WorkingFailCause.PLAYING_AUDIO_ERROR);
                logNonFatalIssue(R.string.error_cannot_play_latest_recording,
                        "Failed to play the latest recording " + latestRecording.getFile().getAbsolutePath(), e, true);
            }
        }
    }

    private void incrementCounter(String key) {
        // Reads, adds one and writes back; a missing key reads as 0, so the first call stores 1.
        SharedPreferencesHelper.saveIntValue(this, key, SharedPreferencesHelper.getIntValue(this, key) + 1);
    }

    private void showIdeasDialog() {
        TrackingWrap.get().trackEvent(this, new Event.Builder().name("Ideas dialog shown").build());
        new SafeMaterialDialog.Builder(this)
                .title(R.string.ideas_dialog_title)
                .items(R.array.ideas_for_new_record)
                .show();
    }

    /**
     * The record tip shows once; after it, the listen to the team tip shows a few times to users
     * without the PRO voices.
     */
    private void showTip() {
        // RECORD takes precedence, and the second tip is tried only when it isn't due, so at most
        // one tip shows per onCreate.
        if (TipManager.shouldShowTip(this, TipManager.Tip.RECORD)) {
            TipManager.createTip(this, R.string.tip_record).show();
            TipManager.justShowedTip(this, TipManager.Tip.RECORD);
        } else if (!((BaseApplication) getApplication()).hideInAppActivity()
                && !InAppManager.isFeaturePurchased(this, Constants.InApp.ALL_VOICES)
                && TipManager.shouldShowTip(this, TipManager.Tip.LISTEN_TO_THE_TEAM)) {
            TipManager.createButtonTip(this, R.string.tip_listen_to_the_team, R.string.tip_listen_to_the_team_button,
                    new OnClickWrapper("listen_to_the_team", new SuperToast.OnClickListener() {
                        @Override
                        public void onClick(View view, Parcelable token) {
                            TrackingWrap.get().trackEvent(MainActivity.this,
                                    new Event.Builder().name("Tip listen to the tip clicked").build());
                            startActivity(getInAppIntent("Tip Listen to the team").putExtra("key_listen_to_the_team", true));
                        }
                    }), SuperToast.Icon.Dark.INFO).show();
            // Calling justShowedTip after each show lets TipManager limit how often each tip
            // appears.
            TipManager.justShowedTip(this, TipManager.Tip.LISTEN_TO_THE_TEAM);
        }
    }

    private Intent getInAppIntent(String comesFrom) {
        // comesFrom tells the in-app screen which entry point opened it.
        return new Intent(this, InAppProductListActivity.class).putExtra("comesFrom", comesFrom);
    }

    /**
     * The trial notification opens this screen with its push id in "comesFrom".
     */
    private void trackPushNotificationClicked(Intent intent) {
        final String comesFrom = IntentHelper.getComesFromValue(intent);
        // An empty value from getComesFromValue marks a normal launch, which is not tracked.
        if (!comesFrom.equals("")) {
            TrackingWrap.get().trackEvent(this, new Event.Builder().name("Push notification clicked")
                    .property("Push id", comesFrom).build());
        }
    }
}
