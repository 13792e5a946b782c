package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics, not served here): hands out trackers
 * that write their hits to the log.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * A tracker configured by an XML resource (which this stand-in does not read).
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
