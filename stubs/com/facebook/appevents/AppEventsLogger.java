package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's app events (see com.facebook.FacebookSdk): the app's activation
 * goes to the log.
 */
public class AppEventsLogger {

    public static void activateApp(Application application) {
        Log.i("AppEventsLogger", "app activated: " + application.getPackageName());
    }
}
