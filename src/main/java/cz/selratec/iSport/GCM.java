/*
 * Registers the device for GCM push messages and turns incoming messages into notifications.
 * registerDevice runs a background task that fetches an InstanceID token, unregisters a previously
 * stored token that differs, stores the new one, and then registers it with PurchaseManager or
 * unregisters it, depending on the notification preference. onMessageReceived parses the JSON in
 * the "message" field and, for actions 1 to 3, posts a notification whose tap opens MainActivity
 * with the message fields. Every failure in either path is swallowed without a trace.
 */
package cz.selratec.iSport;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;

import cz.selratec.iSport.billing.AppPrefs;
import cz.selratec.iSport.billing.PurchaseManager;
import cz.dornetix.isport.MainActivity;
import fd.ActivityUtils;

import java.util.Random;

import org.json.JSONObject;

public class GCM extends GcmListenerService {

	public static void registerDevice(Context context) {
		// Plain execute() runs the task on the serial executor from Honeycomb on.
		new RegisterDeviceTask(context).execute();
	}
	
	private static class RegisterDeviceTask extends AsyncTask<Void, Void, Boolean> {
		
		private Context context;
		
		public RegisterDeviceTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			try {
				InstanceID instanceId = InstanceID.getInstance(context);
				
				String regid = instanceId.getToken("YOUR_GCM_SENDER_ID", "GCM");
				String oregid = AppPrefs.getPushToken(context);
				// An empty or null token leaves every preference unchanged and returns false.
				if (!TextUtils.isEmpty(regid)) {
					// A new token replaces the previously registered one
					if (!TextUtils.isEmpty(oregid) && !oregid.equals(regid)) {
						PurchaseManager.unregisterToken(oregid, context);
						// Clearing the flag makes the branch below register the new token. For
						// example, with old "x", new "y" and notifications on, x is unregistered,
						// y is stored, and then y is registered.
						AppPrefs.setPushEnabled(false, context);
					}
					
					AppPrefs.setPushToken(regid, context);
					if (AppPrefs.isNotificationsEnabled(context)) {
						if (!AppPrefs.isPushEnabled(context)) PurchaseManager.registerToken(regid, context);
					} else if (AppPrefs.isPushEnabled(context)) {
						// Notifications are off but push is still marked enabled, so the stored
						// token, which now equals regid, is unregistered.
						PurchaseManager.unregisterToken(AppPrefs.getPushToken(context), context);
					}
					return true;
				}
			} catch (Exception e) {
			}
			
			// Also reached after any exception thrown while getting or registering a token.
			return false;
		}
	}

	/**
	 * Deleted, sent and send-error events are ignored.
	 */
	@Override
	public void onDeletedMessages() {
	}

	@Override
	public void onMessageSent(String msgId) {
	}

	@Override
	public void onSendError(String msgId, String error) {
	}

	@Override
	public void onMessageReceived(String from, Bundle bundle) {
		try {
			// A missing "message" field or a missing "act" field throws here, and the catch at the
			// end drops the message.
			JSONObject message = new JSONObject(bundle.getString("message"));
			int action = message.getInt("act");

			String text = null;
			int mid = 0;
			String title = null;
			int aid = 0;
			
			// Only actions 1 to 3 produce a notification. The other fields are optional and stay
			// null (the ids 0) when absent.
			if (action < 1 || action > 3) return;
			
			if (message.has("ttl")) title = message.getString("ttl");
			if (message.has("msg")) text = message.getString("msg");
			if (message.has("aid")) aid = message.getInt("aid");
			if (message.has("mid")) mid = message.getInt("mid");
			
			Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
			
			NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this, "push");
			// An empty or absent title falls back to the app name.
			if (TextUtils.isEmpty(title))
				mNotifyBuilder.setContentTitle(getString(R.string.app_name));
			else
				mNotifyBuilder.setContentTitle(title);
			
			mNotifyBuilder.setContentText(text);
			mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
			mNotifyBuilder.setSmallIcon(R.drawable.ic_notification);
			mNotifyBuilder.setLargeIcon(icon);
			mNotifyBuilder.setAutoCancel(true);
			mNotifyBuilder.setTicker(getString(R.string.app_name));
			mNotifyBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
			
			{
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("act", Integer.toString(action));
				intent.putExtra("msg", text);
				intent.putExtra("ttl", title);
				intent.putExtra("aid", aid);
				intent.putExtra("mid", mid);
				// The fields are forwarded, typed as MainActivity reads them, so it can act on the tap.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

				// A random request code gives each notification its own PendingIntent. Reusing one
				// with the same code and flags 0 would keep the extras of an earlier message.
				PendingIntent pendingIntent = ActivityUtils.createPendingIntent(this, new Random().nextInt(), intent, 0);

				mNotifyBuilder.setContentIntent(pendingIntent);
			}
			
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The "push" channel has to exist on Android O and later before the notification
				// is posted. Creating it again when it already exists has no effect.
				notificationManager.createNotificationChannel(new NotificationChannel("push",
						getString(R.string.channel_push_name), NotificationManager.IMPORTANCE_DEFAULT));
			}

			// A random id keeps each new notification from replacing an earlier one.
			notificationManager.notify(new Random().nextInt(), mNotifyBuilder.build());
			
		} catch (Exception e) {
		}
	}
}
