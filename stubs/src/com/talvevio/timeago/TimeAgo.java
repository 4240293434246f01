/*
 * Stand-in for the TimeAgo library, written from its callers: tells how long ago a moment was
 * ("about an hour ago") with the strings of com.talvevio.timeago.R.
 */
package com.talvevio.timeago;

import android.content.Context;
import android.content.res.Resources;

public class TimeAgo {
    private final Context context;

    public TimeAgo(Context context) {
        this.context = context;
    }

    public String timeAgo(long millis) {
        Resources res = context.getResources();
        double seconds = Math.abs(System.currentTimeMillis() - millis) / 1000.0;
        double minutes = seconds / 60;
        double hours = minutes / 60;
        double days = hours / 24;
        double years = days / 365;

        String words;
        if (seconds < 45) {
            words = res.getString(R.string.time_ago_seconds);
        } else if (seconds < 90) {
            words = res.getString(R.string.time_ago_minute);
        } else if (minutes < 45) {
            words = res.getString(R.string.time_ago_minutes, Math.round(minutes));
        } else if (minutes < 90) {
            words = res.getString(R.string.time_ago_hour);
        } else if (hours < 24) {
            words = res.getString(R.string.time_ago_hours, Math.round(hours));
        } else if (hours < 42) {
            words = res.getString(R.string.time_ago_day);
        } else if (days < 30) {
            words = res.getString(R.string.time_ago_days, Math.round(days));
        } else if (days < 45) {
            words = res.getString(R.string.time_ago_month);
        } else if (days < 365) {
            words = res.getString(R.string.time_ago_months, Math.round(days / 30));
        } else if (years < 1.5) {
            words = res.getString(R.string.time_ago_year);
        } else {
            words = res.getString(R.string.time_ago_years, Math.round(years));
        }

        return (res.getString(R.string.time_ago_prefix) + " " + words + " " + res.getString(R.string.time_ago_suffix)).trim();
    }
}
