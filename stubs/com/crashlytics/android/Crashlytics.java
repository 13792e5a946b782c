package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (Fabric is not served here): crash reporting is not sent anywhere; the
 * user data set for the reports goes to the log under the tag "Crashlytics".
 */
public class Crashlytics extends Kit {

    public static void setUserIdentifier(String identifier) {
        Log.i("Crashlytics", "user id " + identifier);
    }

    public static void setUserName(String name) {
        Log.i("Crashlytics", "user name " + name);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
