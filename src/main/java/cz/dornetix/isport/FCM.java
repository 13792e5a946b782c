package cz.dornetix.isport;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

import java.util.Random;
import java.util.UUID;

import cd.Api;
import cd.OnboardingTracker;
import cz.dornetix.ads.HttpClient;
import cz.selratec.iSport.R;
import fd.ActivityUtils;
import fd.AsyncLoadTask;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's push service (Firebase Cloud Messaging) and push registration. A received message
 * becomes a notification that opens MainActivity with the message's fields; a token is kept in
 * the preferences and registered, with the notifications switch, at the content server's push
 * endpoint (POST /push/register). The push server can't be had here, so until it hands over a
 * token (onNewToken) the device makes its own.
 */
public class FCM extends FirebaseMessagingService {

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

    /**
     * A new token from the push server replaces the kept one and is registered.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        OnboardingTracker.setPushToken(token, this);
        syncToken(this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        try {
            // The payload is JSON under the "message" key. A missing or malformed payload, or a
            // missing "act", ends in the catch and no notification is posted.
            JSONObject message = new JSONObject(remoteMessage.getData().get("message"));
            int action = message.getInt("act");
            // Only the actions MainActivity knows produce a notification; the other fields are
            // optional.
            if (action < 1 || action > 5) return;

            String title = message.optString("ttl", null);
            String text = message.optString("msg", null);
            if (TextUtils.isEmpty(title)) title = getString(R.string.app_name);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("push",
                        getString(R.string.channel_push_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "push");
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            builder.setAutoCancel(true);
            builder.setTicker(getString(R.string.app_name));
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);

            // The fields go on typed as MainActivity.handleIntent reads them.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("act", Integer.toString(action));
            intent.putExtra("ttl", message.optString("ttl", null));
            intent.putExtra("msg", text);
            intent.putExtra("aid", message.optInt("aid"));
            intent.putExtra("mid", message.optInt("mid"));
            intent.putExtra("at", message.optString("at", null));
            intent.putExtra("ai", message.optString("ai", null));
            intent.putExtra("mat", message.optString("mat", null));
            intent.putExtra("url", message.optString("url", null));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A random request code keeps each notification's PendingIntent (and its extras) apart.
            builder.setContentIntent(ActivityUtils.createPendingIntent(this, new Random().nextInt(), intent, 0));

            // A random id keeps notifications from replacing one another.
            notificationManager.notify(new Random().nextInt(), builder.build());
        } catch (Exception e) {
            Log.w(TAG, "push message dropped", e);
        }
    }
}
