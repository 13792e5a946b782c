/*
 * Writes to the Android log under one tag; err and log only in debug mode, LogErrorInAnyCase
 * always.
 */
package io.onthe.media.sdk;

import android.util.Log;

class Logger {

    private static final String tag = "IoSdk";

    public Logger() {
    }

    public static void err(String err) {
        if (Settings.debugMode) Log.e(tag, err);
    }

    public static void log(String err) {
        if (Settings.debugMode) Log.v(tag, err);
    }

    public static void LogErrorInAnyCase(String err) {
        Log.e(tag, err);
    }
}
