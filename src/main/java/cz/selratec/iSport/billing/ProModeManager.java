package cz.selratec.iSport.billing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ProModeManager {

    // Stores the "pro" flag in the service's preferences
    public static void saveProMode(Context context) {

        SharedPreferences settings = context.getSharedPreferences(
                com.c.a.a_2.a,
                0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(com.c.a.a_2.e, "pro");
        editor.commit();
    }

    public static void startServiceWithValue(String value, Context context) {
        Intent intent = new Intent(context, com.c.a.a_2.class);
        intent.putExtra(com.c.a.a_2.c, value);
        context.startService(intent);
    }

    public static void startServiceWithValues(String value1, String value2,
            Context context) {
        Intent intent = new Intent(context, com.c.a.a_2.class);
        intent.putExtra(com.c.a.a_2.c, value1);
        intent.putExtra(com.c.a.a_2.d, value2);
        context.startService(intent);
    }

}
