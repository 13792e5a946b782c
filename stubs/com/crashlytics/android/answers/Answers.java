package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Fabric's Answers (not served here): events go to the log under the tag "Answers".
 */
public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "event " + event);
    }
}
