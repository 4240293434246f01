/*
 * Shows a rating dialog styled with the app's colors and records which rating outcome the user
 * chose. showDialogRateMe builds the dialog from the package name and app name, attaches a
 * listener and shows the dialog. The listener sends one "Rate App" tracking event whose "Rating"
 * property names the outcome. The fromInterruption flag, captured by the listener, only changes
 * which property key carries the "Rate App" value, "Interruption" or "Button", so the two entry
 * points can be told apart in tracking.
 */
package com.daltetro.heliumcore.util;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import com.daltetro.heliumcore.R;
import com.daltetro.rateme.OnRatingListener;
import com.daltetro.rateme.RateMeDialog;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

/**
 * Helper class for the RateMeDialog
 */
public class RateMeHelper {

    /**
     * The context must be an Activity: the dialog is shown through its fragment manager after a
     * cast, so any other Context type throws ClassCastException at the show call.
     */
    public static void showDialogRateMe(final Context context, final boolean fromInterruption) {
        // Three resource colors are reused. The primary color fills the header, the rate button
        // and the body text. The panel foreground color is used for the header text, the body
        // background and the rate button text. The pressed color is used only for the rate
        // button's pressed state.
        int color_primary_color = context.getResources().getColor(R.color.primary_app_color);
        int color_button_panel_foreground = context.getResources().getColor(R.color.button_panel_foreground);
        int color_button_pressed = context.getResources().getColor(R.color.button_pressed);

        (new RateMeDialog.Builder(context.getPackageName(), context.getResources().getString(R.string.app_name)))
                .setHeaderBackgroundColor(color_primary_color)
                .setHeaderTextColor(color_button_panel_foreground)
                .setBodyBackgroundColor(color_button_panel_foreground)
                .setBodyTextColor(color_primary_color)
                .showAppIcon(R.drawable.ic_launcher)
                        .setRateButtonBackgroundColor(color_primary_color)
                                .setRateButtonPressedBackgroundColor(color_button_pressed)
                        .setRateButtonTextColor(color_button_panel_foreground)
                        .enableFeedbackByEmail(context.getString(R.string.support_email))
                                .setOnRatingListener(new OnRatingListener() {
                                    // Called by the dialog with the outcome the user reached;
                                    // stars holds the chosen rating but is not sent to tracking.
                                    @Override
                                    public void onRating(OnRatingListener.RatingAction ratingAction, float stars) {

                                        // The cases differ only in the "Rating" value: High, Low -
                                        // With Feedback, Low - Without Feedback, and Unknown for
                                        // anything else.
                                        switch (ratingAction) {
                                            case HIGH_RATING_WENT_TO_GOOGLE_PLAY:

                                                // For example, a high rating reached from an
                                                // interruption sends name "Rate App" with
                                                // Interruption="Rate App" and Rating="High".
                                                if (fromInterruption) {
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Interruption", "Rate App")
                                                                    .property("Rating", "High")
                                                                    .build());
                                                } else {
                                                    // When fromInterruption is false, the same event is
                                                    // sent with the Button key in place of Interruption.
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Button", "Rate App")
                                                                    .property("Rating", "High")
                                                                    .build());
                                                }

                                                // This break keeps the high-rating event from
                                                // falling through into the low-rating events.
                                                break;

                                            case LOW_RATING_GAVE_FEEDBACK:

                                                if (fromInterruption) {
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Interruption", "Rate App")
                                                                    .property("Rating", "Low - With Feedback")
                                                                    .build());
                                                } else {
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Button", "Rate App")
                                                                    .property("Rating", "Low - With Feedback")
                                                                    .build());
                                                }
                                                break;

                                            case LOW_RATING_REFUSED_TO_GIVE_FEEDBACK:

                                                // Same pattern as the feedback case, for a low
                                                // rating where feedback was declined; the flag again
                                                // only picks the property key.
                                                if (fromInterruption) {
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Interruption", "Rate App")
                                                                    .property("Rating", "Low - Without Feedback")
                                                                    .build());
                                                } else {
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Button", "Rate App")
                                                                    .property("Rating", "Low - Without Feedback")
                                                                    .build());
                                                }
                                                break;

                                            // Any action not listed above is tracked with Rating
                                            // "Unknown", so every callback sends exactly one
                                            // event.
                                            default:

                                                if (fromInterruption) {
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Interruption", "Rate App")
                                                                    .property("Rating", "Unknown")
                                                                    .build());
                                                } else {
                                                    TrackingWrap.get().trackEvent(context,
                                                            new Event.Builder()
                                                                    .name("Rate App")
                                                                    .property("Button", "Rate App")
                                                                    .property("Rating", "Unknown")
                                                                    .build());
                                                }
                                                break;
                                        }
                                    } // End of onRating

                                    // The listener interface also declares Parcelable-style
                                    // methods; this anonymous listener reports no special contents
                                    // and writes nothing to the parcel.
                                    @Override
                                    public int describeContents() {
                                        return 0;
                                    }

                                    @Override
                                    public void writeToParcel(Parcel dest, int flags) {
                                    }
                                })
                        .build()
                        .show(((Activity)context).getFragmentManager(), "dialog");
    }
}
