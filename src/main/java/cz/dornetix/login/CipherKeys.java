package cz.dornetix.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import cz.dornetix.isport.App;

/**
 * The key that encrypts the stored user: random, made on first use and kept in the app's private
 * preferences.
 */
public class CipherKeys {

    private static String key;

    public static synchronized String getKey() {
        if (key == null) {
            SharedPreferences prefs = App.getContext().getSharedPreferences("cnc_keys", Context.MODE_PRIVATE);
            key = prefs.getString("key", null);
            if (key == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                key = Base64.encodeToString(bytes, Base64.NO_WRAP);
                prefs.edit().putString("key", key).commit();
            }
        }
        return key;
    }
}
