/*
 * Stand-in for the Fabric SDK entry point (not served): starts the given kits, here only by
 * logging them.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Fabric.with returns the Fabric instance; this stub returns nothing and ignores the context.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
        }
    }
}
