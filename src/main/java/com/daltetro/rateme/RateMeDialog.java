/*
 * Builder stores every option in a Bundle that becomes the fragment's arguments, so
 * onCreateDialog, rate and notifyRating read them back, with defaults for unset colors, and the
 * options survive fragment recreation. The rate button reads the bar's stars and calls rate, which
 * opts out of further prompts through RateMeDialogTimer, closes this dialog, and either opens the
 * store or shows a second feedback dialog. The thanks button also opts out, while closing without
 * an answer asks for a reminder. The listener, when set, hears only of store visits and of the
 * feedback choice.
 */
package com.daltetro.rateme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.daltetro.libraryrateme.R;

/**
 * Asks the user to rate the app. High ratings open the app's store page; low ratings offer to
 * send feedback by email instead. Build it with {@link Builder}.
 */
public class RateMeDialog extends DialogFragment {
    /**
     * Four stars or more count as high: 4.0 and 4.5 open the store, while 3.5 goes to feedback.
     */
    private static final float MIN_HIGH_RATING = 4;

    /**
     * Argument keys shared by Builder and the methods that read the options; changing a key on
     * only one side loses that option.
     */
    private static final String PACKAGE_NAME = "packageName";
    private static final String APP_NAME = "appName";
    private static final String HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
    private static final String HEADER_TEXT_COLOR = "headerTextColor";
    private static final String BODY_BACKGROUND_COLOR = "bodyBackgroundColor";
    private static final String BODY_TEXT_COLOR = "bodyTextColor";
    private static final String ICON_RES_ID = "iconResId";
    private static final String RATE_BUTTON_BACKGROUND_COLOR = "rateButtonBackgroundColor";
    private static final String RATE_BUTTON_PRESSED_BACKGROUND_COLOR = "rateButtonPressedBackgroundColor";
    private static final String RATE_BUTTON_TEXT_COLOR = "rateButtonTextColor";
    private static final String FEEDBACK_EMAIL = "feedbackEmail";
    private static final String LISTENER = "listener";

    public static class Builder {
        /**
         * Each setter writes into this Bundle, and build hands it to the fragment as its
         * arguments, so every option must be storable in a Bundle.
         */
        private final Bundle args = new Bundle();

        public Builder(String appPackageName, String appName) {
            args.putString(PACKAGE_NAME, appPackageName);
            args.putString(APP_NAME, appName);
        }

        public Builder setHeaderBackgroundColor(int color) {
            args.putInt(HEADER_BACKGROUND_COLOR, color);
            return this;
        }

        public Builder setHeaderTextColor(int color) {
            args.putInt(HEADER_TEXT_COLOR, color);
            return this;
        }

        public Builder setBodyBackgroundColor(int color) {
            args.putInt(BODY_BACKGROUND_COLOR, color);
            return this;
        }

        public Builder setBodyTextColor(int color) {
            args.putInt(BODY_TEXT_COLOR, color);
            return this;
        }

        public Builder showAppIcon(int iconResId) {
            args.putInt(ICON_RES_ID, iconResId);
            return this;
        }

        public Builder setRateButtonBackgroundColor(int color) {
            args.putInt(RATE_BUTTON_BACKGROUND_COLOR, color);
            return this;
        }

        public Builder setRateButtonPressedBackgroundColor(int color) {
            args.putInt(RATE_BUTTON_PRESSED_BACKGROUND_COLOR, color);
            return this;
        }

        public Builder setRateButtonTextColor(int color) {
            args.putInt(RATE_BUTTON_TEXT_COLOR, color);
            return this;
        }

        public Builder enableFeedbackByEmail(String email) {
            args.putString(FEEDBACK_EMAIL, email);
            return this;
        }

        /**
         * Stored as a Parcelable in the arguments, which is why OnRatingListener extends
         * Parcelable.
         */
        public Builder setOnRatingListener(OnRatingListener listener) {
            args.putParcelable(LISTENER, listener);
            return this;
        }

        public RateMeDialog build() {
            RateMeDialog dialog = new RateMeDialog();
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String appName = args.getString(APP_NAME);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View title = inflater.inflate(R.layout.rateme__dialog_title, null);
        // Each color falls back to a default when the builder never set it; for example, the
        // header background is DKGRAY and the header text WHITE.
        title.setBackgroundColor(args.getInt(HEADER_BACKGROUND_COLOR, Color.DKGRAY));
        TextView titleText = (TextView) title.findViewById(R.id.dialog_title);
        titleText.setText(getString(R.string.rateme__dialog_first_title, appName));
        titleText.setTextColor(args.getInt(HEADER_TEXT_COLOR, Color.WHITE));
        Button closeButton = (Button) title.findViewById(R.id.buttonClose);
        closeButton.setTextColor(args.getInt(HEADER_TEXT_COLOR, Color.WHITE));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so onCancel runs and a reminder is set.
                getDialog().cancel();
            }
        });

        View body = inflater.inflate(R.layout.rateme__dialog_message, null);
        body.setBackgroundColor(args.getInt(BODY_BACKGROUND_COLOR, Color.WHITE));
        ((ImageView) body.findViewById(R.id.app_icon_dialog_rating)).setImageResource(args.getInt(ICON_RES_ID));
        TextView message = (TextView) body.findViewById(R.id.rating_dialog_message);
        message.setText(getString(R.string.rateme__dialog_first_message, appName));
        message.setTextColor(args.getInt(BODY_TEXT_COLOR, Color.BLACK));
        final RatingBar ratingBar = (RatingBar) body.findViewById(R.id.ratingBar);

        Button rateButton = (Button) body.findViewById(R.id.buttonRateMe);
        // The pressed state is added first because StateListDrawable uses the first state that
        // matches, and the empty state set matches every state.
        StateListDrawable rateBackground = new StateListDrawable();
        rateBackground.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(args.getInt(RATE_BUTTON_PRESSED_BACKGROUND_COLOR, Color.GRAY)));
        rateBackground.addState(new int[]{},
                new ColorDrawable(args.getInt(RATE_BUTTON_BACKGROUND_COLOR, Color.DKGRAY)));
        rateButton.setBackground(rateBackground);
        rateButton.setTextColor(args.getInt(RATE_BUTTON_TEXT_COLOR, Color.WHITE));
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate(ratingBar.getRating());
            }
        });
        body.findViewById(R.id.buttonThanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stops further prompts through the timer, without notifying the
                // listener.
                RateMeDialogTimer.setOptOut(getActivity());
                dismiss();
            }
        });

        // The inflated header replaces the standard title, which is why the close button lives in
        // it.
        return new AlertDialog.Builder(getActivity()).setCustomTitle(title).setView(body).create();
    }

    /** Closed without an answer: ask again later. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Reached through the close button and the back key; it defers the prompt rather than
        // opting out.
        RateMeDialogTimer.remindLater(getActivity());
    }

    private void rate(float stars) {
        // Taken before dismiss, so the later steps don't rely on the fragment still being
        // attached.
        Activity activity = getActivity();
        Bundle args = getArguments();
        // Any rating, high or low, ends further prompts.
        RateMeDialogTimer.setOptOut(activity);
        dismiss();
        if (stars >= MIN_HIGH_RATING) {
            // The market scheme opens the store app's page for the package given to Builder.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + args.getString(PACKAGE_NAME))));
            notifyRating(OnRatingListener.RatingAction.HIGH_RATING_WENT_TO_GOOGLE_PLAY, stars);
        } else {
            // A low rating opens a second dialog instead of the store, and its answer is what
            // reaches the listener.
            showFeedbackDialog(activity, args.getString(FEEDBACK_EMAIL), stars);
        }
    }

    private void showFeedbackDialog(final Activity activity, final String email, final float stars) {
        final String appName = getArguments().getString(APP_NAME);
        LayoutInflater inflater = activity.getLayoutInflater();
        View title = inflater.inflate(R.layout.rateme__feedback_dialog_title, null);
        ((TextView) title.findViewById(R.id.confirmDialogTitle)).setText(appName);
        View body = inflater.inflate(R.layout.rateme__feedback_dialog_message, null);
        // A plain AlertDialog rather than a fragment, so it is not restored if the activity is
        // recreated.
        final AlertDialog feedbackDialog = new AlertDialog.Builder(activity)
                .setCustomTitle(title).setView(body).create();

        body.findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser is given no title, since null is passed.
                Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT,
                        activity.getString(R.string.rateme__email_subject, appName));
                activity.startActivity(Intent.createChooser(feedbackIntent, null));
                // Reported as given once the mail chooser opens, whether or not a mail is then
                // sent.
                notifyRating(OnRatingListener.RatingAction.LOW_RATING_GAVE_FEEDBACK, stars);
                feedbackDialog.dismiss();
            }
        });
        body.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so the cancel listener reports the refusal; the back
                // key leads there too.
                feedbackDialog.cancel();
            }
        });
        // Only a cancel fires this; the dismiss in the yes branch doesn't, so each outcome is
        // reported once.
        feedbackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyRating(OnRatingListener.RatingAction.LOW_RATING_REFUSED_TO_GIVE_FEEDBACK, stars);
            }
        });
        feedbackDialog.show();
    }

    private void notifyRating(OnRatingListener.RatingAction ratingAction, float stars) {
        // The listener is read back from the arguments on each call; without setOnRatingListener
        // it is null and nothing is sent.
        OnRatingListener listener = getArguments().getParcelable(LISTENER);
        if (listener != null) {
            listener.onRating(ratingAction, stars);
        }
    }
}
