package cd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.dornetix.ads.HttpClient;
import cz.dornetix.login.LoginManager;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Subscription state of the signed-in user and the sign-in routing. The state comes from the
 * content server (GET /subscription/&lt;user id&gt;: {"active", "state", "valid_to", "sku",
 * "manage_url", "issues"}) and is cached in the preferences; nobody is subscribed unless that
 * data says so for the signed-in user. A sync that changes the data tells the Connectivity
 * listeners (onDataChanged), and one that brings or removes the ads too (onAdStateChanged).
 */
public class SubscriptionUtils {

    private static final String PREFS = "isport_subscription";

    private static JSONObject data = new JSONObject();
    private static String dataUser;
    private static long lastSyncTime;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Loads the cached subscription data (call once at start).
     */
    public static synchronized void initSubscription(Context context) {
        SharedPreferences p = prefs(context);
        dataUser = p.getString("user", null);
        lastSyncTime = p.getLong("sync_time", 0L);
        try {
            data = new JSONObject(p.getString("data", "{}"));
        } catch (Exception e) {
            data = new JSONObject();
        }
    }

    /**
     * Fetches the signed-in user's subscription data from the server (blocking; run it in the
     * background). Signed out, the data is cleared.
     */
    public static void syncSubscription(Context context) {
        String user = LoginManager.isLoggedIn() ? LoginManager.getUserId() : null;
        JSONObject fresh = new JSONObject();
        if (user != null) {
            Request request = new Request.Builder()
                    .url(Api.getServerUrl() + "/subscription/" + Uri.encode(user))
                    .build();
            try (Response response = HttpClient.getClient().newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    String text = response.body().string().trim();
                    if (text.startsWith("[")) {
                        // kept posts: the last one counts
                        JSONArray array = new JSONArray(text);
                        if (array.length() > 0) fresh = array.getJSONObject(array.length() - 1);
                    } else {
                        fresh = new JSONObject(text);
                    }
                } else if (response.code() != 404) {
                    return;
                }
            } catch (Exception e) {
                // no connection: the cached state stays
                Log.w("SubscriptionUtils", "sync failed", e);
                return;
            }
        }
        final boolean hadAds = showsAds(context);
        boolean changed;
        synchronized (SubscriptionUtils.class) {
            changed = !fresh.toString().equals(data.toString()) || (user == null ? dataUser != null : !user.equals(dataUser));
            data = fresh;
            dataUser = user;
            lastSyncTime = System.currentTimeMillis();
            prefs(context).edit().putString("data", fresh.toString()).putString("user", user)
                    .putLong("sync_time", lastSyncTime).apply();
        }
        if (changed) {
            Connectivity.getInstance().notifyDataChanged();
        }
        // a new subscription removes the ads (a lapsed one brings them back)
        if (hadAds != showsAds(context)) {
            Connectivity.getInstance().notifyAdStateChanged(hadAds);
        }
    }

    public static synchronized long getLastSyncTime() {
        return lastSyncTime;
    }

    private static synchronized JSONObject current() {
        String user = LoginManager.isLoggedIn() ? LoginManager.getUserId() : null;
        return user != null && user.equals(dataUser) ? data : new JSONObject();
    }

    public static boolean isSubscribed(Context context) {
        return current().optBoolean("active", false);
    }

    /**
     * Ads are shown to everybody without a subscription.
     */
    public static boolean showsAds(Context context) {
        return !isSubscribed(context);
    }

    /**
     * Whether the user agreed to personalised ads (granted unless refused).
     */
    public static boolean hasConsent(Context context) {
        return prefs(context).getBoolean("ad_consent", true);
    }

    /**
     * Store state of the subscription (4/5 on hold, 7 grace period; 0 none).
     */
    public static int getSubscriptionState() {
        return current().optInt("state", 0);
    }

    public static String getValidTo() {
        return current().optString("valid_to", "");
    }

    public static String getManageUrl() {
        return current().optString("manage_url", "https://play.google.com/store/account/subscriptions");
    }

    public static String getSubscriptionSku() {
        return current().optString("sku", null);
    }

    /**
     * The e-paper issues come with the subscription unless its data says otherwise.
     */
    public static boolean hasIssueAccess(Context context) {
        return isSubscribed(context) && current().optBoolean("issues", true);
    }

    public static void openLogin(Activity activity) {
        LoginManager.showLogin(activity);
    }

    public static void logout(Activity activity) {
        LoginManager.logout(activity);
    }

    /**
     * The user's account page on the publisher's web.
     */
    public static void openUserProfile(Activity activity) {
        ArticleFormat.openUrl("https://www.publisher.example/muj-ucet", activity);
    }
}
