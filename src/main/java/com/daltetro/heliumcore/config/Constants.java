/*
 * Holds app-wide values: the recording folder on external storage and the in-app features. Each
 * feature is built once as an InAppFeature with its product id, internal id and heading resource,
 * and ALL_FEATURES lists them in a fixed order that cannot be changed.
 */
package com.daltetro.heliumcore.config;

import android.os.Environment;

import com.daltetro.heliumcore.R;
import com.daltetro.heliumcore.inapp.InAppFeature;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants shared by the whole app.
 */
public class Constants {

    /** Folder on external storage that holds the recordings and their working folders */
    public static final File RECORDING_BASE_FOLDER =
            new File(Environment.getExternalStorageDirectory(), "HeliumVoiceChanger");

    /**
     * In-app features: store product id, internal id (as coupons name them) and the heading that
     * presents each one.
     */
    public static class InApp {
        public static final InAppFeature VIDEO_SUPPORT =
                new InAppFeature("video_support", "feature.video", R.string.inapp_feature_heading_video);
        public static final InAppFeature ALL_VOICES =
                new InAppFeature("all_voices", "feature.all_voices", R.string.inapp_feature_heading_all_voices);
        public static final InAppFeature NO_ADS =
                new InAppFeature("no_ads", "feature.remove_ads", R.string.inapp_feature_heading_no_ads);
        /**
         * InAppManager.isFeaturePurchased counts owning this as owning video support, all voices
         * and no ads.
         */
        public static final InAppFeature ALL_FEATURE =
                new InAppFeature("all_features", "feature.all", R.string.inapp_feature_heading_all);
        /** All features at a reduced price for those who already bought the video support */
        public static final InAppFeature ALL_FEATURE_WHEN_VIDEO_PURCHASED =
                new InAppFeature("all_features_video_purchased", "feature.all_video_purchased", R.string.inapp_feature_heading_all);

        /**
         * Wrapped as unmodifiable so callers cannot add or drop features; loops over it, such as
         * the price loading in InAppManager, report features in this order. Both all-features
         * entries share one heading resource.
         */
        public static final List<InAppFeature> ALL_FEATURES = Collections.unmodifiableList(Arrays.asList(
                VIDEO_SUPPORT, ALL_VOICES, NO_ADS, ALL_FEATURE, ALL_FEATURE_WHEN_VIDEO_PURCHASED));
    }
}
