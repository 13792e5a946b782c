package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics): the screen set last is sent with
 * each hit, and hits go to the log under the tag "GoogleAnalytics".
 */
public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit " + hit + " screen=" + screenName);
    }
}
