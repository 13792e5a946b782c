/*
 * Posts a "match starts in 5 minutes" notification when the broadcast arrives, using the match
 * name and id carried in the intent extras. Its tap action points at MainActivity with the extras
 * the class comment describes. Any exception is swallowed, so bad input shows no notification and
 * reports nothing.
 */
package cz.selratec.iSport;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import cz.dornetix.isport.MainActivity;
import fd.ActivityUtils;

import java.util.Random;

/**
 * Shows a notification for the match named in the "match" extra. Tapping it opens MainActivity
 * with act "4" and the "id" extra as "mat", the match MainActivity opens.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the intent carries no extras, bundle is null and the resulting exception lands in the
        // empty catch below.
        try {
            Bundle bundle = intent.getExtras();
            String matchName = bundle.getString("match");
            String matchId = bundle.getString("id");
            Bitmap bitmapNotification = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            // The channel id "alarm" must match the channel created further down for Android O and
            // later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarm");
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
            builder.setContentTitle(context.getString(R.string.match_starts_in_5_minutes_title));
            builder.setContentText(context.getString(R.string.match_starts_in_5_minutes_text, matchName));
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(bitmapNotification);
            builder.setAutoCancel(true);
            Intent matchIntent = new Intent(context, MainActivity.class);
            matchIntent.putExtra("act", Integer.toString(4));
            matchIntent.putExtra("mat", matchId);
            // A new random number is passed to the pending-intent factory for each notification.
            builder.setContentIntent(ActivityUtils.createPendingIntent(context, new Random().nextInt(), matchIntent, 0));
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26. Re-creating one with an id that already exists
            // leaves the existing channel in place, so doing this on every alarm is fine.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notifManager.createNotificationChannel(new NotificationChannel("alarm",
                        context.getString(R.string.channel_alarm_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // A random notification id makes each alarm add a new notification rather than replace
            // an earlier one. Two alarms share an id only by chance.
            notifManager.notify(new Random().nextInt(), builder.build());
        } catch (Exception e) {

        }
    }

}
