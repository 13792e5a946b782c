package fd;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import cd.Api;
import cz.dornetix.ads.HttpClient;

/**
 * App version check against the content server's GET /version ({"apps": {package: {"latest",
 * "minimum"}}}).
 */
public class AppVersionUtils {

    private static volatile boolean updateAvailable;

    /**
     * Runs at start (background). Also fills the category store for the start screen. Returns 0
     * when the app is current, 1 when a newer version is out, and when this version is below the
     * minimum one the state for the content screen: 3 with notifications allowed, 2 without.
     */
    public static int getRatingState(String packageName, int versionCode, Context context) {
        Api.getInstance().loadCategories();
        JSONObject json = HttpClient.fetchJson(Api.getServerUrl() + "/version");
        JSONObject app = json != null && json.optJSONObject("apps") != null
                ? json.optJSONObject("apps").optJSONObject(packageName) : null;
        if (app == null) {
            updateAvailable = false;
            return 0;
        }
        updateAvailable = versionCode < app.optInt("latest", versionCode);
        if (versionCode < app.optInt("minimum", 0)) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled() ? 3 : 2;
        }
        return updateAvailable ? 1 : 0;
    }

    /**
     * Whether the last check found a newer version.
     */
    public static boolean isUpdateAvailable(Context context) {
        return updateAvailable;
    }
}
