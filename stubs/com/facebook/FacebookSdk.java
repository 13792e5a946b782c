package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's FacebookSdk. The served SDK (facebook-core 5.x) is built on the
 * support library, needs the unserved installreferrer and refuses to start without a Facebook app
 * id, so it can't run here: this one only notes that the SDK was started.
 */
public class FacebookSdk {

    private static boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = true;
        Log.i("FacebookSdk", "started for " + context.getPackageName());
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
