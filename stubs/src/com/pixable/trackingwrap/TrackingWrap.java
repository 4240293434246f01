/*
 * Stand-in for the TrackingWrap analytics wrapper (com.pixable.trackingwrap), which is not served.
 * It sends nothing over the network: each event goes to the traces of its configuration, the
 * LOGCAT trace logs it and the TOAST trace shows it in a toast.
 */
package com.pixable.trackingwrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pixable.trackingwrap.trace.TraceId;

public class TrackingWrap {
    private static final String TAG = "TrackingWrap";
    private static TrackingWrap instance;

    private final TrackingConfig config;

    private TrackingWrap(TrackingConfig config) {
        this.config = config;
    }

    public static TrackingWrap createInstance(TrackingConfig config) {
        instance = new TrackingWrap(config);
        return instance;
    }

    public static TrackingWrap get() {
        if (instance == null) {
            throw new IllegalStateException("TrackingWrap.createInstance has not been called");
        }
        return instance;
    }

    public void onApplicationCreate(Context context) {
        log("Started with platforms " + config.getPlatforms());
    }

    public void onActivityStart(Context context) {
        log("Session start: " + context.getClass().getSimpleName());
    }

    public void onActivityStop(Context context) {
        log("Session end: " + context.getClass().getSimpleName());
    }

    public void trackEvent(final Context context, Event event) {
        final String text = "Event: " + event;
        log(text);
        if (config.getTraces().contains(TraceId.TOAST)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void log(String text) {
        if (config.getTraces().contains(TraceId.LOGCAT)) {
            Log.i(TAG, text);
        }
    }
}
