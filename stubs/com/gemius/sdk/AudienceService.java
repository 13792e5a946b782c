package com.gemius.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for the Gemius audience-measurement service that the older code starts for each page
 * view (the Gemius SDK is not on the registry; its service's own name is not known here, so this
 * one is named after its job). Each hit (script identifier and the optional "name=..." or
 * "category=..." parameters) goes to the log under the tag "Gemius"; the mode the app keeps in
 * the service's preferences is shown with it.
 */
public class AudienceService extends Service {

    /** Name of the service's SharedPreferences file. */
    public static final String PREFERENCES = "gemius_audience";
    /** Extra: the script identifier of the measured page. */
    public static final String EXTRA_IDENTIFIER = "identifier";
    /** Extra: extra parameters of the hit. */
    public static final String EXTRA_PARAMETERS = "parameters";
    /** Preference key of the measuring mode. */
    public static final String KEY_MODE = "mode";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String mode = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(KEY_MODE, null);
            Log.i("Gemius", "hit " + intent.getStringExtra(EXTRA_IDENTIFIER) + " "
                    + intent.getStringExtra(EXTRA_PARAMETERS) + " mode=" + mode);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
