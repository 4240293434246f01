/*
 * Shows the saved recordings in a swipe-to-dismiss list with undo, filters them from an action-bar
 * spinner, and shows a small banner ad unless NO_ADS is purchased. The share manager is created
 * first because the list adapter receives it, and the activity forwards each lifecycle, result and
 * state callback to it. A dismissed recording leaves the adapter at once, but its file is deleted
 * only when the pending undo is discarded, which onStop forces. The banner tries a Facebook ad
 * first and falls back to the AdMob view from the layout when that ad reports an error.
 */
package com.daltetro.heliumcore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.model.Recording;
import com.daltetro.heliumcore.util.FacebookShareManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.timroes.android.listview.EnhancedListView;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Shows a list of all the recorded items.
 */
public class RecordingsListActivity extends MenuAwareBaseActivity {

    private EnhancedListView listView;
    private RecordingsListAdapter adapter;
    private FacebookShareManager facebookShareManager;
    /**
     * Set only by setupFacebookSmallBannerAd, so it stays null when NO_ADS is purchased; the null
     * checks in onPause, onResume and onDestroy depend on that.
     */
    private AdView adView;
    private com.facebook.ads.AdView facebookAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordings_list);

        // Timber.tag applies to the next log call only, so it tags the one that follows rather
        // than the whole activity.
        Timber.tag(RecordingsListActivity.class.getSimpleName());

        // Must run before configureListView, which hands facebookShareManager to the adapter.
        configureShares(savedInstanceState);

        listView = (EnhancedListView) findViewById(R.id.list);

        final TextView noRecordingsAlert = (TextView) findViewById(R.id.no_recordings_alert_text_view);

        // Recordings are loaded once here; the list afterwards changes only through the adapter.
        configureListView(listView, noRecordingsAlert,
                Recording.RecordingLoader.getRecordings());

        configureActionBar("");
        // Any Throwable from the action-bar setup is logged and creation continues, leaving the
        // screen without the filter spinner.
        try{
            final ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

            SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(actionBar.getThemedContext(), R.array.list_voices_activity_action_list, android.R.layout.simple_spinner_dropdown_item);

            ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
                @Override
                public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                    // Spinner positions must match the order of the
                    // list_voices_activity_action_list array: 1 audios, 2 videos, 3 starred, and 0
                    // or any other position shows all.
                    if (itemPosition == 1) {
                        adapter.setMode(RecordingsListAdapter.RecordingListMode.ALL_AUDIOS);
                    } else if (itemPosition == 2){
                        adapter.setMode(RecordingsListAdapter.RecordingListMode.ALL_VIDEOS);
                    } else if (itemPosition == 3){
                        adapter.setMode(RecordingsListAdapter.RecordingListMode.STARRED_ONLY);
                    } else {
                        adapter.setMode(RecordingsListAdapter.RecordingListMode.ALL);
                    }

                    return true;
                }
            };

            actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
        }catch(Throwable t){
            Timber.e(t, "Actionbar error in samsung devices");
        }

        if (!InAppManager.isFeaturePurchased(this, Constants.InApp.NO_ADS)) {
            setupFacebookSmallBannerAd();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The in-app item appears only when neither NO_ADS nor VIDEO_SUPPORT is bought; the base
        // class still adds its own items and decides the result.
        if (!InAppManager.isFeaturePurchased(this, Constants.InApp.NO_ADS)
                && !InAppManager.isFeaturePurchased(this, Constants.InApp.VIDEO_SUPPORT)) {
            getMenuInflater().inflate(R.menu.recording_list, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionResult;

        if (item.getItemId() == R.id.action_inapp_activity) {
            final Intent intent = new Intent(this, InAppProductListActivity.class);
            intent.putExtra("comesFrom", "RecordingsList Actionbar button");
            startActivity(intent);
            actionResult = true;
        } else {
            actionResult = super.onOptionsItemSelected(item);
        }

        return actionResult;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen discards the pending undo, so a swiped recording's file is deleted
        // then instead of staying recoverable.
        listView.discardUndo();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }

        facebookShareManager.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        facebookShareManager.onResume();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        facebookShareManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        facebookShareManager.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Errors while destroying the Facebook view are swallowed so the AdMob view, the share
        // manager and super.onDestroy are still cleaned up.
        if (facebookAdView != null) {
            try {
                facebookAdView.destroy();
            }catch (Throwable t){
                // ignored
            }
        }

        if (adView != null) {
            adView.destroy();
        }
        facebookShareManager.onDestroy();
        super.onDestroy();
    }

    private void configureShares(Bundle savedInstanceState) {
        facebookShareManager = new FacebookShareManager();
        facebookShareManager.onCreate(this, savedInstanceState);
    }

    private void configureListView(final EnhancedListView listview,
                                   final TextView noRecordingsAlert, final ArrayList<Recording> recordings) {

        Timber.d("Configure the list of recordings: " + recordings.size()
                + " recent sounds");

        adapter = new RecordingsListAdapter(this, recordings, noRecordingsAlert, listview,
                facebookShareManager);

        listview.setAdapter(adapter);
        listview.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {

                // Remove the item from the list, keeping it for the undoable object
                Recording item = null;
                try {
                    item = adapter.getRecording(position);
                    if (item != null) {
                        adapter.removeRecording(item);
                    } else {
                        return null;
                    }
                } catch (Throwable t) {
                    Timber.e(t, "Could not delete this item, position: " + position + ", size: "
                            + adapter.getCount());
                    return null;
                }

                // A final copy is needed because the anonymous Undoable captures it.
                final Recording finalItem = item;
                return new EnhancedListView.Undoable() {

                    // Reinsert item to list
                    @Override
                    public void undo() {
                        adapter.addRecording(finalItem);
                    }

                    // Return custom title
                    @Override
                    public String getTitle() {
                        // The undo bar title is filled with the recording's id.
                        return getString(R.string.title_undo_deleted, finalItem.getId());
                    }

                    // Delete item finally
                    @Override
                    public void discard() {
                        // The only place the recording is deleted; delete() runs inside the log
                        // message and its result is logged as the success flag.
                        Timber.d("Discarded " + finalItem.getFile().getAbsolutePath() + " (success: "
                                + finalItem.delete() + ")");
                    }
                };
            }
        });

        // Enables the swipe-to-dismiss gesture
        listview.enableSwipeToDismiss();
        // No touch event is required before a dismiss
        listview.setRequireTouchBeforeDismiss(false);
    }

    private void setupFacebookSmallBannerAd(){
        // The Facebook banner is built in code and added to the container only once it loads.
        facebookAdView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        adView = (AdView) findViewById(R.id.adView);

        final ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad_container_small_banner);

        facebookAdView.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // On any load error the AdMob view from the layout becomes the fallback.
                setupAdmobSmallBannerAd();
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // Removing before adding keeps a second load from adding a view that already has a
                // parent, which addView rejects; the AdMob view is hidden so only one banner
                // shows.
                adView.setVisibility(View.GONE);
                adContainer.removeView(facebookAdView);
                adContainer.addView(facebookAdView);
            }

            @Override
            public void onAdClicked(final Ad ad) {

            }
        });

        facebookAdView.loadAd();

    }

    private void setupAdmobSmallBannerAd(){

        final ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad_container_small_banner);

        adView.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdLoaded(){
                super.onAdLoaded();
                // The Facebook view is removed from the container before the AdMob banner is made
                // visible.
                adContainer.removeView(facebookAdView);
                adView.setVisibility(View.VISIBLE);
            }
        });

        // A default request with no targeting options.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    protected String getScreenName() {
        // Returns the fixed name "List" for this screen.
        return "List";
    }
}
