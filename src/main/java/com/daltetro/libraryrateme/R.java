package com.daltetro.libraryrateme;

public final class R {
    public static final class dimen {
        public static final int rateme__button_title_size = 2131296409;
        public static final int rateme__default_padding = 2131296410;
        public static final int rateme__dialog_title_height = 2131296411;
        public static final int rateme__horizontal_spacing = 2131296412;
        public static final int rateme__horizontal_spacing_small = 2131296413;
        public static final int rateme__icon_size = 2131296414;
        public static final int rateme__small_padding = 2131296415;
        public static final int rateme__text_size = 2131296416;
    }
    public static final class id {
        public static final int app_icon_dialog_mail = 2131362045;
        public static final int app_icon_dialog_rating = 2131362038;
        public static final int buttonCancel = 2131362047;
        public static final int buttonClose = 2131362043;
        public static final int buttonRateMe = 2131362041;
        public static final int buttonShare = 2131361946;
        public static final int buttonThanks = 2131362042;
        public static final int buttonYes = 2131362048;
        public static final int confirmDialogTitle = 2131362049;
        public static final int dialog_title = 2131362044;
        public static final int mail_dialog_message = 2131362046;
        public static final int ratingBar = 2131362040;
        public static final int rating_dialog_message = 2131362039;
    }
    public static final class layout {
        public static final int rateme__dialog_message = 2130903127;
        public static final int rateme__dialog_title = 2130903128;
        public static final int rateme__feedback_dialog_message = 2130903129;
        public static final int rateme__feedback_dialog_title = 2130903130;
    }
    public static final class string {
        public static final int rateme__dialog_feedback_message = 2131558621;
        public static final int rateme__dialog_first_button_rate = 2131558622;
        public static final int rateme__dialog_first_message = 2131558623;
        public static final int rateme__dialog_first_thanks = 2131558624;
        public static final int rateme__dialog_first_title = 2131558625;
        public static final int rateme__email_subject = 2131558626;
        public static final int rateme__icon_content_description = 2131558627;
    }
}
