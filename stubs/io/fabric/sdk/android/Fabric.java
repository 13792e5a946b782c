package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (io.fabric.sdk.android, not served here): remembers that it was started and
 * with which kits, and writes that to the log.
 */
public class Fabric {

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Kit... kits) {
        initialized = true;
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " started");
        }
    }
}
