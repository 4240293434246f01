/*
 * Screen where the user enters a coupon code to unlock in-app features. onClick either redeems a
 * few code and package combinations locally or POSTs the code to the coupon server. Each
 * successful path saves every unlocked feature through InAppManager, shows a dialog listing them
 * and records a "Redeem coupon" event. The validate button doubles as the busy indicator:
 * showLoading disables it and hideLoading re-enables it. Pressing OK on the success dialog
 * finishes the activity.
 */
package com.daltetro.heliumcore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.daltetro.heliumcore.inapp.InAppFeature;
import com.daltetro.heliumcore.inapp.InAppManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pixable.trackingwrap.Event;
import com.pixable.trackingwrap.TrackingWrap;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class CouponValidationActivity extends MenuAwareBaseActivity implements View.OnClickListener {
    /**
     * The server receives the code as a form parameter and answers with JSON whose status,
     * features and msg fields onSuccess reads.
     */
    private static final String COUPONS_API = "http://coupons.example/projects/chattoolkit/coupons/coupon_validation.php";
    private static final int TOAST_DURATION = Toast.LENGTH_LONG;

    private Button btnValidateCoupon;
    private EditText etCouponCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_validation);
        configureActionBar(getString(R.string.title_activity_coupon_validation));
        setupUI();
    }

    @Override
    protected String getScreenName() {
        return "CouponValidation";
    }

    private void setupUI() {
        btnValidateCoupon = (Button) findViewById(R.id.btValidate);
        etCouponCode = (EditText) findViewById(R.id.etcode);

        btnValidateCoupon.setOnClickListener(this);

        // A code passed in the launching intent under the "code" extra prefills the field,
        // trimmed; a null extra leaves the field empty, and the user still has to press validate.
        Bundle bundle = getIntent().getExtras();

        String couponCode;
        if (bundle != null) {
            couponCode = bundle.getString("code");
            etCouponCode.setText(couponCode != null ? couponCode.trim() : "");
        }
    }

    @Override
    public void onClick(View v) {
        // Only an empty field is rejected here; whitespace-only input passes and reaches the
        // checks below.
        if (etCouponCode.getText().length() == 0) {
            Toast.makeText(this, "Insert a coupon code", TOAST_DURATION).show();
        } else {
            // Upper-casing means the local "YAY" prefix check ignores case and the server always
            // receives upper-case text, e.g. "yayBlog" becomes "YAYBLOG".
            final String couponCode = etCouponCode.getText().toString().toUpperCase();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(5000); // 5 seconds timeout
            RequestParams rp = new RequestParams();
            rp.put("code", couponCode);
            // The button stays disabled until a branch calls hideLoading, so no second click can
            // be handled while this one is pending.
            showLoading();

            // All the InAppFeatures that the app has
            final List<InAppFeature> allFeatures = ((BaseApplication) getApplication()).getAllInAppFeatures();

            // Depending on the application package name, some coupons are redeemed locally.
            // Any other coupon is validated against the server
            if (couponCode.equalsIgnoreCase("appoftheday") && getPackageName().equals("com.daltetro.heliumvoicechanger")) {
                // Inside this branch the code has already matched "appoftheday", so the
                // appoftheday footer is the one picked.
                int footerResId = couponCode.equalsIgnoreCase("appoftheday")
                        ? R.string.coupon_dialog_message_footer_appoftheday
                        : R.string.coupon_dialog_message_footer;

                // Get all the features that we want to show in the coupon confirmation dialog
                List<String> featuresHeadingMsg = new ArrayList<String>();
                // Each lookup result is used without a null check, so the app's feature list must
                // contain these internal ids for this branch to complete.
                InAppFeature internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.video");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.all_voices");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.remove_ads");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                // Show dialog
                showSuccessDialog(featuresHeadingMsg, footerResId);

                // Tracking
                if (!couponCode.equals("")) {
                    TrackingWrap.get().trackEvent(this, new Event.Builder()
                            .name("Redeem coupon")
                            .property("Coupon code", couponCode)
                            .build());
                }
                hideLoading();

            } else if (couponCode.startsWith("YAY") && getPackageName().equals("com.daltetro.heliumvideochanger.warping")) {
                // Coupon for the warping app
                List<String> featuresHeadingMsg = new ArrayList<String>();
                InAppFeature internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.warp");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.lens");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.nervous");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                // The prefix length 3 matches "YAY", so the rest of the code becomes the personal
                // part of the footer, e.g. "YAYBLOG" gives "BLOG".
                showSuccessDialog(featuresHeadingMsg, couponMessage(couponCode, 3));

                if (!couponCode.equals("")) {
                    TrackingWrap.get().trackEvent(this, new Event.Builder()
                            .name("Redeem coupon")
                            .property("Coupon code", couponCode)
                            .build());
                }

                hideLoading();

            } else if (couponCode.startsWith("YAY") && getPackageName().equals("com.daltetro.heliumvideochanger.vintage")) {
                // Coupon for the vintage app
                List<String> featuresHeadingMsg = new ArrayList<String>();
                InAppFeature internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.8mm");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.polaroid");
                InAppManager.savePurchase(this, internalFeature);
                featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

                showSuccessDialog(featuresHeadingMsg, couponMessage(couponCode, 3));

                if (!couponCode.equals("")) {
                    TrackingWrap.get().trackEvent(this, new Event.Builder()
                            .name("Redeem coupon")
                            .property("Coupon code", couponCode)
                            .build());
                }

                hideLoading();

            } else {
                // The callbacks below run after onClick returns, which is why couponCode and
                // allFeatures are final locals.
                client.post(COUPONS_API, rp,
                        new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject jObject) {
                                try {
                                    // Status "0" means the code was accepted; any other status
                                    // shows the server's msg text. A missing field, or a features
                                    // value that is not an array, throws and lands in the catch
                                    // below.
                                    final String resultCode = jObject.get("status").toString();
                                    if (resultCode.equals("0")) {
                                        List<String> featuresHeadingMsg = new ArrayList<String>();
                                        InAppFeature feature;

                                        // Unlock all the features returned by the server
                                        JSONArray featuresList = (JSONArray) jObject.get("features");
                                        int length = featuresList.length();

                                        for (int i=0; i < length; i++) {
                                            // Ids for which the lookup returns null are skipped.
                                            // For example, a list of "feature.video" plus an
                                            // unknown id unlocks and lists only the first.
                                            String featureInternalId = featuresList.getString(i);
                                            feature = InAppManager.getInAppFeatureByInternalId(allFeatures, featureInternalId);
                                            if(feature != null) {
                                                InAppManager.savePurchase(CouponValidationActivity.this, feature);
                                                featuresHeadingMsg.add(getResources().getString(feature.getHeadingPromoResId()));
                                            }

                                        }

                                        // A server-validated "appoftheday" code gets the matching
                                        // footer; every other accepted code gets the default
                                        // footer.
                                        int footerResId = couponCode.equalsIgnoreCase("appoftheday")
                                                ? R.string.coupon_dialog_message_footer_appoftheday
                                                : R.string.coupon_dialog_message_footer;

                                        showSuccessDialog(featuresHeadingMsg, footerResId);

                                        if (!couponCode.equals("")) {
                                            TrackingWrap.get().trackEvent(CouponValidationActivity.this, new Event.Builder()
                                                    .name("Redeem coupon")
                                                    .property("Coupon code", couponCode)
                                                    .build());
                                        }

                                    } else {
                                        Toast.makeText(CouponValidationActivity.this, jObject.get("msg").toString(),
                                                TOAST_DURATION).show();
                                    }
                                } catch (Throwable t) {
                                    Timber.e(t, "Failed to parse the coupon code");
                                    Toast.makeText(CouponValidationActivity.this,
                                            "There is a problem with the server, contact us!",
                                            TOAST_DURATION).show();
                                }
                                // Runs after both the success and the parse-failure paths, so the
                                // button is restored after any successful HTTP response.
                                hideLoading();
                            }

                            // All three failure overloads (JSON object, JSON array or plain-string
                            // body) go to the same handler, so timeouts and error statuses are
                            // handled alike whatever the body.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                onFailureRequest(couponCode);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                onFailureRequest(couponCode);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                onFailureRequest(couponCode);
                            }
                        });
            }
        }

    }

    /**
     * Called from the server failure callbacks. For the "appoftheday" code in the one package
     * checked, it grants the same three features as the local branch in onClick; for any other
     * code it reports a connection problem.
     */
    private void onFailureRequest(String couponCode) {
        // If we click the coupon button with the right package name, we get the coupon
        if (couponCode.equalsIgnoreCase("appoftheday") && getPackageName().equals("com.daltetro.heliumvoicechanger")) {

            int footerMessageResId = couponCode.equalsIgnoreCase("appoftheday") ?
                    R.string.coupon_dialog_message_footer_appoftheday :
                    R.string.coupon_dialog_message_footer;

            // This cast requires the application to be a HeliumApplication, while onClick only
            // needs a BaseApplication.
            List<InAppFeature> allFeatures = ((HeliumApplication) getApplication()).getAllInAppFeatures();

            // Get all the features that we want to show in the coupon confirmation dialog
            List<String> featuresHeadingMsg = new ArrayList<String>();
            InAppFeature internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.video");
            InAppManager.savePurchase(this, internalFeature);
            featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

            internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.all_voices");
            InAppManager.savePurchase(this, internalFeature);
            featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

            internalFeature = InAppManager.getInAppFeatureByInternalId(allFeatures, "feature.remove_ads");
            InAppManager.savePurchase(this, internalFeature);
            featuresHeadingMsg.add(getResources().getString(internalFeature.getHeadingPromoResId()));

            // Show dialog
            showSuccessDialog(featuresHeadingMsg, footerMessageResId);

            // Tracking
            if (!etCouponCode.getText().toString().equals("")) {
                TrackingWrap.get().trackEvent(this, new Event.Builder()
                        .name("Redeem coupon")
                        .property("Coupon code", etCouponCode.getText().toString())
                        .build());
            }

        } else {
            // Restores the button so the user can retry after reading the toast.
            hideLoading();

            Toast.makeText(
                    this,
                    "It seems our servers are overloaded or there is a problem with the " +
                            "connection. Please try again later",
                    TOAST_DURATION)
                    .show();
        }
    }

    private void showLoading() {
        btnValidateCoupon.setText(getResources().getString(R.string.coupon_bt_validate_loading));
        btnValidateCoupon.setEnabled(false);
    }

    private void hideLoading() {
        btnValidateCoupon.setText(getResources().getString(R.string.coupon_bt_validate));
        btnValidateCoupon.setEnabled(true);
    }

    /**
     * Show the dialog with the unlocked features and the final message
     * @param featuresHeaderMsg the heading messages of the unlocked features
     * @param footerMessageResId resource id of the message shown below the features
     */
    private void showSuccessDialog(List<String> featuresHeaderMsg, int footerMessageResId) {
        showSuccessDialog(featuresHeaderMsg, getResources().getString(footerMessageResId));
    }

    /**
     * The message is the header string, then one "\n- " line per feature, a blank line and the
     * footer; with an empty list the header is followed directly by the footer.
     */
    private void showSuccessDialog(List<String> featuresHeaderMsg, String footerMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Pressing OK finishes the activity, ending the coupon screen after a redemption.
        builder.setPositiveButton(R.string.coupon_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // When the dialog is being closed, close the
                // CouponValidationActivity view
                finish();
            }
        });

        StringBuilder msgBuilder = new StringBuilder();
        for (String featureHeaderMsg : featuresHeaderMsg) {
            msgBuilder.append("\n- " + featureHeaderMsg);
        }

        // Message of the purchase
        builder.setMessage(
                getResources().getString(R.string.coupon_dialog_message_header)
                + msgBuilder.toString()
                + "\n\n" + footerMessage);

        // Title of the dialog
        builder.setTitle(R.string.coupon_dialog_title);

        // Show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds a personalized thank you message with the text that follows the coupon prefix
     * @param couponCode coupon code introduced
     * @param couponLenght length of the coupon prefix
     * @return personalized thank you message if the code is longer than the prefix, the default thank message if it's not
     */
    private String couponMessage(String couponCode, int couponLenght) {
        String footerMessage;
        // Only the text after the prefix is used. "YAYBLOG" with length 3 gives "BLOG" in the yay
        // footer, while exactly "YAY" falls back to the default footer.
        if ( couponCode.length() > couponLenght ) {
            String blog = couponCode.substring(couponLenght);
            footerMessage = String.format(getResources().getString(R.string.coupon_dialog_message_footer_yay_coupon), blog);
        } else {
            footerMessage = getResources().getString(R.string.coupon_dialog_message_footer);
        }
        return footerMessage;
    }
}
