/*
 * Fetches a JSON array of announcements from a URL, picks the first entry that passes its filters,
 * and shows it as a full-screen dialog. The work moves through a private EventBus.
 * checkAnnouncement posts a Boolean, which the bus delivers to onEventBackgroundThread, and that
 * method makes the HTTP request. A matching entry is posted as a NotificationContainer to
 * onEventMainThread, which either shows it at once or keeps it for
 * showDialogInSweetMomentIfNeeded. registerBus must be called before checkAnnouncement, or the
 * posted events reach no subscriber. Shared preferences hold the time of the last check and a
 * per-id show counter that limits repeats.
 */
package com.daltetro.heliumcore.announce;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.util.ApplicationVersionHelper;
import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.daltetro.heliumcore.util.UserInfoHelper;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import de.greenrobot.event.EventBus;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Helper class to parse push notification received from server.
 * It works with JSON file published online. This notifications will be showed to all users that have
 * app installed. Also it works when user are using app so you can make your app personalized about
 * user experience.
 * Example of use:
 * <p/>
 * <hr/>
 * <br/>In your activity:
 * <pre>
 *     ServerAnnouncementManager announcementManager = new ServerAnnouncementManager(
 *          YOUR_CONTEXT, YOUR_ANNOUNCEMENTS_URL, getFragmentManager());
 *     // You should register to bus events before try to show a notification.
 *     announcementManager.registerBus();
 *     // Then you can check if you should show announcement server notification
 *     if(announcementManager.shouldCheckAnnouncement()) {
 *         announcementManager.checkAnnouncement();
 *     }
 * </pre>
 * Do not forget to unregister from bus! :) Eg at your onDestroy method:
 * <pre>
 *     announcementManager.unregisterBus();
 * </pre>
 * <p/>
 * <hr/>
 * <br/>If you want to display a notification with the  "sweetMoment" flag, then just call, from your
 * activity onResume, the following method:
 * <pre>
 *     announcementManager.showDialogInSweetMomentIfNeeded(this);
 * </pre>
 *
 */
public class ServerAnnouncementManager {
    private static final String TAG = ServerAnnouncementManager.class.getSimpleName();

    /**
     * Minimum gap between server checks: 3 * 60 * 60 * 1000 = 10,800,000 ms. The arithmetic is
     * done in int and still fits before widening to long.
     */
    private static final long INTERVAL_BETWEEN_CHECKS_IN_MS = 3 * 60 * 60 * 1000; // 3 hours
    private static final boolean FORCE_SHOW_DIALOG_SWEET = false;

    private Context context;
    private FragmentManager fragmentManager;
    private String url;

    /**
     * A private bus instance, so only this manager's own events reach its handlers. EventBus finds
     * the handlers by their onEvent* method names and picks the delivery thread from those names.
     */
    private EventBus eventBus = new EventBus();

    /**
     * Optional; while it is null, non-sweet-moment notifications are shown as soon as they arrive.
     */
    private ShowDialogCallback showDialogCallback;
    /**
     * Holds at most one pending sweet-moment notification, and a later one replaces it. It is
     * written in onEventMainThread and read and cleared inside runOnUiThread, so it is only
     * touched on the UI thread.
     */
    private NotificationContainer sweetMomentNotificationToShow;

    /**
     * Event payload that carries one parsed entry from the background request to the main-thread
     * handler; its type is what routes it to onEventMainThread.
     */
    private class NotificationContainer {
        String id;
        String title;
        String text;
        String uri;
        String packageName;
        int icon;
        /**
         * Set to the inverse of the entry's blocking flag, so a blocking announcement cannot be
         * dismissed.
         */
        boolean cancellable;
        String buttonTitle;
        /**
         * -1 selects the dialog's default layout; other values come from the Application enum.
         */
        int layoutResId;
        boolean sweetMoment;

        private NotificationContainer(String id, String title, String text, String uri, String packageName, int icon, boolean cancellable,
                                      String buttonTitle, int layoutResId, boolean sweetMoment) {
            super();
            this.id = id;
            this.title = title;
            this.text = text;
            this.uri = uri;
            this.packageName = packageName;
            this.icon = icon;
            this.cancellable = cancellable;
            this.buttonTitle = buttonTitle;
            this.layoutResId = layoutResId;
            this.sweetMoment = sweetMoment;
        }
    }

    /**
     * Only stores its arguments; no network or bus activity happens until registerBus and
     * checkAnnouncement are called.
     */
    public ServerAnnouncementManager(Context context, String url, FragmentManager fragmentManager) {
        super();
        this.context = context;
        this.url = url;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Tells whether enough time has passed since the last check of the announcement server.
     *
     * @return true if we should refresh values, false if not.
     */
    public boolean shouldCheckAnnouncement() {
        boolean shouldCheck = false;
        long timeAnnouncementLastCheck = SharedPreferencesHelper.getLongValue(context, "timeAnnouncementLastCheck");
        // Strictly greater than: with a last check 2 hours ago, 7,200,000 is not above 10,800,000,
        // so the result is false. Exactly 3 hours also returns false.
        if (System.currentTimeMillis() - timeAnnouncementLastCheck > INTERVAL_BETWEEN_CHECKS_IN_MS) {
            Timber.v("We should check announcement");
            shouldCheck = true;
        } else {
            Timber.v("We should not check announcement for now: " + timeAnnouncementLastCheck);
        }

        return shouldCheck;
    }

    public void checkAnnouncement() {
        // The Boolean value is ignored; posting any Boolean just routes to
        // onEventBackgroundThread, which EventBus runs off the main thread when posted from it.
        eventBus.post(true);
    }

    /**
     * EventBus calls this on the main thread, where fragment transactions are allowed.
     * Sweet-moment entries are parked rather than shown, and the callback can veto the others.
     */
    public void onEventMainThread(NotificationContainer notificationContainer) {
        try {
            if (notificationContainer.sweetMoment) {
                sweetMomentNotificationToShow = notificationContainer;
            } else if (showDialogCallback == null || showDialogCallback.shouldShowDialog()) {
                showDialog(notificationContainer.id, notificationContainer.title, notificationContainer.text, notificationContainer.uri, notificationContainer.icon, notificationContainer.cancellable,
                    notificationContainer.buttonTitle, notificationContainer.layoutResId);
            } else {
                // A vetoed notification is dropped, not stored. Its show counter is unchanged, so
                // a later check can offer it again.
                Timber.v("We were going to show the announcement, but the calling client decided it was not a good moment");
            }
        } catch (Throwable t) {
            Timber.w(t, "Could not show the dialog");
        }
    }

    /**
     * Runs on a background thread because the SyncHttpClient request below blocks until the
     * response arrives.
     */
    public void onEventBackgroundThread(Boolean check) {
        try {
            requestAnnouncementServer();
        } catch (Throwable t) {
            Timber.w(t, "Problem during the check of server announcements");
        }
    }

    /**
     * Shows the parked notification, then clears it, so repeated calls from onResume show it only
     * once. runOnUiThread keeps the dialog and the field access on the UI thread.
     */
    public void showDialogInSweetMomentIfNeeded(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (sweetMomentNotificationToShow != null) {
                    showDialog(sweetMomentNotificationToShow.id, sweetMomentNotificationToShow.title, sweetMomentNotificationToShow.text, sweetMomentNotificationToShow.uri, sweetMomentNotificationToShow.icon, sweetMomentNotificationToShow.cancellable, sweetMomentNotificationToShow.buttonTitle, sweetMomentNotificationToShow.layoutResId);
                    sweetMomentNotificationToShow = null;
                }
            }
        });
    }

    public void registerBus() {
        try {
            // Any exception from registration is swallowed. The caller carries on, and
            // announcements simply never arrive.
            eventBus.register(this);
        } catch (Throwable t) {
            // Do not blow up if we could not register
        }
    }

    public void registerShowDialogCallback(ShowDialogCallback callback) {
        // Replaces any previous callback; passing null restores showing without asking.
        this.showDialogCallback = callback;
    }

    public void unregisterBus() {
        eventBus.unregister(this);
    }

    /**
     * Requests the publisher notifications from the configured url and
     * parse the content to construct notifications, if something goes wrong
     * then it silently fail.
     */
    private void requestAnnouncementServer() throws Exception {
        // The timestamp is saved before the request. A failed or timed-out request therefore still
        // counts as a check and postpones the next one by 3 hours.
        SharedPreferencesHelper.saveLongValue(context, "timeAnnouncementLastCheck", System.currentTimeMillis());
        // SyncHttpClient calls the handler in the calling thread, so onSuccess below runs on this
        // background thread, not the UI thread.
        SyncHttpClient httpClient = new SyncHttpClient();
        httpClient.setTimeout(3000);
        httpClient.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    // Entries are tried in array order, and the loop stops at the first one
                    // posted, so order in the file sets priority.
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject jsonObject = response.getJSONObject(i);

                        // These fields are required. A missing one throws to the outer catch,
                        // which abandons all remaining entries, not just this one.
                        boolean enabled = jsonObject.getBoolean("enabled");
                        boolean blocking = jsonObject.getBoolean("blocking");
                        // Optional flags and values fall back to defaults when the key is absent,
                        // because each read has its own empty catch.
                        boolean blockingIfPackageNameNotInstalled = false;
                        try {
                            blockingIfPackageNameNotInstalled = jsonObject.getBoolean("blockingIfPackageNameNotInstalled");
                        } catch (Throwable t) {}

                        String id = jsonObject.getString("id");
                        String title = jsonObject.getString("title");
                        String text = jsonObject.getString("text");

                        String packageName = null;
                        try {
                            packageName = jsonObject.getString("packageName");
                            // An empty package name is treated the same as none, which turns off
                            // the installed-app checks below.
                            if(packageName.equals("")){packageName = null;}
                        } catch (Throwable t) {}

                        String buttonTitle = null;
                        try {
                            buttonTitle = jsonObject.getString("buttonTitle");
                        } catch (Throwable t) {}

                        boolean sweetMoment = false;
                        try {
                            sweetMoment = jsonObject.getBoolean("sweetMoment");
                        } catch (Throwable t) {
                        }

                        int showAfterNumUses = 0;
                        try {
                            showAfterNumUses = jsonObject.getInt("showAfterNumUses");
                        } catch (Throwable t) {}

                        // These fields are required as well; a missing one ends the whole parse,
                        // as above.
                        String uri = jsonObject.getString("uri");
                        int lessThanVersionCode = jsonObject.getInt("lessThanVersionCode");
                        int moreThanVersionCode = jsonObject.getInt("moreThanVersionCode");
                        int numTimesShowUntilOK = jsonObject.getInt("numTimesShowUntilOK");

                        // For any non-English default locale, keys such as "title-fr" override the
                        // defaults. getString throws on a missing key, so the catch is the real
                        // fallback. If the title key exists but the text key does not, the title
                        // is localized and the text stays in the default language.
                        String language = Locale.getDefault().getLanguage();
                        if (!("en".equals(language))) {
                            try {
                                if (jsonObject.getString("title-" + language) != null) {
                                    title = jsonObject.getString("title-" + language);
                                }
                                if (jsonObject.getString("text-" + language) != null) {
                                    text = jsonObject.getString("text-" + language);
                                }
                            } catch (Throwable t) {
                                // Ignore silently as this may be an extra localized content
                            }
                        }

                        // Entries that promote an app already on the device are skipped.
                        if(packageName != null
                                && UserInfoHelper.isAppInstalled(context.getPackageManager(), packageName)) {
                            Timber.v("Skip push notification as the app " + packageName + " is already installed");

                            continue;
                        }
                        // Example: with showAfterNumUses 5 and 3 recorded uses, 3 < 5, so the
                        // entry is skipped until the fifth use.
                        if(ApplicationVersionHelper.getNumUses(context) < showAfterNumUses) {
                            Timber.v("Skip push notification as we should show it after " + showAfterNumUses + " and there has been only " + ApplicationVersionHelper.getNumUses(context));

                            continue;
                        }

                        // If we had blocking equals to false, make it block as long as the package is not
                        // installed but the relative push notification talks about it
                        if(!blocking && blockingIfPackageNameNotInstalled && packageName != null) {
                            blocking = !UserInfoHelper.isAppInstalled(context.getPackageManager(), packageName);
                            Timber.v("Did we made the notification blocking as the app is not installed? " + blocking);
                        }

                        // Version range, enabled flag and show count are checked last, after the
                        // cheaper filters above.
                        if (shouldShowDialog(enabled, id, lessThanVersionCode, moreThanVersionCode, numTimesShowUntilOK, blocking)) {
                            int icon = R.drawable.ic_launcher;
                            int layoutResId = -1;
                            // Known promoted packages get their own icon and layout; any other
                            // package keeps the launcher icon and the default layout.
                            if(packageName != null) {
                                if (packageName.equals(Application.VINTAGE.getPackageName())) {
                                    icon = R.drawable.promo_app_yaycam_vintage;
                                    layoutResId = Application.VINTAGE.getLayoutResId();
                                } else if (packageName.equals(Application.WARPING.getPackageName())) {
                                    icon = R.drawable.promo_app_warping;
                                    layoutResId = Application.WARPING.getLayoutResId();
                                } else if (packageName.equals(Application.HOOKS.getPackageName())) {
                                    icon = R.drawable.promo_app_hooks;
                                    layoutResId = Application.HOOKS.getLayoutResId();
                                }
                            }

                            // Only the first notification that passes the checks is posted
                            NotificationContainer notificationContainer = new NotificationContainer(id, title, text, uri, packageName, icon,
                                    !blocking, buttonTitle, layoutResId, sweetMoment);
                            // The post is delivered to onEventMainThread on the main thread, since
                            // this thread is not the main one.
                            eventBus.post(notificationContainer);

                            break;
                        }
                    }
                } catch (Throwable t) {
                    // Any parse or lookup error lands here and stops processing of the remaining
                    // entries.
                    Timber.e(t, "Error parsing the push notification file");
                }
            }
        });
    }

    /**
     * Checks whether the notification with the given parameters should be shown.
     */
    private boolean shouldShowDialog(boolean enabled, String id, int lessThanVersionCode, int moreThanVersionCode, int numTimesShowUntilOK, boolean blocking) {
        Timber.v("Checking notification {id=" + id + ", enabled=" + enabled + ", version=[" + lessThanVersionCode + "," + moreThanVersionCode + "], numTimes: " + numTimesShowUntilOK + ", blocking: " + blocking + "}");
        if (!enabled) {
            Timber.v("Skip showing notification as it is not enabled {id=" + id + "}");

            return false;
        }

        int versionCode = getApplicationVersionCode(context);
        // Both bounds are exclusive. Example: with moreThanVersionCode 10 and lessThanVersionCode
        // 20, version 15 passes, while 10 and 20 are rejected. If the version lookup fails, 1 is
        // used.
        if (versionCode <= moreThanVersionCode || versionCode >= lessThanVersionCode) {
            Timber.v("Skip push notification as the version code is not in the limits: {id=" + id + ", version=[" + lessThanVersionCode + "," + moreThanVersionCode + "]}");
            return false;
        }

        // The counter is raised in showDialog, so a sweet-moment entry counts only once it is
        // actually displayed.
        int numTimesShown = SharedPreferencesHelper.getIntValue(context, "dialogShown" + id);
        // Example: numTimesShowUntilOK 2 with 2 shows recorded is skipped unless the entry is
        // blocking. Blocking entries repeat without limit.
        if (numTimesShown >= numTimesShowUntilOK && !blocking) {
            Timber.v("Skip push notification as it was already shown " + numTimesShowUntilOK + " times: {id=" + id + "}");
            return false;
        }

        Timber.i("We should show the notification {id=" + id + ", blocking=" + blocking + "}");
        return true;
    }

    /**
     * Raises the per-id show counter, then builds and shows the dialog through the fragment
     * manager passed to the constructor. It must run on the UI thread.
     */
    private void showDialog(String id, String notificationTitle, String notificationText, String uri, int icon, boolean allowToBeCancelled,
                            String buttonTitle, int layoutResId) {
        // Save that we showed the dialog.
        SharedPreferencesHelper.saveIntValue(context, "dialogShown" + id, SharedPreferencesHelper.getIntValue(context, "dialogShown" + id) + 1);

        // Show dialog to the user
        if (id != null && notificationText != null) {
            (new DialogFullScreen.Builder(context)
                    .id(id)
                    .message(notificationText)
                    .uri(uri)
                    .fullScreenDialogBackgroundColor(context.getResources().getColor(R.color.white))
                    .cancellable(allowToBeCancelled)
                    .messageTextColor(context.getResources().getColor(R.color.primary_app_color))
                    .actionButtonTextColor(context.getResources().getColor(R.color.white))
                    .actionButtonBackgroundColor(context.getResources().getColor(R.color.primary_app_color))
                    .iconResId(icon)
                    .buttonTitle(buttonTitle)
                    .layoutResId(layoutResId)
                    .build()).show(fragmentManager, "dialog");
        }
    }

    /**
     * @return Version code of the app running at the given context, or 1 in case of any error.
     */
    private static int getApplicationVersionCode(Context context) {
        // Default returned when the package lookup throws.
        int versionCode = 1;

        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
        }

        return versionCode;
    }

    /*
     * Enum for listing available applications.
     */
    private enum Application {
        /**
         * Maps each promoted package name to its dialog layout; the matching icons are chosen in
         * requestAnnouncementServer.
         */
        VINTAGE("com.daltetro.heliumvideochanger.vintage", R.layout.full_screen_dialog_big_image),
        WARPING("com.daltetro.heliumvideochanger.warping", R.layout.full_screen_dialog_warping),
        HOOKS("com.hooks.android", R.layout.full_screen_dialog_big_image);

        private String packageName;
        private int layoutResId;

        // Uses the default layout
        Application(String packageName) {
            this.packageName = packageName;
            // -1 is the same marker showDialog receives for the default layout.
            this.layoutResId = -1;
        }

        Application(String packageName, int layoutResId) {
            this.packageName = packageName;
            this.layoutResId = layoutResId;
        }

        private String getPackageName() {
            return packageName;
        }

        private int getLayoutResId() {
            return layoutResId;
        }
    }

    /**
     * Asked on the main thread right before a non-sweet-moment dialog would appear; returning
     * false drops that notification.
     */
    public interface ShowDialogCallback {
        boolean shouldShowDialog();
    }
}
