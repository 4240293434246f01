package com.talvevio.timeago;

public final class R {

    public static final class string {
        public static final int time_ago_day = 2131558645;
        public static final int time_ago_days = 2131558646;
        public static final int time_ago_hour = 2131558647;
        public static final int time_ago_hours = 2131558648;
        public static final int time_ago_minute = 2131558649;
        public static final int time_ago_minutes = 2131558650;
        public static final int time_ago_month = 2131558651;
        public static final int time_ago_months = 2131558652;
        public static final int time_ago_prefix = 2131558653;
        public static final int time_ago_seconds = 2131558654;
        public static final int time_ago_suffix = 2131558655;
        public static final int time_ago_year = 2131558656;
        public static final int time_ago_years = 2131558657;
    }

}
