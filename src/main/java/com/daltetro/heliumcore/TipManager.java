package com.daltetro.heliumcore;

import android.app.Activity;
import android.content.Context;

import com.daltetro.heliumcore.util.SharedPreferencesHelper;
import com.github.johnpersano.supertoasts.SuperCardToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;

import java.util.Date;

/**
 * Decides whether a tip should show and records each showing in shared preferences. Each tip is
 * time-based, count-based or one-shot, depending on its enum values.
 */
public class TipManager {

    private static final String PREFIX_EXPIRATION_TIME_KEY = "expiration_time_";
    private static final String PREFIX_NUM_TIMES_KEY = "num_times_";

    /**
     * A value of -1 makes hasExpirationTime and hasNumTimesToBeShown false, which selects the
     * one-shot boolean mode.
     */
    private static final int NUM_TIMES_TO_BE_SHOWN_UNDEFINED = -1;
    private static final long EXPIRATION_TIME_UNDEFINED = -1;

    /**
     * List of available tips in the app.
     */
    public enum Tip {
        /**
         * The expiration is undefined, so this tip is count-limited and shows at most 3 times.
         */
        LISTEN_TO_THE_TEAM("com.daltetro.com.heliumvoicechanger.tip.listen_the_team", EXPIRATION_TIME_UNDEFINED, 3),

        DELETE("com.daltetro.heliumvoicechanger.tip.delete"),
        RECORD("com.daltetro.heliumvoicechanger.tip.record"),
        ATTACH_MODE("com.daltetro.heliumvoicechanger.tip.pickermode"),
        /**
         * Values are in seconds: 60*60*12 = 43200 s is 12 hours, and 60*30 = 1800 s is 30 minutes.
         * The undefined count is ignored because the expiration is checked first.
         */
        KIIP_REWARD_PLAY("com.daltetro.heliumvoicechanger.tip.reward_kiip_play", 60*60*12, NUM_TIMES_TO_BE_SHOWN_UNDEFINED), //12 hours
        APP_OF_THE_DAY_PLAY("com.daltetro.heliumvoicechanger.tip.app_of_the_day", 60*30, NUM_TIMES_TO_BE_SHOWN_UNDEFINED),
        /**
         * This tip has both limits. shouldShowTip uses only the 60 s expiration, but justShowedTip
         * still counts each showing.
         */
        UPLOAD_TO_YOUTUBE("com.daltetro.heliumvideochanger.tip.upload_to_youtube", 60, 2);

        private final String id;
        //time in seconds, sharedprefs use this unit
        private long expirationTime;
        private int numTimesToBeShown;

        /**
         * A value of 0 or less disables that limit.
         */
        private Tip(String id, long expirationTime, int numTimesToBeShown) {
            this.id = id;
            this.expirationTime = expirationTime;
            this.numTimesToBeShown=numTimesToBeShown;
        }
        private Tip(String id) {
            this(id, EXPIRATION_TIME_UNDEFINED, NUM_TIMES_TO_BE_SHOWN_UNDEFINED);
        }

        public String getId() {
            return id;
        }

        //boolean to know if the tip depend of timer
        boolean hasExpirationTime(){
            return expirationTime>0;
        }

        boolean hasNumTimesToBeShown(){
            return numTimesToBeShown>0;
        }

        long getExpirationTime(){
            return expirationTime;
        }

        int getMaxNumTimesToBeShown(){
            return numTimesToBeShown;
        }
    }

    /**
     * Returning if a tip should be shown or no.
     *
     * @param context is the Android context for the Shared Preferences access.
     * @param tip is the enumaration model for internal tips data (tips expirationTime and identifier).
     * @return true if the tip should be shown and false if not.
     */
    public static boolean shouldShowTip(Context context, Tip tip) {
        boolean showTip = true;
        // Expiration takes precedence, so a tip that has both limits is judged by time only.
        if (tip.hasExpirationTime()) {
            //get the last time showed
            long timeShown = SharedPreferencesHelper.getLongValue(context,
                    TipManager.PREFIX_EXPIRATION_TIME_KEY + tip.getId());
            //no show tip if it was shown before and the elapsed time is not over the expiration
            if (timeShown > 0) {
                // Example: shown at 1000 s and now 1061 s gives elapsed 61 > 60, so the tip shows.
                // The comparison is strict, so at exactly 60 s it stays hidden. A stored value of
                // 0 or less counts as never shown.
                long timeElapsed = getCurrentTimeInSeconds() - timeShown;
                showTip = (timeElapsed > tip.getExpirationTime());
            }
        }else if (tip.hasNumTimesToBeShown()){
            //get times to be shown
            int timesShown = SharedPreferencesHelper.getIntValue(context,
                    TipManager.PREFIX_NUM_TIMES_KEY + tip.getId());
            //no show tip if it was already shown the max number of times
            if(timesShown >= tip.getMaxNumTimesToBeShown()){
                showTip=false;
            }
        } else {
            //use the old code for boolean storing prefs
            showTip = !SharedPreferencesHelper.getBooleanValue(context, tip.getId());
        }
        return showTip;
    }

    /**
     * Setting to the tip as showed (insert preference in the SharedPreferences)
     *
     * @param context is the Android context for the Shared Preferences access.
     * @param tip is the identifier for the tip that is showed. This will treat differently the tip
     *            regarding the expiration time (if it is disabled, the tip will be flagged forever).
     */
    public static void justShowedTip(Context context, Tip tip) {
        // Both branches can run, so a tip with both limits gets a timestamp and a count.
        boolean savedInPreferences = false;
        //tip saved with expiration time
        if(tip.hasExpirationTime()){
            long timeShown = getCurrentTimeInSeconds();
            SharedPreferencesHelper.saveLongValue(context,
                    TipManager.PREFIX_EXPIRATION_TIME_KEY + tip.getId(), timeShown);
            savedInPreferences=true;
        }
        //tip saved with num times to be shown
        if(tip.hasNumTimesToBeShown()){
            int timesShown = SharedPreferencesHelper.getIntValue(context,
                    TipManager.PREFIX_NUM_TIMES_KEY + tip.getId());
            timesShown++;
            SharedPreferencesHelper.saveIntValue(context,
                    TipManager.PREFIX_NUM_TIMES_KEY + tip.getId(), timesShown);
            savedInPreferences=true;
        }

        //old code for booleans
        if(!savedInPreferences) {
            SharedPreferencesHelper.saveBooleanValue(context, tip.getId(), true);
        }
    }

    /**
     * Creating a tip shown for 4.5 seconds. If you like to use another duration, check
     * com.github.johnpersano.supertoasts.SuperToast documentation.
     *
     * @param activity activity Context to use SuperToast.
     * @param text is the resource to show in the tip.
     * @return SuperCardToast object to show afterwards
     */
    public static SuperCardToast createTip(Activity activity, int text) {
        return createTip(activity, text, R.color.tip_background);
    }

    /**
     * Creating a tip shown for 4.5 seconds and a particular background. If you like to use another duration, check
     * com.github.johnpersano.supertoasts.SuperToast documentation.
     *
     * @param activity activity Context to use SuperToast.
     * @param text     is the resource to show in the tip.
     * @param backgroundId is the resource for background color
     * @return SuperCardToast object to show afterwards
     */
    public static SuperCardToast createTip(Activity activity, int text, int backgroundId) {
        SuperCardToast tipToast = new SuperCardToast(activity, SuperToast.Type.STANDARD);
        tipToast.setAnimations(SuperToast.Animations.FLYIN);
        // EXTRA_LONG is 4500 ms, the 4.5 seconds stated above.
        tipToast.setDuration(SuperToast.Duration.EXTRA_LONG);
        tipToast.setBackground(backgroundId);
        tipToast.setTextSize(SuperToast.TextSize.LARGE);
        tipToast.setText(activity.getText(text));
        tipToast.setTouchToDismiss(true);
        tipToast.setIcon(SuperToast.Icon.Dark.INFO, SuperToast.IconPosition.LEFT);
        return tipToast;
    }

    /**
     * Creating a button tip with indeterminate duration. If you like to use another duration, check
     * com.github.johnpersano.supertoasts.SuperToast documentation.
     *
     * @param activity activity Context to use SuperToast.
     * @param text is the resource to show in the tip.
     * @param textButton is the resource to show in the button inside the tip.
     * @param onClickWrapper callback to do whatever when the button is clicked.
     * @return SuperCardToast object to show afterwards
     */
    public static SuperCardToast createButtonTip(Activity activity, int text, int textButton, OnClickWrapper onClickWrapper, int buttonIcon){
        SuperCardToast buttonToast = new SuperCardToast(activity, SuperToast.Type.BUTTON);
        buttonToast.setAnimations(SuperToast.Animations.FLYIN);
        buttonToast.setBackground(R.color.tip_background);
        // The tip stays until the user touches it or it is dismissed in code.
        buttonToast.setIndeterminate(true); //Durationless
        buttonToast.setButtonIcon(buttonIcon, activity.getText(textButton));
        buttonToast.setTextSize(SuperToast.TextSize.LARGE);
        buttonToast.setText(activity.getText(text));
        buttonToast.setTouchToDismiss(true);
        buttonToast.setOnClickWrapper(onClickWrapper);
        return buttonToast;
    }

    /**
     * Returns seconds, the unit of tip expirations and stored timestamps. Integer division drops
     * the milliseconds.
     */
    private static long getCurrentTimeInSeconds(){
        //current time in seconds
        return new Date().getTime()/1000;
    }
}
