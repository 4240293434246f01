/*
 * Runs the in-app purchase screen. It has four purchase buttons whose labels and enabled state
 * follow InAppManager's inventory, play buttons for preview audio, and two free ways to unlock
 * VIDEO_SUPPORT: a Pollfish survey and a rewarded Unity Ads video. onCreate fills the
 * featureHeadlines map before InAppManager starts, so the UICallback can write prices and purchase
 * state into it; refreshFeatureHeadlines then copies the map onto the buttons on the UI thread.
 * Back and home presses are intercepted once to offer the survey or the video, gated by flags that
 * the SDK listeners set, and onPause reports those flags as tracking events.
 */
package com.daltetro.heliumcore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppFeature;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.ui.safematerialdialog.SafeMaterialDialog;
import com.daltetro.heliumcore.util.ApplicationVersionHelper;
import com.daltetro.heliumcore.util.FileHelper;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.daltetro.heliumcore.widget.PlayButton;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;
import com.pollfish.constants.Position;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.main.PollFish;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURES;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_FEATURE_WHEN_VIDEO_PURCHASED;
import static com.daltetro.heliumcore.config.Constants.InApp.ALL_VOICES;
import static com.daltetro.heliumcore.config.Constants.InApp.NO_ADS;
import static com.daltetro.heliumcore.config.Constants.InApp.VIDEO_SUPPORT;

/**
 * The activity itself receives the Pollfish survey callbacks through these interfaces, and they
 * set the pollfish* flags read by onPause and showUnlockVideoDialog.
 */
public class InAppProductListActivity extends MenuAwareBaseActivity implements
        PollfishSurveyCompletedListener, PollfishSurveyReceivedListener, PollfishSurveyNotAvailableListener,
        PollfishUserNotEligibleListener {

    private InAppManager inAppManager;

    /**
     * Keyed by product id. Only one of ALL_FEATURE and ALL_FEATURE_WHEN_VIDEO_PURCHASED is ever
     * put here, and both map to the same button, so callback updates for the other id find no
     * entry and are dropped.
     */
    private Map<String, FeatureHeadline> featureHeadlines = new HashMap<String, FeatureHeadline>();
    /**
     * These flags only move from false to true during the activity's life; unityAdsFetched is the
     * one exception, because onFetchFailed clears it.
     */
    private boolean pollfishShown;
    private boolean pollfishNotAvailable;
    private boolean pollfishReceived;
    private boolean pollfishCompleted;
    private boolean unityToastAdsShown;
    private boolean unityAdsShown;
    private boolean unityAdsCompleted;
    private boolean unityAdsFetched;
    private boolean unityAdsHide;

    /**
     * update only writes into featureHeadlines and never touches the buttons, so a purchase
     * recorded here shows on screen at the next refreshFeatureHeadlines call, which comes from
     * onInventoryFinished or onResume.
     */
    private InAppManager.UICallback callback = new InAppManager.UICallback() {
        @Override
        public void update(final InAppFeature feature, boolean purchased, String price, boolean justPurchasedNow) {
            FeatureHeadline featureHeadline = featureHeadlines.get(feature.getProductId());
            // The lookup is null for a product the screen did not register, for example
            // ALL_FEATURE while the reduced-price variant owns the all-features button.
            if (featureHeadline != null) {
                featureHeadline.setPrice(price);
                featureHeadline.setPurchased(purchased);
            }

            if (justPurchasedNow) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the NO_ADS and ALL_FEATURE product ids raise this toast; voices,
                        // video and the reduced-price all-features product do not.
                        if (NO_ADS.getProductId().equals(feature.getProductId()) ||
                                ALL_FEATURE.getProductId().equals(feature.getProductId())) {
                            Toast.makeText(InAppProductListActivity.this, R.string.toast_after_purchase, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        }

        @Override
        public void onInventoryFinished() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshFeatureHeadlines();
                    } catch (Throwable throwable) {
                        // Failures while refreshing the headlines are ignored
                    }
                }
            });
        }

        @Override
        public void onPurchaseSuccessful(InAppFeature feature) {
            trackPurchaseEvent("Purchase successful", feature);
        }

        @Override
        public void onPurchaseCancelled(InAppFeature feature) {
            trackPurchaseEvent("Purchase cancelled", feature);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before chooseTopMessage and setupPlayButtons, which look up views
        // by id.
        setContentView(R.layout.activity_inapp_product_list);
        TextView feedback  = (TextView) findViewById(R.id.inapp_doubts_text);
        feedback.setText(Html.fromHtml(getString(R.string.inapp_doubts_email)));
        feedback.setMovementMethod(LinkMovementMethod.getInstance());
        configureActionBar(getString(R.string.inapp_activity_title));
        // The map is filled before InAppManager exists, so that the first callback.update calls
        // find their headlines.
        setupFeatureHeadlines();
        chooseTopMessage();

        inAppManager = new InAppManager(this,
                "",
                ALL_FEATURES,
                callback);
        // initialize starts InAppManager's inventory work, and its results arrive through
        // callback.
        inAppManager.initialize();
        // setupPlayButtons may start the asset copy, which also handles autoplay when the intent
        // asks for it.
        setupPlayButtons();

        UnityAds.init(this, "YOUR_UNITY_GAME_ID", null);
        // The listener is set right after init; its onFetchCompleted is what can raise the video
        // toast.
        setUnityAdsListener();

        TrackingWrap.get().trackEvent(this, new Event.Builder()
                .name("Open InApp screen")
                .property("Comes from", getComesFromIdentifier())
                .build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow follows the same interruption rule as back. A shown dialog returns true
        // and consumes the event; otherwise the base class handles it.
        return item.getItemId() == android.R.id.home ?
                interrumptionOnBackPressed() : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // When a dialog is shown the screen stays open; the dialog's cancel button leaves by
        // calling super.onBackPressed directly.
        if(!interrumptionOnBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pollfish is set up again on every resume and then hidden at once, so a survey appears
        // only when the survey dialog's OK calls PollFish.show.
        PollFish.customInit(
                this, "YOUR_POLLFISH_API_KEY",
                Position.BOTTOM_LEFT,
                5
        );
        PollFish.hide();

        // Redrawing on resume picks up purchases saved while the screen was away, such as a survey
        // or video grant.
        refreshFeatureHeadlines();

        // Hands this activity back to Unity Ads on every resume.
        UnityAds.changeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The order of checks decides the label. Not received wins over everything, so a
        // received-false, not-available-true state reports "Not received". Completed wins over
        // shown. These events fire on every pause, so one visit can report several times.
        String resultPollfishSurvey;
        if (!pollfishReceived) {
            resultPollfishSurvey = "Not received";
        } else if (pollfishCompleted) {
            resultPollfishSurvey = "Completed";
        } else if (pollfishShown && !pollfishCompleted) {
            resultPollfishSurvey = "Shown but not completed";
        } else if (pollfishNotAvailable) {
            resultPollfishSurvey = "Not available";
        } else {
            // Reached when the survey was received but never completed, shown or marked
            // unavailable, for example when the user never opened the survey dialog.
            resultPollfishSurvey = "Received: " +pollfishReceived+ ", Completed: " +pollfishCompleted+ ", Shown: " +pollfishShown+ ", Not available: " +pollfishNotAvailable;
        }
        TrackingWrap.get().trackEvent(this, new Event.Builder()
                .name("Survey request")
                .property("Result", resultPollfishSurvey)
                .build());

        String resultUnityAdsRequest;
        // A failed fetch resets unityAdsFetched, so it also reports "Not received". An ad that was
        // hidden without a completed grant reports "Shown but not completed".
        if (!unityAdsFetched) {
            resultUnityAdsRequest = "Not received";
        } else if (unityAdsCompleted) {
            resultUnityAdsRequest = "Completed";
        } else if (unityAdsHide) {
            resultUnityAdsRequest = "Shown but not completed";
        } else {
            resultUnityAdsRequest = "Received: " + unityAdsFetched + ", Completed: " + unityAdsCompleted + ", Shown: " + unityAdsShown;
        }
        TrackingWrap.get().trackEvent(this, new Event.Builder()
                .name("Unity Ads request")
                .property("Result", resultUnityAdsRequest)
                .build());
    }

    @Override
    public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice) {
        Timber.d("onPollfishSurveyReceived(" +playfulSurvey+ " , " +surveyPrice+ ")");
        // pollfishReceived is required before showUnlockVideoDialog will offer the survey.
        pollfishReceived = true;
    }

    @Override
    public void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice) {
        Timber.d("onPollfishSurveyCompleted(" +playfulSurvey+ " , " +surveyPrice+ ")");

        // The grant runs on the UI thread because it shows a toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saves VIDEO_SUPPORT as purchased and marks its headline purchased with a null
                // price; the button changes at the next refresh.
                InAppManager.savePurchase(InAppProductListActivity.this, Constants.InApp.VIDEO_SUPPORT);
                callback.update(Constants.InApp.VIDEO_SUPPORT, true, null, false);
                Toast.makeText(InAppProductListActivity.this, R.string.pollfish_survey_toast_success, Toast.LENGTH_LONG).show();
                pollfishCompleted = true;
            }
        });
    }

    @Override
    public void onPollfishSurveyNotAvailable() {
        Timber.d("onPollfishSurveyNotAvailable");
        // This flag stops the survey dialog from being offered.
        pollfishNotAvailable = true;
    }

    @Override
    public void onUserNotEligible() {
        Timber.d("onUserNotEligible");
        // Ineligibility is treated the same as an unavailable survey and sets the same flag.
        pollfishNotAvailable = true;
    }

    @Override
    public void onDestroy() {
        // The price loading task is cancelled before InAppManager and the activity are torn down.
        if(inAppManager.getLoadPricesTask() != null){
            inAppManager.getLoadPricesTask().cancel(true);
        }
        inAppManager.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // InAppManager gets the result first; a false return means the result is not a
            // purchase result and goes to the base class. Any throwable ends in an error toast
            // instead of a crash.
            if (!inAppManager.onActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Timber.d("onActivityResult handled by InAppManager");
            }
        } catch (Throwable e) {
            Toast.makeText(this, R.string.inapp_error_purchasing, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param view is the button related with this method
     */
    public void onPurchaseAll(View view) {
        // The reduced-price check runs again at click time rather than being read from
        // featureHeadlines.
        startPurchase(shouldShowReducedPriceInAll() ? ALL_FEATURE_WHEN_VIDEO_PURCHASED : ALL_FEATURE);
    }

    /**
     * @param view is the button related with this method
     */
    public void onPurchaseAllVoices(View view) {
        startPurchase(ALL_VOICES);
    }

    /**
     * @param view is the button related with this method
     */
    public void onPurchaseVideo(View view) {
        startPurchase(VIDEO_SUPPORT);
    }

    /**
     * @param view is the button related with this method
     */
    public void onPurchaseNoAds(View view) {
        startPurchase(NO_ADS);
    }

    /**
     * The tap is tracked before the purchase flow starts; its success or cancel is tracked later
     * through callback.
     */
    private void startPurchase(InAppFeature inAppFeature) {
        trackPurchaseEvent("Buy button", inAppFeature);
        inAppManager.purchase(inAppFeature);
    }

    private void setupFeatureHeadlines(){

        // Example: VIDEO_SUPPORT was unlocked by a survey and ALL_FEATURE is not owned, so the
        // all-features button sells ALL_FEATURE_WHEN_VIDEO_PURCHASED. Every headline starts with a
        // null price and its stored purchase state.
        if(shouldShowReducedPriceInAll()) {
            featureHeadlines.put(ALL_FEATURE_WHEN_VIDEO_PURCHASED.getProductId(),
                    new FeatureHeadline(ALL_FEATURE_WHEN_VIDEO_PURCHASED, null, InAppManager.isFeaturePurchased(this, ALL_FEATURE_WHEN_VIDEO_PURCHASED), R.id.list_inapp_btn_all));
        }
        else {
            featureHeadlines.put(ALL_FEATURE.getProductId(),
                    new FeatureHeadline(ALL_FEATURE, null, InAppManager.isFeaturePurchased(this, ALL_FEATURE), R.id.list_inapp_btn_all));
        }
        featureHeadlines.put(ALL_VOICES.getProductId(),
                new FeatureHeadline(ALL_VOICES, null, InAppManager.isFeaturePurchased(this, ALL_VOICES), R.id.list_inapp_btn_all_voices));
        featureHeadlines.put(VIDEO_SUPPORT.getProductId(),
                new FeatureHeadline(VIDEO_SUPPORT, null, InAppManager.isFeaturePurchased(this, VIDEO_SUPPORT), R.id.list_inapp_btn_video));
        featureHeadlines.put(NO_ADS.getProductId(),
                new FeatureHeadline(NO_ADS, null, InAppManager.isFeaturePurchased(this, NO_ADS), R.id.list_inapp_btn_no_ads));
    }

    private void refreshFeatureHeadlines(){

        // Each headline is written onto its own button, looked up by the resource id it carries.
        for(FeatureHeadline featureHeadline : featureHeadlines.values()){
            Button btnFeature = (Button) findViewById(featureHeadline.getButtonResId());
            if(!featureHeadline.isPurchased()) {
                String price = featureHeadline.getPrice();
                // A null or empty price gives the plain label; a price of "1.99" gives the buy
                // label followed by "  - 1.99".
                if (price != null && !price.equals("")) {
                    btnFeature.setText(getString(R.string.in_app_buy_button) + String.format("  - %s", price));
                } else {
                    btnFeature.setText(R.string.in_app_buy_button);
                }
                btnFeature.setEnabled(true);
            } else {
                btnFeature.setText(R.string.in_app_buy_button_purchased);
                // Purchased products get a disabled button, so they cannot be bought twice.
                btnFeature.setEnabled(false);
            }
        }
    }

    private void chooseTopMessage(){
        String comesFromIdentifier = getComesFromIdentifier();

        // An empty identifier leaves the title from the layout unchanged.
        if(! comesFromIdentifier.equals("")){
            TextView topTitle = (TextView) findViewById(R.id.list_inapp_top_title);

            if(comesFromIdentifier.equals("Voice list")) {
                topTitle.setText(R.string.in_app_heading_from_voice);
            }
            else if(comesFromIdentifier.equals("Video button") ||
                    comesFromIdentifier.equals("Video dialog")) {
                topTitle.setText(R.string.in_app_heading_from_video);
            }
            else {
                topTitle.setText(R.string.in_app_heading_general);
            }
        }
    }

    private String getComesFromIdentifier(){
        Intent internIntent = getIntent();
        // A null intent, a missing extra or an empty extra all give "". The result feeds both the
        // title choice and the tracking properties.
        if(internIntent != null) {
            String comesFrom = internIntent.getStringExtra("comesFrom");
            if (comesFrom != null && !comesFrom.equals("")) {
                return comesFrom;
            }
        }
        return "";
    }

    private void setupPlayButtons(){
        // This internal directory is filled from the "inapp-audio" asset folder by
        // CopyAssetsAsyncTask.
        final String audioDir = getFilesDir().getAbsolutePath() + "/inapp-audio/";

        // All big, long
        final Recording recordingAllBig = new Recording.SimpleRecordingBuilder(new File(audioDir + "all.mp3")).build();
        // The copy runs until the saved flag is true. When it runs, autoplay waits for
        // onPostExecute; otherwise the "key_listen_to_the_team" extra starts playback at once.
        if (!SharedPreferencesHelper.getBooleanValue(this, "copiedAudiov2")) {
            new CopyAssetsAsyncTask("inapp-audio", recordingAllBig, "all.mp3").execute();
        } else if (getIntent().getBooleanExtra("key_listen_to_the_team", false)) {
            togglePlayButton(recordingAllBig, "all.mp3");
        }

        PlayButton playAllBig = (PlayButton) findViewById(R.id.list_inapp_play_all_voices_big);
        playAllBig.syncWithRecording(recordingAllBig);

        playAllBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayButton(recordingAllBig, "all.mp3");
            }
        });

        // All, short
        final Recording recordingAll = new Recording.SimpleRecordingBuilder(new File(audioDir + "all_in_one.mp3")).build();
        PlayButton playAll = (PlayButton) findViewById(R.id.list_inapp_play_all);
        playAll.syncWithRecording(recordingAll);

        playAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayButton(recordingAll, "all_in_one.mp3");
            }
        });


        // All voices
        final Recording recordingAllVoices = new Recording.SimpleRecordingBuilder(new File(audioDir + "all_voices.mp3")).build();
        final PlayButton playAllVoices = (PlayButton) findViewById(R.id.list_inapp_play_all_voices);
        playAllVoices.syncWithRecording(recordingAllVoices);

        playAllVoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               togglePlayButton(recordingAllVoices, "all_voices.mp3");
            }
        });

        // Video support
        final Recording recordingVideoSupport = new Recording.SimpleRecordingBuilder(new File(audioDir + "video.mp3")).build();
        final PlayButton playVideo = (PlayButton) findViewById(R.id.list_inapp_play_video);
        playVideo.syncWithRecording(recordingVideoSupport);

        playVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayButton(recordingVideoSupport, "video.mp3");
            }
        });

        // No Ads
        final Recording recordingNoAds = new Recording.SimpleRecordingBuilder(new File(audioDir + "no_ads.mp3")).build();
        final PlayButton playNoAds = (PlayButton) findViewById(R.id.list_inapp_play_no_ads);
        playNoAds.syncWithRecording(recordingNoAds);

        playNoAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayButton(recordingNoAds, "no_ads.mp3");
            }
        });

        // Order animation
        YoYo.with(Techniques.BounceInLeft).duration(1100).playOn(playAll);
        // All five play buttons get the same 1100 ms bounce-in.
        YoYo.with(Techniques.BounceInLeft).duration(1100).playOn(playVideo);
        YoYo.with(Techniques.BounceInLeft).duration(1100).playOn(playAllVoices);
        YoYo.with(Techniques.BounceInLeft).duration(1100).playOn(playNoAds);
        YoYo.with(Techniques.BounceInLeft).duration(1100).playOn(playAllBig);
    }

    private void togglePlayButton(Recording recording, String id) {
        // One tap stops a playing recording or starts a stopped one.
        if(recording.isPlaying()) {
            recording.stop();
        } else {
            try {
                recording.play(InAppProductListActivity.this);
            } catch (Throwable t) {
                // A playback failure is only logged, so the screen keeps working when a file is
                // missing.
                Timber.w(t, "Failed to play the audio from history " + recording.getFile().getAbsolutePath());
            }
            // The play event is tracked even when play threw.
            TrackingWrap.get().trackEvent(this, new Event.Builder()
                    .name("Play InApp audio")
                    .property("Audio id", id)
                    .property("View", "InApp")
                    .build());
        }
    }

    private void trackPurchaseEvent(String name, InAppFeature inAppFeature) {
        // Every purchase event carries the same usage snapshot. The integer counters are turned
        // into strings by concatenating them with "".
        TrackingWrap.get().trackEvent(this, new Event.Builder()
                .name(name)
                .property("Comes from", getComesFromIdentifier())
                .property("Feature", inAppFeature.getProductId())
                .property("Install version code", "" + ApplicationVersionHelper.getFirstVersionCode(this))
                .property("Num uses", "" + ApplicationVersionHelper.getNumUses(this))
                .property("Num plays", "" + SharedPreferencesHelper.getIntValue(this, "Num plays"))
                .property("Num records", "" + SharedPreferencesHelper.getIntValue(this, "Num records"))
                .property("Num shares", "" + SharedPreferencesHelper.getIntValue(this, "Num shares"))
                .property("Days since installed", String.valueOf(ApplicationVersionHelper.getDaysSinceInstalled(this)))
                .build());
    }

    @Override
    protected String getScreenName() {
        return "InAppList";
    }

    /*
    * Unity ads methods
    **/

    private void setUnityAdsListener() {
        // The listener's callbacks set the unity* flags that onPause reports and
        // interrumptionOnBackPressed reads.
        UnityAds.setListener(new IUnityAdsListener() {
            @Override
            public void onHide() {
                unityAdsHide = true;
            }

            @Override
            public void onShow() {
                unityAdsShown = true;
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoCompleted(String itemPlacementId, boolean skipped) {
                // A skipped video grants nothing. A full view saves VIDEO_SUPPORT the same way a
                // completed survey does.
                if (!skipped) {
                    InAppManager.savePurchase(InAppProductListActivity.this, Constants.InApp.VIDEO_SUPPORT);
                    callback.update(Constants.InApp.VIDEO_SUPPORT, true, null, false);
                    Toast.makeText(InAppProductListActivity.this, R.string.unity_ads_toast_success, Toast.LENGTH_LONG).show();
                    unityAdsCompleted = true;
                }
            }

            @Override
            public void onFetchCompleted() {
                // Only a successful fetch can lead to the toast.
                unityAdsFetched = true;
                showVideoToastIfNeeded();
            }

            @Override
            public void onFetchFailed() {
                // Clearing the flag makes onPause report the request as "Not received".
                unityAdsFetched = false;
            }
        });
    }

    private void showVideoToastIfNeeded() {
        String countryCode;
        // Country codes are compared without regard to case. A default locale of es_MX gives "MX",
        // which matches "mx". The "us" fallback matches none of the three codes, so it never shows
        // the toast.
        Locale locale = Locale.getDefault();
        if (locale != null) {
            countryCode = locale.getCountry();
        } else {
            countryCode = "us";
        }
        // The toast needs one of three countries, neither NO_ADS nor VIDEO_SUPPORT owned, and
        // Unity Ads ready to show.
        if(("tr".equalsIgnoreCase(countryCode) ||
                "eg".equalsIgnoreCase(countryCode) ||
                "mx".equalsIgnoreCase(countryCode)) &&
                !InAppManager.isFeaturePurchased(this, NO_ADS) &&
                !InAppManager.isFeaturePurchased(this, VIDEO_SUPPORT) &&
                UnityAds.canShow() && UnityAds.canShowAds()) {
            TrackingWrap.get().trackEvent(InAppProductListActivity.this, new Event.Builder()
                    .name("Unity Ads toast impression")
                    .build());
            // Setting this flag also stops the back-press dialog from appearing later.
            unityToastAdsShown = true;

            SuperCardToast buttonToast = new SuperCardToast(this, SuperToast.Type.BUTTON);
            buttonToast.setAnimations(SuperToast.Animations.FLYIN);
            buttonToast.setBackground(R.color.tip_background);
            // An indeterminate toast that ignores touch stays on screen until its button is used.
            buttonToast.setIndeterminate(true);
            buttonToast.setButtonIcon(R.drawable.ic_gift_white_36dp, getResources().getString(R.string.inapp_product_activity_toast_video_button));
            buttonToast.setTextSize(SuperToast.TextSize.MEDIUM);
            buttonToast.setButtonTextSize(SuperToast.TextSize.LARGE);
            buttonToast.setText(getResources().getString(R.string.inapp_product_activity_toast_video_msg));
            buttonToast.setTouchToDismiss(false);
            buttonToast.setOnClickWrapper(new OnClickWrapper("tag", new SuperToast.OnClickListener() {
                @Override
                public void onClick(View view, Parcelable token) {
                    // Tapping the button starts the ad and sets unityAdsShown, which also disables
                    // the back-press dialog.
                    UnityAds.show();
                    unityAdsShown = true;
                    TrackingWrap.get().trackEvent(InAppProductListActivity.this, new Event.Builder()
                            .name("Unity Ads toast clicked")
                            .build());
                }
            }));
            buttonToast.show();
        }
    }

    /**
     * Returns true when it has shown a dialog. The survey comes first if one was received, is
     * available and has not been shown; otherwise the Unity video is offered if it can play. Users
     * who own NO_ADS or VIDEO_SUPPORT get neither, and false lets the back press proceed.
     */
    private boolean showUnlockVideoDialog() {
        boolean show = true;
        if(!InAppManager.isFeaturePurchased(this, NO_ADS) &&
                !InAppManager.isFeaturePurchased(this, VIDEO_SUPPORT) &&
                    pollfishReceived && !pollfishNotAvailable && !pollfishShown) {
            // Ask for Pollfish first
            new SafeMaterialDialog.Builder(this)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .content(R.string.pollfish_survey_dialog)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {
                            PollFish.show();
                            // Marking the survey as shown keeps the dialog from being offered
                            // again on the next back press.
                            pollfishShown = true;
                            TrackingWrap.get().trackEvent(InAppProductListActivity.this, new Event.Builder()
                                    .name("Survey dialog")
                                    .property("Button clicked", "OK")
                                    .build());
                        }

                        @Override
                        public void onNegative(final MaterialDialog dialog) {
                            dialog.cancel();
                            // Calling the superclass directly leaves the screen without going
                            // through the interruption check a second time.
                            InAppProductListActivity.super.onBackPressed();
                            TrackingWrap.get().trackEvent(InAppProductListActivity.this, new Event.Builder()
                                    .name("Survey dialog")
                                    .property("Button clicked", "NO")
                                    .build());
                        }
                    })
                    .negativeColorRes(R.color.primary_app_color)
                    .positiveColorRes(R.color.primary_app_color)
                    .neutralColorRes(R.color.primary_app_color)
                    .show();
        } else if (!InAppManager.isFeaturePurchased(this, NO_ADS) &&
                !InAppManager.isFeaturePurchased(this, VIDEO_SUPPORT) &&
                UnityAds.canShow() && UnityAds.canShowAds()) {
            // Ask for Unity
            new SafeMaterialDialog.Builder(this)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .content(R.string.unity_ads_dialog)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(final MaterialDialog dialog) {
                            // Unlike the survey path, OK does not set a flag here; the listener's
                            // onShow sets unityAdsShown.
                            UnityAds.show();
                            TrackingWrap.get().trackEvent(InAppProductListActivity.this, new Event.Builder()
                                    .name("Unity Ads dialog")
                                    .property("Button clicked", "OK")
                                    .build());
                        }

                        @Override
                        public void onNegative(final MaterialDialog dialog) {
                            dialog.cancel();
                            InAppProductListActivity.super.onBackPressed();
                            TrackingWrap.get().trackEvent(InAppProductListActivity.this, new Event.Builder()
                                    .name("Unity Ads dialog")
                                    .property("Button clicked", "NO")
                                    .build());
                        }
                    })
                    .negativeColorRes(R.color.primary_app_color)
                    .positiveColorRes(R.color.primary_app_color)
                    .neutralColorRes(R.color.primary_app_color)
                    .show();
        } else {
            // With no offer available, the caller lets navigation proceed normally.
            show = false;
        }
        return show;
    }

    private boolean shouldShowReducedPriceInAll() {
        // True only when VIDEO_SUPPORT is owned and ALL_FEATURE is not.
        return InAppManager.isFeaturePurchased(this, VIDEO_SUPPORT) &&
                !InAppManager.isFeaturePurchased(this, ALL_FEATURE);
    }

    private boolean interrumptionOnBackPressed() {
       // Any earlier survey, ad or toast short-circuits the check before showUnlockVideoDialog
       // runs, so each visit interrupts back at most once.
       return !pollfishShown && !unityAdsShown && !unityToastAdsShown && showUnlockVideoDialog();
    }

    /**
     * This AsyncTask copy the audios to internal storage
     */
    private class CopyAssetsAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The asset folder to copy, plus the recording and audio id to autoplay once the copy
         * ends.
         */
        String directory;
        Recording recordingAllBig;
        String fileNameAllBig;

        public CopyAssetsAsyncTask(String directory, Recording recordingAllBig, String fileNameAllBig) {
            this.directory = directory;
            this.recordingAllBig = recordingAllBig;
            this.fileNameAllBig = fileNameAllBig;
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread; the returned success value reaches onPostExecute.
            return FileHelper.copyAssetsToInternalDirectory(InAppProductListActivity.this, directory);
        }

        @Override
        protected void onPostExecute (Boolean success) {
            // Saving the success value means a failed copy leaves the flag false, so the copy runs
            // again the next time the screen opens.
            SharedPreferencesHelper.saveBooleanValue(InAppProductListActivity.this, "copiedAudiov2", success);
            boolean tryToPlay = getIntent().getBooleanExtra("key_listen_to_the_team", false);
            // Autoplay is tried even after a failed copy; togglePlayButton catches and logs any
            // playback failure.
            if(tryToPlay){
                togglePlayButton(recordingAllBig, fileNameAllBig);
            }
            Timber.i("Assets copied to internal storage: " + directory + " , success: " + success);
        }

    }
}
