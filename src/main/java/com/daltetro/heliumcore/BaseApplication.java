/*
 * Base Android Application that stores itself in a static field when it is constructed, then in
 * onCreate sets up crash reporting, logging, Joda-Time, Flurry tracking, Google Analytics and the
 * Facebook SDK from configs that subclasses supply. Subclasses provide the per-app service
 * configs, the verbosity flag, the announcement URL and the in-app feature list through abstract
 * methods, and activities reach them by casting getApplication(). The Timber tree planted in
 * onCreate decides where every later log call goes. With crash reporting on, calls go to the
 * Crashlytics log and reported exceptions; otherwise they go to the logcat debug tree.
 */
package com.daltetro.heliumcore;

import android.app.Application;
import android.util.Log;

import com.daltetro.heliumcore.inapp.InAppFeature;
import com.daltetro.heliumcore.util.DeviceInfoHelper;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.pixable.trackingwrap.TrackingConfig;
import com.pixable.trackingwrap.TrackingWrap;
import com.pixable.trackingwrap.platform.Platform;
import com.pixable.trackingwrap.trace.TraceId;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import timber.log.Timber;

/**
 * Application class: holds global state (e.g. singletons) and performs application initialization.
 *
 * All the code that applies to all of our apps should be included in this class.
 */
public abstract class BaseApplication extends Application {
    /**
     * Set by the instance initializer, so it is non-null from construction onward, before onCreate
     * runs; it holds the last constructed instance.
     */
    private static BaseApplication instance;

    /**
     * Make sure our singleton gets initialized by the system.
     */
    {
        // Instance initializers run whenever the object is constructed, which the system does for
        // the application class before any component starts.
        instance = this;
    }

    /** @return the instance of this application (a singleton) */
    public static Application getApplication() {
        return instance;
    }

    /**
     * @return the name of the watermark file
     */
    public String getWatermarkFileName() {
        return "watermark.png";
    }

    /**
     * @return the name of the high quality watermark file
     */
    public String getWatermarkFileNameHighQuality() {
        return "watermark_hq.png";
    }

    /**
     * @return true iff the in-app purchase button must not be included in the main screen
     */
    public boolean hideInAppActivity() { return false; }

    /**
     * @return true iff, instead the in-app purchase activity, we go directly to purchasing all features and no ads
     */
    public boolean purchaseAllFeaturesWithoutAds() { return false; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics is initialized before the tree is planted, so LiveCrashReportingTree
        // forwards to a ready Crashlytics from its first call.
        if (getCrashlyticsConfig().isEnabled()) {
            setupCrashlytics();
            Timber.plant(new LiveCrashReportingTree());
        } else {
            Timber.plant(new Timber.DebugTree());
        }
        // Sets up Joda-Time's Android time zone data before any code in the app uses Joda dates.
        JodaTimeAndroid.init(this);
        if (getFlurryConfig().isEnabled()) {
            setupFlurry(getFlurryConfig().getKey());
        }

        // Dry run keeps the analytics SDK usable for trackers that activities create later, but
        // hits are not actually sent.
        if (!getGoogleAnalyticsConfig().isEnabled()) {
            GoogleAnalytics.getInstance(this).setDryRun(true);
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Builds a tracking config with Flurry as the only platform and logcat tracing, plus toast
     * tracing in super-verbose mode. It then creates the global TrackingWrap instance that
     * activities later reach through TrackingWrap.get().
     */
    private void setupFlurry(String key) {
        TrackingConfig.Builder configBuilder = new TrackingConfig.Builder()
                .addPlatform(new Platform(Platform.Id.FLURRY, new Platform.Config(key)))
                .addTrace(TraceId.LOGCAT);
        if (isSuperVerboseLogging()) {
            configBuilder.addTrace(TraceId.TOAST);
        }
        TrackingWrap.createInstance(configBuilder.build()).onApplicationCreate(getApplicationContext());
    }

    /**
     * Adds the device id and model as custom keys, so every later crash or logged exception
     * carries them.
     */
    private void setupCrashlytics() {
        Fabric.with(this, new Crashlytics());
        Crashlytics.setString("DEVICE_ID", DeviceInfoHelper.getDeviceId(this));
        Crashlytics.setString("DEVICE_MODEL", DeviceInfoHelper.getDeviceModel());
    }

    protected abstract boolean isSuperVerboseLogging();
    protected abstract ThirdPartyServiceConfig getCrashlyticsConfig();
    protected abstract ThirdPartyServiceConfig getFlurryConfig();
    public abstract ThirdPartyServiceConfig getGoogleAnalyticsConfig();
    public abstract String getAnnouncementDialogUrl();
    public abstract List<InAppFeature> getAllInAppFeatures();

    /**
     * A non-static inner class, so instances are created through an enclosing application
     * instance; it pairs an on/off flag with the service key.
     */
    public class ThirdPartyServiceConfig {
        private final boolean isEnabled;
        private final String key;

        public ThirdPartyServiceConfig(boolean isEnabled, String key) {
            this.isEnabled = isEnabled;
            this.key = key;
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * Only i, w and e are overridden; the other levels keep HollowTree's empty bodies, so debug
     * and verbose messages are dropped when crash reporting is on.
     */
    private static class LiveCrashReportingTree extends Timber.HollowTree {
        @Override public void i(String message, Object... args) {
            logFormattedMessage(message, args);
        }

        @Override public void w(String message, Object... args) {
            w(null /* throwable */, message, args);
        }

        /**
         * The throwable is not forwarded for warnings; only the prefixed message reaches the crash
         * log.
         */
        @Override public void w(Throwable t, String message, Object... args) {
            logFormattedMessage("--> WARNING: " + message, args);
        }

        @Override public void e(String message, Object... args) {
            e(null /* throwable */, message, args);
        }

        /**
         * Errors are logged and also recorded as a non-fatal exception. Wrapping the message in a
         * new IllegalStateException gives a stack trace even when no throwable was passed, and a
         * given throwable becomes its cause.
         */
        @Override public void e(Throwable t, String message, Object... args) {
            logFormattedMessage("--> ERROR: " + message, args);
            if (t == null) {
                Crashlytics.logException(new IllegalStateException(message));
            } else {
                Crashlytics.logException(new IllegalStateException(message, t));
            }
        }

        /**
         * Falls back in two steps. If formatting throws (for example a message ending in a stray %
         * with no args), the raw message is logged. If Crashlytics itself throws, the message goes
         * to logcat instead.
         */
        private void logFormattedMessage(String message, Object... args) {
            try {
                Crashlytics.log(String.format(message, args));
            } catch (Throwable t) {
                try {
                    Crashlytics.log(message);
                } catch (Throwable throwable) {
                    Log.e(BaseApplication.class.getSimpleName(), message, throwable);
                }
            }
        }
    }
}
