/*
 * Turns an alarm broadcast into a system notification about a match starting soon. The ttl extra
 * fills the message text. Tapping the notification opens MainActivity with action "4" and the mat
 * extra.
 */
package cz.dornetix.isport;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import cz.selratec.iSport.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import fd.ActivityUtils;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception while building or posting is caught and ignored, so a failure posts
        // nothing.
        try {
            // getStringExtra returns null for a missing extra; mat is passed on as it is.
            String mat = intent.getStringExtra("mat");
            String ttl = intent.getStringExtra("ttl");
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Create content
            if (notificationManager != null) {
                String title = context.getString(R.string.match_starts_in_5_minutes_title);
                String message = context.getString(R.string.match_starts_in_5_minutes_text, ttl);
                // Create notification channel for Android 8.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String name = context.getString(R.string.channel_alarm_name);
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    // Creating a channel that already exists keeps the user's settings for it, so
                    // doing this on every broadcast does not reset them.
                    NotificationChannel channel = new NotificationChannel("alarm", name, importance);
                    channel.setShowBadge(true);
                    notificationManager.createNotificationChannel(channel);
                }
                // Create notification
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "alarm");
                mBuilder.setContentTitle(title);
                mBuilder.setTicker(title);
                mBuilder.setContentText(message);
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(message);
                mBuilder.setStyle(bigText);
                mBuilder.setSmallIcon(R.drawable.ic_notification);
                // Auto-cancel removes the notification when it is tapped; DEFAULT_ALL uses the
                // default sound, vibration and lights.
                mBuilder.setAutoCancel(true);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                // From Nougat on, an accent color is set; older versions show the launcher icon as
                // the large icon instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mBuilder.setColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                }
                // Create an explicit intent for an Activity in your app
                Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.putExtra("act", "4");
                resultIntent.putExtra("mat", mat);
                // With CLEAR_TOP and SINGLE_TOP, a running MainActivity has the activities above
                // it cleared and gets this intent through onNewIntent instead of being created
                // again.
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A new random number goes with each pending intent and also becomes the
                // notification id, so each alarm posts its own notification instead of replacing
                // an earlier one.
                mBuilder.setContentIntent(ActivityUtils.createPendingIntent(context, new Random().nextInt(), resultIntent, 0));
                // Send notification
                notificationManager.notify(new Random().nextInt(),
                        mBuilder.build());
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
}
