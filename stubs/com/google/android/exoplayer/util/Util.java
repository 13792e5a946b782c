package com.google.android.exoplayer.util;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for ExoPlayer r1's utilities (see com.google.android.exoplayer.ExoPlayer).
 */
public final class Util {
    private Util() {
    }

    public static String getUserAgent(Context context, String applicationName) {
        String name = applicationName != null ? applicationName : context.getPackageName();
        // Leaves out the app and library version numbers.
        return name + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }
}
