/*
 * Its three actions match the dialog's outcomes: a high rating sent to the store, a low rating
 * with feedback sent, and a low rating with feedback refused.
 */
package com.daltetro.rateme;

import android.os.Parcelable;

/**
 * Receives the outcome of a {@link RateMeDialog}. It is Parcelable so that it can travel in the
 * dialog's arguments.
 */
public interface OnRatingListener extends Parcelable {

    enum RatingAction {
        HIGH_RATING_WENT_TO_GOOGLE_PLAY,
        LOW_RATING_GAVE_FEEDBACK,
        LOW_RATING_REFUSED_TO_GIVE_FEEDBACK
    }

    void onRating(RatingAction ratingAction, float stars);
}
