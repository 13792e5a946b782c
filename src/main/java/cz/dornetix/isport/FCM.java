package cz.dornetix.isport;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

import cd.Api;
import cd.OnboardingTracker;
import cz.dornetix.ads.HttpClient;
import fd.AsyncLoadTask;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Push registration. Firebase Cloud Messaging is not served here: the device gets its own token
 * (kept in the preferences) and registers it, with the notifications switch, at the content
 * server's push endpoint (POST /push/register).
 */
public class FCM {

    private static final String TAG = "FCM";

    /**
     * Makes sure the device has a push token.
     */
    public static void init(Context context) {
        if (OnboardingTracker.getPushToken(context) == null) {
            OnboardingTracker.setPushToken(UUID.randomUUID().toString(), context);
        }
    }

    /**
     * Registers the token if the server does not know it yet.
     */
    public static void refresh(Activity activity) {
        if (!OnboardingTracker.isRegistered(activity)) {
            syncToken(activity);
        }
    }

    /**
     * Sends the token and the notifications switch to the server in the background.
     */
    public static void syncToken(Context context) {
        init(context);
        final Context appContext = context.getApplicationContext();
        final String token = OnboardingTracker.getPushToken(appContext);
        final boolean enabled = OnboardingTracker.isNotificationsEnabled(appContext);
        AsyncLoadTask.EXECUTOR.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("platform", "android");
                body.put("enabled", enabled);
                Request request = new Request.Builder()
                        .url(Api.getServerUrl() + "/push/register")
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
                        .build();
                try (Response response = HttpClient.getClient().newCall(request).execute()) {
                    OnboardingTracker.setRegistered(response.isSuccessful(), appContext);
                }
            } catch (Exception e) {
                Log.w(TAG, "push registration failed", e);
                OnboardingTracker.setRegistered(false, appContext);
            }
        });
    }
}
