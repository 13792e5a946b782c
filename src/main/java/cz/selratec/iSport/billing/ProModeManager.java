/*
 * Connects the app to AudienceService. One method marks pro mode in that service's own private
 * preferences, and the others start the service with an identifier and, optionally, a parameters
 * string passed as intent extras.
 */
package cz.selratec.iSport.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.gemius.sdk.AudienceService;

public class ProModeManager {

    // Stores the "pro" flag in the service's preferences
    public static void saveProMode(Context context) {

        SharedPreferences settings = context.getSharedPreferences(
                AudienceService.PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously, so the flag is stored before this method returns; its
        // boolean result is not checked.
        editor.putString(AudienceService.KEY_MODE, "pro");
        editor.commit();
    }

    public static void startServiceWithValue(String identifier, Context context) {
        Intent intent = new Intent(context, AudienceService.class);
        intent.putExtra(AudienceService.EXTRA_IDENTIFIER, identifier);
        context.startService(intent);
    }

    public static void startServiceWithValues(String identifier, String parameters,
            Context context) {
        Intent intent = new Intent(context, AudienceService.class);
        intent.putExtra(AudienceService.EXTRA_IDENTIFIER, identifier);
        intent.putExtra(AudienceService.EXTRA_PARAMETERS, parameters);
        context.startService(intent);
    }

}
