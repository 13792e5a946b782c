package common;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import cd.Api;
import cz.dornetix.ads.HttpClient;
import fd.AsyncLoadTask;

/**
 * Remote configuration of the app (feature switches, paywall texts, purchase offer), read from the
 * content server's GET /config. Until the first load, and when it fails, every flag has its
 * default (off / empty).
 */
public class FeatureFlags {

    private static volatile JSONObject config = new JSONObject();
    private static volatile boolean loaded;

    /**
     * Reloads the configuration in the background, then runs onDone (may be null) on the main
     * thread.
     */
    public static void reload(final Runnable onDone) {
        AsyncLoadTask.EXECUTOR.execute(() -> {
            load();
            if (onDone != null) {
                new Handler(Looper.getMainLooper()).post(onDone);
            }
        });
    }

    /**
     * Loads the configuration now (blocking).
     */
    private static void load() {
        JSONObject json = HttpClient.fetchJson(Api.getServerUrl() + "/config");
        if (json != null) {
            config = json;
            loaded = true;
        }
    }

    private static JSONObject get() {
        if (!loaded && Looper.myLooper() != Looper.getMainLooper()) {
            load();
        }
        return config;
    }

    public static boolean isLeaderboardEnabled() {
        return get().optBoolean("leaderboard", false);
    }

    public static boolean isSkipAvailable() {
        return get().optBoolean("skip_available", false);
    }

    /**
     * The whole configuration as JSON text (locks read "article_lock" / "gallery_lock" from it).
     */
    public static String getJson() {
        return get().toString();
    }

    /**
     * Texts of the sign-in lock (title, text, button, cancel) as JSON text.
     */
    public static String getLoginLockConfig() {
        JSONObject lock = get().optJSONObject("login_lock");
        return lock != null ? lock.toString() : "{}";
    }

    /**
     * Every how many gallery photos an ad page is inserted (0 = none).
     */
    public static int getAdInterval() {
        return get().optInt("gallery_ad_interval", 0);
    }

    /**
     * After how many gallery photos the sign-in lock is shown (0 = never).
     */
    public static int getLockInterval() {
        return get().optInt("gallery_lock_interval", 0);
    }

    /**
     * The purchase offer (label, title, text, promo[], products[]) as JSON text; null if none.
     */
    public static String getPurchaseData() {
        JSONObject purchase = get().optJSONObject("purchase");
        return purchase != null ? purchase.toString() : null;
    }
}
