/*
 * Reads and writes the app's small persistent settings through static getters and setters over one
 * private preferences file, always opened through the application context. Writes use apply, so
 * each setter returns at once and the save finishes asynchronously. A few setters add rules of
 * their own: the onboarding step only rises, a new push token resets registration, and the font
 * size is clamped.
 */
package cd;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import cz.selratec.iSport.R;

/**
 * The app's settings and small state in SharedPreferences: onboarding progress, app version,
 * rating prompt, offline download consent, push registration and reader settings.
 */
public class OnboardingTracker {

    /**
     * One file name holds every key below, so a key name must not be reused for another value
     * type.
     */
    private static final String PREFS = "isport_prefs";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context makes any Context, such as an activity or a
        // service, reach the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Records the intro step reached (1 = intro shown, 2 = intro finished); a step is never lowered.
     */
    public static void track(int step, Context context) {
        // Example: with step 2 stored, track(1) is ignored; with nothing stored (0), track(1)
        // saves 1.
        if (step > getOnboardingState(context)) {
            prefs(context).edit().putInt("onboarding_state", step).apply();
        }
    }

    public static int getOnboardingState(Context context) {
        return prefs(context).getInt("onboarding_state", 0);
    }

    public static void saveAppVersion(int versionCode, Context context) {
        prefs(context).edit().putInt("app_version", versionCode).apply();
    }

    // push

    public static boolean isRegistered(Context context) {
        return prefs(context).getBoolean("push_registered", false);
    }

    public static void setRegistered(boolean registered, Context context) {
        prefs(context).edit().putBoolean("push_registered", registered).apply();
    }

    public static String getPushToken(Context context) {
        return prefs(context).getString("push_token", null);
    }

    public static void setPushToken(String token, Context context) {
        // The new token is marked unregistered in the same edit, so a later registration check
        // sends it to the server.
        prefs(context).edit().putString("push_token", token).putBoolean("push_registered", false).apply();
    }

    public static boolean isNotificationsEnabled(Context context) {
        // Defaults to true, so notifications are on until switched off.
        return prefs(context).getBoolean("notifications_enabled", true);
    }

    public static void setNotificationsEnabled(boolean enabled, Context context) {
        prefs(context).edit().putBoolean("notifications_enabled", enabled).apply();
    }

    // rating prompt

    public static int getRatingCount(Context context) {
        return prefs(context).getInt("rating_count", 0);
    }

    public static void setRatingCount(int count, Context context) {
        prefs(context).edit().putInt("rating_count", count).apply();
    }

    public static long getLastRatingTime(Context context) {
        // 0 means no rating time has been stored.
        return prefs(context).getLong("rating_time", 0L);
    }

    public static void setLastRatingTime(long time, Context context) {
        prefs(context).edit().putLong("rating_time", time).apply();
    }

    // offline download

    public static boolean isOfflineAccepted(Context context) {
        return prefs(context).getBoolean("offline_accepted", false);
    }

    public static void setOfflineAccepted(boolean accepted, Context context) {
        prefs(context).edit().putBoolean("offline_accepted", accepted).apply();
    }

    // reader settings

    /**
     * Theme for the video player.
     */
    public static int getPlayerTheme(Context context) {
        // Ignores the context and the preferences and always returns the same style.
        return R.style.PlayerTheme;
    }

    /**
     * Article text size, 0..4 (2 = normal).
     */
    public static int getFontSize(Context context) {
        return prefs(context).getInt("font_size", 2);
    }

    public static void setFontSize(int size, Context context) {
        // Clamped on write: for example, 7 is saved as 4 and -1 as 0.
        prefs(context).edit().putInt("font_size", Math.max(0, Math.min(4, size))).apply();
    }

    /**
     * Night mode for AppCompatDelegate (MODE_NIGHT_FOLLOW_SYSTEM by default).
     */
    public static int getNightMode(Context context) {
        return prefs(context).getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
