/*
 * Centralises the strings that tracking code sends as event names, property keys and property
 * values, plus two static helpers for shaping event data. Properties holds keys, Values holds
 * values and Events holds event names; VideoWorkingTracker and VoiceWorkingTracker combine an
 * Events name with Properties keys paired to runtime strings. computeReadableCount turns a raw
 * count into a bucket label so counts can be sent as coarse ranges, with RangeGranularity fixing
 * the bucket width. build turns an alternating key/value argument list into a map. No field is
 * changed after construction, so all members can be used from any call site without setup or call
 * order.
 */
package com.daltetro.heliumcore.tracking;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Class containing all tracking information (names, values...).
 *
 */
public class Tracking {

    /**
     * Selects the bucket width that computeReadableCount uses; each constant carries its width in
     * interval, so TWOS groups counts in steps of 2, FIFTHS in steps of 5 and TENS in steps of 10.
     */
    public enum RangeGranularity {
        /**
         * Widths must stay positive: computeReadableCount divides by them, so a 0 here would throw
         * ArithmeticException and a negative width would put the larger number first in the label.
         */
        TWOS(2), FIFTHS(5), TENS(10);
        /** Amount that has to be used to group the interval of views numbers */
        private int interval;

        /**
         * interval is assigned only here and has no setter, so each constant's width is fixed for
         * the life of the process.
         */
        RangeGranularity(int interval) {
            this.interval = interval;
        }

        /**
         * computeReadableCount reads this four times per call, once for the bucket index and three
         * times to build the label.
         */
        public int getInterval() {
            return interval;
        }
    }

    /**
     * Property keys attached to events; each string is the literal key that callers pass to
     * Event.Builder.property, so renaming a constant changes nothing recorded but editing its text
     * changes the key.
     */
    public static class Properties {

        public static final String OPTION_CHOSEN = "Option chosen";
        public static final String ANDROID_VERSION = "Android Version";
        public static final String APPLICATION_VERSION = "Application version";
        public static final String DAYS_SINCE_INSTALLED = "Days since installed";
        public static final String BUTTON = "Button";
        public static final String COUNT = "Count";
        public static final String RATING = "Rating";
        /**
         * The string keeps a trailing space, so it is a different key from "Question" without one;
         * removing the space changes the recorded key.
         */
        public static final String QUESTION = "Question ";
        public static final String DATE_MODE = "Date mode";
        public static final String DEVICE = "Device";
        public static final String FLASH_MODE = "Flash mode";
        public static final String DURATION = "Duration";
        /**
         * HD and HD_SETTINGS_VALUE hold the same string, so properties set through either constant
         * arrive under one key and cannot be told apart.
         */
        public static final String HD = "HD";
        public static final String MUSIC_EFFECT = "Music effect";
        public static final String NUM_USES = "Num uses";
        public static final String NUM_SHARES = "Num shares";
        public static final String NUM_RECORDS = "Num records";
        public static final String RECORDING_NAME = "Recording name";
        public static final String SHARE_CHANNEL = "Share channel";
        public static final String TEXT_OPTION = "Text option";
        public static final String TYPE = "Type";
        public static final String VIDEO_EFFECT = "Video effect";
        public static final String VIEW = "View";
        public static final String NUM_VISITS_IN_APP_ACTIVITY = "Num visits InAppActivity";
        public static final String INPUT_MODE = "Input mode";
        public static final String MEDIA_MODE = "Media mode";
        public static final String NUM_PLAYS = "Num plays";
        public static final String ZOOM_OPTION = "Zoom option";
        public static final String AB_AD_SIZE = "Ad size ad";
        public static final String INAPP_AUDIO_ID = "Audio id";
        public static final String PRINT_PROMO_VARIANT = "Promo variant";
        public static final String PREVIOUS_COMES_FROM = "Previous comes from";
        public static final String INSTALL_VERSION_CODE = "Install version code";
        public static final String HD_SETTINGS_VALUE = "HD";
        public static final String COUPON_CODE = "Coupon code";
        public static final String IN_APP_CATALOG_EXPERIMENT_VARIATION = "Catalog Variation";
        public static final String VIDEO_SUBEFFECT = "Video subeffect";
        public static final String VIDEO_SIZE = "Video size";
        public static final String VIDEO_DURATION = "Video duration";
        public static final String PROCESSING_TIME = "Processing time";
        public static final String COUNTRY = "Country";
        public static final String CAMERA = "Camera";
        public static final String PLAY_ICON = "Play icon";
        public static final String PUSH_EXPERIMENT_ID = "Push experiment id";
        public static final String PUSH_ID = "Push id";
        public static final String PUSH_VIDEO_EFFECT = "Push VideoEffect";
        public static final String PUSH_NOTIFICATION_FREQUENCY = "Push notification frequency";
        public static final String PUSH_DAYS_SINCE_INSTALLED = "Days installed";
        public static final String COMES_FROM = "Comes from";
        public static final String FEATURE = "Feature";
        /**
         * UNITY_ADS_REQUEST_RESULT and POLLFISH_SURVERY_REQUEST_RESULT share the key "Result", as
         * do UNITY_ADS_DIALOG_BUTTON and POLLFISH_SURVERY_DIALOG_BUTTON with "Button clicked";
         * only a differing event name can separate the two sources.
         */
        public static final String UNITY_ADS_REQUEST_RESULT = "Result";
        public static final String UNITY_ADS_DIALOG_BUTTON = "Button clicked";
        public static final String INVITE_MODE = "Invite mode";
        public static final String INTERRUPTION = "Interruption";
        public static final String SURPRISE_VIDEO_SUBEFFECT = "Surprise video subeffect";
        public static final String COMES_FROM_VIDEO_SUBEFFECT = "Comes from video subeffect";
        public static final String VIDEO_PROCESS_STEP = "Video process step";
        public static final String VIDEO_PROCESS_ERROR = "Video process error";
        public static final String VOICE_EFFECT = "Voice effect";
        public static final String POLLFISH_SURVERY_REQUEST_RESULT = "Result";
        public static final String POLLFISH_SURVERY_DIALOG_BUTTON = "Button clicked";
        public static final String BILLING_ERROR = "Billing Error";
        public static final String MEDIABRIX_AD = "Ad";
        public static final String VIDEO_ROTATION = "Video rotation";
        public static final String WORKING_SUCCESS_TYPE = "Working success type";
        public static final String WORKING_FAIL_CAUSE = "Working fail cause";
        public static final String WORKING_NATIVE_CALL = "Working native call";
        public static final String WORKING_NATIVE_RETURN_VALUE = "Working native return value";
        public static final String TEST_FFMPEG = "Ffmpeg";
        public static final String TEST_SONIC = "Sonic";
        public static final String TEST_WAV_TO_RAW = "Wav to Raw";
    }

    /**
     * Property values paired with the Properties keys; the string contents are what get recorded,
     * and several constants share one string (UNKNOWN and RATING_UNKNOWN, COPY_LINK and
     * BUTTON_SHARE_APP_COPY_LINK, COMES_FROM_GALLERY and VIEW_GALLERY, INTERRUPTION_RATE_APP and
     * BUTTON_RATE_APP), so those values cannot be distinguished once sent.
     */
    public static class Values {
        public static final String TEST_OK = "Ok";
        public static final String TEST_FAIL = "Fail";

        public static final String COMES_FROM_ACTIONBAR = "Actionbar button";
        public static final String COMES_FROM_LIST_ACTIONBAR = "RecordingsList Actionbar button";
        public static final String COMES_FROM_GALLERY = "Gallery";
        public static final String COMES_FROM_MENU = "Menu";
        public static final String COMES_FROM_VIDEO_ALERT = "Video dialog";
        public static final String COMES_FROM_VIDEO = "Video button";
        public static final String COMES_FROM_CHANGELOG = "Changelog button";
        public static final String COMES_FROM_TIP_LISTEN_TO_THE_TEAM = "Tip Listen to the team";
        public static final String COMES_FROM_VOICE_LIST = "Voice list";
        public static final String RATING_LOW_WITHOUT_FEEDBACK = "Low - Without Feedback";
        public static final String RATING_LOW_WITH_FEEDBACK = "Low - With Feedback";
        public static final String RATING_HIGH = "High";

        public static final String RECORDING_SCREEN = "Recording screen";
        public static final String SETTINGS_SCREEN = "Settings screen";
        public static final String PUSH = "Push";
        public static final String VIEW_MAIN = "Main";
        public static final String VIEW_YOUTUBE_PROFILE = "My Profile";
        public static final String VIEW_MY_PHOTOS = "My Photos";
        public static final String VIEW_MY_VIDEOS = "My Videos";
        public static final String VIEW_IN_APP = "InApp";
        public static final String VIEW_LIST = "List";
        public static final String VIEW_GALLERY = "Gallery";
        public static final String VIEW_MY_GALLERY = "My gallery";
        public static final String VIEW_COMMUNITY_TOP = "Community Top";
        public static final String VIEW_COMMUNITY_LATEST = "Community Latest";
        public static final String VIEW_PREVIEW_SCREEN = "Preview screen";
        public static final String VIEW_COUPON_VALIDATION = "CouponValidation";
        public static final String INAPP_SCREEN = "Inapp screen";
        public static final String INAPP_SCREEN_CANCEL_PRUCHASE_SURVEY = "Inapp screen - Cancel purchase survey";
        public static final String SHARE_CHANNEL_OTHERS = "Others";
        public static final String SHARE_CHANNEL_INSTAGRAM = "Instagram";
        public static final String SHARE_CHANNEL_YOUTUBE = "YouTube";
        public static final String SHARE_CHANNEL_FACEBOOK = "Facebook";
        public static final String SHARE_CHANNEL_FACEBOOK_MESSENGER = "Facebook Messenger";
        public static final String SHARE_CHANNEL_WHATSAPP = "WhatsApp";
        public static final String INTERRUPTION_RATE_APP = "Rate App";
        /**
         * These three are upper case, unlike most values here; String.equals is case-sensitive, so
         * "Audio" would not match MEDIA_MODE_AUDIO.
         */
        public static final String MEDIA_MODE_AUDIO = "AUDIO";
        public static final String MEDIA_MODE_VIDEO = "VIDEO";
        public static final String MEDIA_MODE_PICTURE = "PICTURE";
        public static final String UNKNOWN = "Unknown";
        public static final String RATING_UNKNOWN = "Unknown";
        public static final String AD_SIZE_SMALL = "Small";
        public static final String AD_SIZE_BIG = "Big";
        public static final String LAUNCHER = "Launcher";
        public static final String MEDIABRIX_AD_TYPE_RESCUE_VIDEO = "Record video - rescue";
        public static final String COMES_FROM_SHARE_PICTURE_MODE = "Share picture mode";
        public static final String YES = "Yes";
        public static final String NO = "No";
        public static final String REMOVE_WATERMARK = "Remove watermark";
        public static final String BUTTON_RATE_APP = "Rate App";
        public static final String BUTTON_SHARE_APP_DRAWER = "Invite friends";
        public static final String BUTTON_SHARE_APP_COPY_LINK = "Copy link";
        public static final String UNLOCK_CAMERA_BUTTON = "Unlock camera button";
        public static final String LOCK_CAMERA_BUTTON = "Lock camera button";
        public static final String UNLOCK_OVERLAY = "Unlock overlay";
        public static final String SURPRISE_BUY_BUTTON = "Surprise buy button";
        public static final String SHOP_BUTTON_AS_SUBEFFECT = "Shop button as subeffect";
        public static final String LOAD_VIDEO_GALLERY = "Load video gallery";
        public static final String PICTURE_INPUT = "Picture Input";
        public static final String CAMERA_FRONT = "Front camera";
        public static final String CAMERA_BACK = "Back camera";
        public static final String COPY_LINK = "Copy link";
        public static final String SHARE_LINK = "Share link";
        public static final String SHARE_LINK_WHATSAPP = "Share link whatsapp";
        public static final String SHARE_LINK_FACEBOOK_MESSENGER = "Share link facebook messenger";
        public static final String SUGGESTION_THE_TEAM = "Suggestion the team";
        public static final String SUGGESTION_NERVOUS_COPY = "Suggestion tip nervous copy";
        public static final String SUGGESTION_WARP_SAD = "Suggestion tip warping sad";
        public static final String PREPARING_VIDEO_STEP = "Preparing";
        public static final String PROCESSING_VIDEO_STEP = "Processing";
        public static final String DIALOG_INVITE_INTERRUPTION = "Dialog invite interruption";
    }

    /**
     * Event names; most are fixed strings, but PUSH_NOTIFICATION_IMPRESSION_DAY and
     * PUSH_NOTIFICATION_CLICKED_DAY are format patterns that need an integer filled in, and
     * RATE_APP repeats the text of Values.BUTTON_RATE_APP.
     */
    public static class Events {
        public static final String WORKING_FAIL = "Working fail";
        public static final String WORKING_SUCCESS = "Working success";
        public static final String ZOOM_OPTION_SETTINGS = "zoom option in settings";
        public static final String WORKING_NATIVE_RETURN = "Working native return";
        public static final String CONTACT_US = "Contact us";
        public static final String PRINT_BUTTON_CLICK = "Print button click";
        public static final String PROMO_APP_SHOWN = "Promotion app shown";
        public static final String PROMO_APP_CLICKED = "Promotion app clicked";
        public static final String PROMO_DIALOG_WITH_EFFECTS_CLICKED = "Promotion dialog with effects";
        public static final String OPEN_COUPON = "Open coupon";
        public static final String PLAY_IN_APP_AUDIO = "Play InApp audio";
        public static final String PLAY_DEFAULT_MUSIC = "Play default music";
        public static final String PLAY_ICON_SCREEN_TIME = "play icon screen time";
        public static final String IDEAS_DIALOG_SHOWN = "Ideas dialog shown";
        public static final String RATE_APP = "Rate App";
        public static final String PRO_FEATURES = "PRO features";
        public static final String HD_SETTINGS = "HD settings";
        public static final String REDEEM_COUPON = "Redeem coupon";
        public static final String OPEN_SHARE_THE_APP = "Open share app";
        public static final String SHARE_APP = "Share App";
        public static final String INTERRUPTION_DIALOG_INVITE_FRIENDS = "Invite friends interruption clicked";
        public static final String MEDIABRIX_SHOW_AD = "Mediabrix show ad";
        public static final String MEDIABRIX_REWARD_GIVEN = "Mediabrix reward given";
        public static final String MEDIABRIX_REWARD_CLOSED = "Mediabrix reward closed";
        public static final String OPEN_INAPP_SCREEN = "Open InApp screen";
        public static final String PICK_VIDEO_EFFECT = "Pick video effect";
        public static final String PICK_VIDEO_SUBEFFECT = "Pick video subeffect";
        public static final String PICK_VOICE_EFFECT = "Pick voice effect";
        public static final String PICK_PREMIUM_VIDEO_EFFECT = "Pick premium video effect";
        public static final String PICK_PREMIUM_VIDEO_SUBEFFECT = "Pick premium video subeffect";
        public static final String SOFT_INTERRUPTION_IMPRESSION = "Soft interrumption impression";
        public static final String SOFT_INTERRUPTION_FAILED_TO_LOAD = "Soft interrumption failed to load";
        public static final String SOFT_INTERRUPTION_CLICKED = "Soft interrumption clicked";
        public static final String OPEN_RATE_APP = "Open rate app";
        public static final String OPEN_SETTINGS = "Open settings";
        public static final String OPEN_ABOUT_US = "Open about us";
        public static final String UNSTAR = "Unstar";
        public static final String STAR = "Star";
        public static final String PICK_DATE_SELECTOR = "Pick date selector";
        public static final String SWITCH_CAMERA = "Switch camera";
        public static final String SWITCH_QUALITY = "Switch video quality";
        public static final String FLASH = "Flash";
        public static final String AB_TESTING = "AB Testing";
        public static final String TAKE_PICTURE = "Take Picture";
        public static final String LAUNCH_APP = "Launch app";
        public static final String PLAY = "Play";
        public static final String PREVIEW = "Preview";
        public static final String DELETE = "Delete";
        public static final String RENAME = "Rename";
        public static final String SHARE = "Share";
        public static final String ATTACH = "Attach";
        public static final String RECORD = "Record";
        public static final String INSTALL = "Install";
        public static final String APP_TURBO_UNLOCK = "AppTurbo unlock";
        public static final String OPEN_CONTACT_US = "Open contact us";
        public static final String SHARE_PICTURE = "Share picture";
        public static final String UNITY_ADS_DIALOG = "Unity Ads dialog";
        public static final String UNITY_ADS_REQUEST = "Unity Ads request";
        public static final String UNITY_ADS_TOAST_IMPRESSION = "Unity Ads toast impression";
        public static final String UNITY_ADS_TOAST_CLICKED = "Unity Ads toast clicked";
        public static final String LOAD_PICTURE_FROM_GALLERY = "Load Picture";
        public static final String OPEN_GALLERY = "Open gallery";
        public static final String OPEN_LOAD_PICTURE_FROM_GALLERY = "Open Load Picture";
        public static final String PUSH_NOTIFICATION_IMPRESSION = "Push notification impression";
        /**
         * Contains a %d placeholder: String.format(PUSH_NOTIFICATION_IMPRESSION_DAY, 3) gives
         * "Push notification impression day 3"; passed unformatted, the literal "%d" would be the
         * event name.
         */
        public static final String PUSH_NOTIFICATION_IMPRESSION_DAY = "Push notification impression day %d";
        public static final String PUSH_DAILY_NOTIFICATION = "Push daily notification impression";
        public static final String PUSH_NOTIFICATION_CHANGED_FREQUENCY = "Push notification changed frequency";
        public static final String PUSH_NOTIFICATION_CLICKED = "Push notification clicked";
        /**
         * Same %d pattern as the impression variant, so formatting it with 3 yields "Push
         * notification clicked day 3".
         */
        public static final String PUSH_NOTIFICATION_CLICKED_DAY = "Push notification clicked day %d";
        public static final String APPLY_EFFECT_TO_LOADED_VIDEO = "Apply effect to loaded video";
        public static final String SHARE_VIDEO = "Share video";
        public static final String SHARE_TO_FACEBOOK = "Share to facebook";
        public static final String SHARE_VIDEO_AFTER_APPLY_EFFECT = "Share video after apply effect";
        public static final String SAVE_AS = "Save as";
        public static final String SHARE_VIDEO_URL = "Share video url";
        public static final String APPLY_EFFECT_TO_LOADED_VIDEO_CANCELED = "Apply effect to loaded video canceled";
        public static final String APPLY_EFFECT_TO_LOADED_VIDEO_FAIL = "Apply effect to loaded video fail";
        public static final String LAND_VIDEO_EFFECT = "Land video effect";
        public static final String LAND_VIDEO_SUBEFFECT = "Land video subeffect";
        public static final String POLLFISH_SURVEY_REQUEST = "Survey request";
        public static final String POLLFISH_SURVEY_DIALOG = "Survey dialog";
        public static final String UNLOCK_FREE_GET_LINK = "Unlock free invite button";
        public static final String UNLOCK_FREE_REDEEM = "Unlock free redeem";
        public static final String UNLOCK_FREE_TAKE_SURVEY = "Unlock free survey button";
        public static final String OPEN_UNLOCK_FREE = "Open unlock free";
        public static final String BUY_BUTTON = "Buy button";
        public static final String DEVICE_TEST_REPORT = "Test Report";
        public static final String UNLOCKED_ALL_EFFECTS_WATCHING_UNITY_AD = "Unlocked all effects watching unity ad";
        public static final String PURCHASE_FAILED = "Purchase failed";
        public static final String PURCHASE_CANCELLED = "Purchase cancelled";
        public static final String PURCHASE_SUCCESSFUL = "Purchase successful";
        public static final String CUSTOM_SURVEYS_RESULTS = "Custom surveys results";
        public static final String LISTEN_TO_THE_TEAM_TIP_CLICKED = "Tip listen to the tip clicked";
    }

    /**
     * 2 - 4; 10 - 12; 30 - 40 ...
     */
    public static String computeReadableCount(int count, RangeGranularity granularity) {
        // granularity must be non-null, since getInterval is called on it directly. Integer
        // division truncates toward zero, so number is the bucket index: count 13 with TENS gives
        // 13 / 10 = 1, count 7 with FIFTHS gives 1, and for negative input truncation moves toward
        // zero, so -3 with FIFTHS gives 0.
        int number = count / granularity.getInterval();
        // Builds "lower - upper" with lower = number * interval and upper = lower + interval, so
        // 13 with TENS yields "10 - 20" and 7 with FIFTHS yields "5 - 10". A multiple of the width
        // starts a bucket: 20 with TENS yields "20 - 30", so each upper bound equals the next
        // label's lower bound. For 2147483647 with TENS, lower is 2147483640 and adding 10 passes
        // the int range, so the upper bound wraps to a negative number.
        return number * granularity.getInterval() + " - " + (number * granularity.getInterval() + granularity.getInterval());
    }

    /**
     * Static util method to create the tracking properties map from a list of tracking properties (key, value).
     *
     * @param properties List of string properties in the format (key, value). Must have even number of elements.
     *
     * @return Properties map to use in the tracking library.
     */
    public static Map<String, String> build(String... properties) {
        // An odd count is rejected before anything is stored, so a key is never left without its
        // value; the message shows every argument through Arrays.asList. Zero arguments pass this
        // check.
        if (properties.length % 2 != 0) {
            throw new IllegalArgumentException("Wrong format for the properties: " + Arrays.asList(properties));
        }

        // A new HashMap is made on every call, so callers may change the result without affecting
        // other calls; iteration order does not follow the argument order.
        Map<String, String> propertyMap = new HashMap<String, String>();
        // i is always even and i+1 is the matching value index; with an even length the bound
        // length-1 stops after the last pair, e.g. six arguments give i = 0, 2, 4. Zero arguments
        // skip the loop and return an empty map.
        for (int i=0; i<properties.length-1; i+=2) {
            // String.valueOf(Object) turns a null key into the string "null", while a null value
            // is stored as is. A repeated key keeps the value from its last pair, e.g. build("A",
            // "1", "A", "2") maps A to "2".
            propertyMap.put(String.valueOf(properties[i]), properties[i+1]);
        }

        return propertyMap;
    }

}
