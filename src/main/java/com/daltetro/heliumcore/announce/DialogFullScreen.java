/*
 * Builds a full-screen announcement dialog from a Bundle of arguments. The Builder writes the
 * message, uri, colours, icon, button title and layout into the Bundle, and build() adds the
 * default button title and applies the cancellable flag. onCreateDialog reads the Bundle back,
 * uses a default for each missing colour, icon and layout, and makes the button open the uri with
 * ACTION_VIEW. Because everything lives in the fragment arguments, the system can recreate the
 * dialog with the same content.
 */
package com.daltetro.heliumcore.announce;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltetro.heliumcore.R;

/**
 * Full-screen announcement: an icon, a message and a button that opens the announcement's uri.
 * A dialog that is not cancellable stays after the button is pressed.
 */
public class DialogFullScreen extends DialogFragment {
    /**
     * Bundle keys shared by Builder and onCreateDialog; renaming a key on only one side leaves
     * that value at its default.
     */
    private static final String ID = "id";
    private static final String MESSAGE = "message";
    private static final String URI = "uri";
    private static final String BACKGROUND_COLOR = "backgroundColor";
    private static final String MESSAGE_TEXT_COLOR = "messageTextColor";
    private static final String BUTTON_TEXT_COLOR = "buttonTextColor";
    private static final String BUTTON_BACKGROUND_COLOR = "buttonBackgroundColor";
    private static final String ICON_RES_ID = "iconResId";
    private static final String BUTTON_TITLE = "buttonTitle";
    private static final String LAYOUT_RES_ID = "layoutResId";

    public static class Builder {
        private final Context context;
        /**
         * Every setter writes straight into this Bundle, which build() hands to the fragment as
         * its arguments.
         */
        private final Bundle args = new Bundle();
        /**
         * Kept outside the Bundle because it goes to setCancelable rather than to the view; it
         * stays true unless changed.
         */
        private boolean cancellable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder id(String id) {
            args.putString(ID, id);
            return this;
        }

        public Builder message(String message) {
            args.putString(MESSAGE, message);
            return this;
        }

        public Builder uri(String uri) {
            args.putString(URI, uri);
            return this;
        }

        public Builder fullScreenDialogBackgroundColor(int color) {
            args.putInt(BACKGROUND_COLOR, color);
            return this;
        }

        public Builder cancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder messageTextColor(int color) {
            args.putInt(MESSAGE_TEXT_COLOR, color);
            return this;
        }

        public Builder actionButtonTextColor(int color) {
            args.putInt(BUTTON_TEXT_COLOR, color);
            return this;
        }

        public Builder actionButtonBackgroundColor(int color) {
            args.putInt(BUTTON_BACKGROUND_COLOR, color);
            return this;
        }

        public Builder iconResId(int iconResId) {
            args.putInt(ICON_RES_ID, iconResId);
            return this;
        }

        /** A null title leaves the default one. */
        public Builder buttonTitle(String buttonTitle) {
            args.putString(BUTTON_TITLE, buttonTitle);
            return this;
        }

        /** -1 selects the default layout. */
        public Builder layoutResId(int layoutResId) {
            args.putInt(LAYOUT_RES_ID, layoutResId);
            return this;
        }

        public DialogFullScreen build() {
            // The default title is resolved here through the Builder's context, because
            // onCreateDialog reads the title only from the arguments and has no fallback of its
            // own.
            if (args.getString(BUTTON_TITLE) == null) {
                args.putString(BUTTON_TITLE, context.getString(R.string.full_screen_dialog_button));
            }
            DialogFullScreen dialog = new DialogFullScreen();
            dialog.setArguments(args);
            // setCancelable controls dismissal by back button and outside touch, and it is also
            // the flag the button's click handler checks through isCancelable.
            dialog.setCancelable(cancellable);
            return dialog;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The -1 default also covers a Builder that never called layoutResId. A custom layout must
        // contain the icon, message and button ids looked up below, because each is found and cast
        // without a check.
        int layoutResId = args.getInt(LAYOUT_RES_ID, -1);
        View view = getActivity().getLayoutInflater().inflate(
                layoutResId == -1 ? R.layout.full_screen_dialog : layoutResId, null);
        // Unset colours fall back to a white background, black message text and white text on a
        // dark grey button.
        view.setBackgroundColor(args.getInt(BACKGROUND_COLOR, Color.WHITE));
        ((ImageView) view.findViewById(R.id.full_screen_dialog_icon)).setImageResource(
                args.getInt(ICON_RES_ID, R.drawable.ic_launcher));
        TextView message = (TextView) view.findViewById(R.id.full_screen_dialog_message);
        message.setText(args.getString(MESSAGE));
        message.setTextColor(args.getInt(MESSAGE_TEXT_COLOR, Color.BLACK));

        Button button = (Button) view.findViewById(R.id.full_screen_dialog_button);
        button.setText(args.getString(BUTTON_TITLE));
        button.setTextColor(args.getInt(BUTTON_TEXT_COLOR, Color.WHITE));
        button.setBackgroundColor(args.getInt(BUTTON_BACKGROUND_COLOR, Color.DKGRAY));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The uri is read from the captured arguments when the button is clicked, and the
                // view intent is always started before the cancellable check.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(args.getString(URI))));
                if (isCancelable()) {
                    dismiss();
                }
            }
        });

        // The fullscreen no-title theme makes the dialog cover the whole screen, so the inflated
        // view with its background colour is all that shows.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        return dialog;
    }
}
