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
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(AudienceService.KEY_MODE, "pro");
        editor.commit();
    }

    public static void startServiceWithValue(String value, Context context) {
        Intent intent = new Intent(context, AudienceService.class);
        intent.putExtra(AudienceService.EXTRA_IDENTIFIER, value);
        context.startService(intent);
    }

    public static void startServiceWithValues(String value1, String value2,
            Context context) {
        Intent intent = new Intent(context, AudienceService.class);
        intent.putExtra(AudienceService.EXTRA_IDENTIFIER, value1);
        intent.putExtra(AudienceService.EXTRA_PARAMETERS, value2);
        context.startService(intent);
    }

}
