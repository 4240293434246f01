package com.daltetro.heliumcore.tracking;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.daltetro.heliumcore.HeliumVoiceChangerTrackingAwareActivity;

import java.util.Locale;

import timber.log.Timber;

/**
 * A convenience, non-fatal-issue-friendly template for an activity.
 */
public abstract class CrashAwareActivity extends HeliumVoiceChangerTrackingAwareActivity {

    /**
     * Non-fatal issues management: non-fatal errors, warnings, info, etc.
     * @param userIssueId id of the string resource that describes the issue to the user
     * @param developerIssueExplanation descriptive string that is specific to the developer
     * @param throwable the cause of the issue
     * @param showToast shows a toast with a message
     */
    public final void logNonFatalIssue(final int userIssueId, final String developerIssueExplanation,
                                       final Throwable throwable, boolean showToast) {

        // The log always carries the English text of the message, whatever the device locale; the
        // toast below uses the localized text.
        Timber.e("Message for user: \"" + getStringInEnglish(userIssueId) + "\"");
        Timber.e(throwable, developerIssueExplanation);
        if (showToast) {
            Toast.makeText(this, getString(userIssueId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a string resource in English by building a separate Resources object with the "en"
     * locale.
     */
    private String getStringInEnglish(final int stringId) {
        // Works on a copy so the activity's own configuration and locale are left unchanged.
        Configuration conf = new Configuration(getResources().getConfiguration());
        conf.locale = new Locale("en");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return new Resources(getAssets(), metrics, conf).getString(stringId);
    }
}
