/*
 * Supplies the main screen's action-bar menu, navigation drawer, balloon buttons and the screens
 * they open, leaving the rest of the main screen to subclasses. A subclass must call
 * configureMenuDrawer during creation, because drawerToggle is created only there and is then used
 * by onPostCreate, onConfigurationChanged and onOptionsItemSelected. A tap on a drawer row is
 * turned into an action index, shifted by two when the application hides in-app activity, and
 * doMenuDrawerAction runs the matching action and its tracking event. configureActionBarMain fits
 * four buttons into the action bar and hides the in-app button when a purchase or an application
 * setting makes it unneeded. onStart feeds the rate-me timer and may show the rating dialog.
 */
package com.daltetro.heliumcore;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.daltetro.core.invitefriends.InviteFriendsActivity;
import com.daltetro.heliumcore.config.Constants;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.daltetro.heliumcore.util.ApplicationHelper;
import com.daltetro.heliumcore.util.ContactSupportHelper;
import com.daltetro.heliumcore.util.RateMeHelper;
import com.daltetro.rateme.RateMeDialogTimer;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Provides menu associated behavior to the main screen.
 */
public abstract class MenuAwareMainActivity extends MenuAwareBaseActivity {

    /**
     * Null until configureMenuDrawer runs, so calling that method in onCreate is a precondition
     * for every lifecycle and menu method below that dereferences it.
     */
    private ActionBarDrawerToggle drawerToggle;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource depends on whether NO_ADS is purchased, and the menu is rebuilt each
        // time the drawer opens or closes, so a purchase made meanwhile can show up then;
        // returning true makes the menu visible.
        if (InAppManager.isFeaturePurchased(this, Constants.InApp.NO_ADS)) {
            getMenuInflater().inflate(R.menu.main_paid, menu);
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionResult = true;

        // The toggle gets the first look at the item, so a tap on the home icon only opens or
        // closes the drawer and is reported as handled.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return actionResult;
        }

        if (item.getItemId() == R.id.action_list_sounds_activity) {
            startListSoundsActivity();
        } else if (item.getItemId() == R.id.action_inapp_activity) {
            startInAppActivity();
        } else {
            // Any item this class does not know goes to the base class, and its result is returned
            // unchanged.
            actionResult = super.onOptionsItemSelected(item);
        }

        return actionResult;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after restoration so the drawer indicator matches whether the drawer came back
        // open or closed.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Fits the height of the balloon buttons to the height of the actionBar.
     */
    protected void configureActionBarMain(Button countVoicesButton,
            Button inappButton, Button loadInputModeButton, Button ideasButton) {

        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, the sizing below is skipped and the buttons
        // keep their layout heights, but the in-app visibility checks further down still run.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Example: an actionBarSize of 56dp on a density-2 screen gives 112px; with a 8px
            // margin, each button gets 112 - 2 * 8 = 96px, so button plus top and bottom margins
            // fill the bar exactly.
            int actionBarHeightPx = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics());

            int marginInPx = (int) getResources().getDimension(R.dimen.balloon_button_margin);

            // The cast requires each button's parent to produce MarginLayoutParams;
            // setLayoutParams is needed so the changed values trigger a new layout.
            ViewGroup.MarginLayoutParams countVoicesLayoutParams = (ViewGroup.MarginLayoutParams) countVoicesButton
                    .getLayoutParams();
            countVoicesLayoutParams.height = actionBarHeightPx - marginInPx * 2;
            countVoicesLayoutParams.rightMargin = marginInPx;
            countVoicesLayoutParams.leftMargin = marginInPx;
            countVoicesLayoutParams.bottomMargin = marginInPx;
            countVoicesLayoutParams.topMargin = marginInPx;
            countVoicesButton.setLayoutParams(countVoicesLayoutParams);

            ViewGroup.MarginLayoutParams inappLayoutParams = (ViewGroup.MarginLayoutParams) inappButton
                    .getLayoutParams();
            inappLayoutParams.height = actionBarHeightPx - marginInPx * 2;
            inappLayoutParams.rightMargin = marginInPx;
            inappLayoutParams.leftMargin = marginInPx;
            inappLayoutParams.bottomMargin = marginInPx;
            inappLayoutParams.topMargin = marginInPx;
            inappButton.setLayoutParams(inappLayoutParams);

            ViewGroup.MarginLayoutParams loadInputModeLayoutParams = (ViewGroup.MarginLayoutParams) loadInputModeButton
                    .getLayoutParams();
            loadInputModeLayoutParams.height = actionBarHeightPx - marginInPx * 2;
            loadInputModeLayoutParams.rightMargin = marginInPx;
            loadInputModeLayoutParams.leftMargin = marginInPx;
            loadInputModeLayoutParams.bottomMargin = marginInPx;
            loadInputModeLayoutParams.topMargin = marginInPx;
            loadInputModeButton.setLayoutParams(loadInputModeLayoutParams);

            ViewGroup.MarginLayoutParams ideasLayoutParams = (ViewGroup.MarginLayoutParams) ideasButton
                    .getLayoutParams();
            // The ideas button gets the same height as the others but margins 10px smaller on
            // every side.
            ideasLayoutParams.height = actionBarHeightPx - marginInPx * 2;
            ideasLayoutParams.rightMargin = marginInPx - 10;
            ideasLayoutParams.leftMargin = marginInPx - 10;
            ideasLayoutParams.bottomMargin = marginInPx - 10;
            ideasLayoutParams.topMargin = marginInPx - 10;
            ideasButton.setLayoutParams(ideasLayoutParams);

            Timber.i("Height changed to " + actionBarHeightPx + "px");
        } else {
            Timber.w("Could not get actionBarSize, using the default height...");
        }

        // Either purchase hides the in-app button; the next check hides it on its own as well, and
        // nothing here ever makes it visible again.
        if (InAppManager.isFeaturePurchased(this, Constants.InApp.NO_ADS)
                || InAppManager.isFeaturePurchased(this, Constants.InApp.VIDEO_SUPPORT)) {
            inappButton.setVisibility(View.GONE);
        }

        if(((BaseApplication) getApplication()).hideInAppActivity()){
            inappButton.setVisibility(View.GONE);
        }
    }

    /**
     * Helper method to configure the DrawerMenu
     */
    protected void configureMenuDrawer(final DrawerLayout drawerLayout,
            final ListView drawerList) {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Invalidating makes onCreateOptionsMenu run again; the platform method exists
                // from Honeycomb on, the support method covers older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                } else {
                    supportInvalidateOptionsMenu();
                }
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        ArrayList<NavDrawerListAdapter.NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerListAdapter.NavDrawerItem>();
        // Titles and icons are paired by index, so both arrays must list entries in the same
        // order; getResourceId returns -1 when entry i holds no resource.
        String[] navMenuTitles = getResources().getStringArray(R.array.nav_drawer_icons_text);
        TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        for (int i = 0; i < navMenuTitles.length; i++) {
            navDrawerItems.add(new NavDrawerListAdapter.NavDrawerItem(navMenuTitles[i],
                    navMenuIcons.getResourceId(i, -1)));
        }

        // The TypedArray goes back to the system here and must not be read afterwards, so all icon
        // ids are copied into the items first.
        navMenuIcons.recycle();

        final NavDrawerListAdapter adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        drawerList.setAdapter(adapter);

        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Without the in-app entries, the first two drawer actions are skipped
                if(((BaseApplication) getApplication()).hideInAppActivity()){
                    // Example: with in-app hidden, row 0 runs action 2 (copy link) and row 3 runs
                    // action 5 (rate dialog).
                    doMenuDrawerAction(position+2);
                }else{
                    doMenuDrawerAction(position);
                }
                // The drawer closes after every tap, also for rows whose index matches no action.
                drawerLayout.closeDrawer(drawerList);
            }
        });
    }

    /**
     * The public method with a single View parameter has the signature an android:onClick
     * attribute in a layout requires.
     */
    public void startListSoundsActivityOnClick(final View v) {
        startListSoundsActivity();
    }

    protected void startListSoundsActivity() {
        final Intent intent = new Intent(this, RecordingsListActivity.class);
        startActivity(intent);
    }

    public void startInAppActivityOnClick(final View v) {
        startInAppActivity();
    }

    protected void startInAppActivity() {
        final Intent intent = new Intent(this, InAppProductListActivity.class);
        // The "comesFrom" extra tags the launch with its entry point; the drawer path below sends
        // "Menu" instead.
        intent.putExtra("comesFrom", "Actionbar button");
        startActivity(intent);
    }

    private void doMenuDrawerAction(final int menuDrawerItemSelected) {
        Event clickedEvent;
        // Indices 0 to 5 have actions and any other index does nothing; index 3 and index 5 run
        // without sending a tracking event.
        switch (menuDrawerItemSelected) {
            case 0:
                clickedEvent = new Event.Builder().name("PRO features").property("Button", "Invite friends").build();
                TrackingWrap.get().trackEvent(this, clickedEvent);
                actionShowProFeatures();
            break;
            case 1:
                clickedEvent = new Event.Builder().name("Share App").property("Button", "Invite friends").build();
                TrackingWrap.get().trackEvent(this, clickedEvent);
                actionShareApp();
            break;
            case 2:
                clickedEvent = new Event.Builder().name("Share App").property("Button", "Copy link").build();
                TrackingWrap.get().trackEvent(this, clickedEvent);
                actionCopyLink();
            break;
            case 3:
                actionRedeemCoupon();
            break;
            case 4:
                clickedEvent = new Event.Builder().name("Contact us").build();
                TrackingWrap.get().trackEvent(this, clickedEvent);
                actionContactUs();
            break;
            case 5:
                // Opened from the drawer with false, whereas the automatic prompt in onStart
                // passes true.
                RateMeHelper.showDialogRateMe(this, false);
            break;
            default:
            break;
        }
    }

    private void actionShareApp() {
        Intent addFriendsIntent = new Intent(this, InviteFriendsActivity.class);
        startActivity(addFriendsIntent);
    }

    private void actionCopyLink() {
        // Copies the market URL string to the clipboard under the label "Market url" and passes
        // the toast text shown after copying.
        ApplicationHelper.setTextInClipboard(this, getString(R.string.market_url), "Market url",
                getString(R.string.toast_after_copy_url));
    }

    private void actionShowProFeatures() {
        Intent purchaseItemIntent = new Intent(this, InAppProductListActivity.class);
        purchaseItemIntent.putExtra("comesFrom", "Menu");
        startActivity(purchaseItemIntent);
    }

    private void actionRedeemCoupon(){
        Intent couponIntent = new Intent(this, CouponValidationActivity.class);
        startActivity(couponIntent);
    }

    private void actionContactUs() {
        ContactSupportHelper.startContactSupportIntent(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer is notified of this start before being asked whether the dialog is due.
        RateMeDialogTimer.onStart(this);

        // The automatic dialog is skipped entirely when the application hides in-app activity,
        // whatever the timer answers.
        if (RateMeDialogTimer.shouldShowRateDialog(this, 10, 10)
                && !((BaseApplication) getApplication()).hideInAppActivity()) {
            RateMeHelper.showDialogRateMe(this, true);
        }
    }
}
