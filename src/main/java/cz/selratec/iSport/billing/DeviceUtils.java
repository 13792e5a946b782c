package cz.selratec.iSport.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;
import java.util.UUID;

/**
 * Device helpers of the older version that the program's fd.ActivityUtils does not already have
 * (screen sizes, network, installed apps and files are there).
 */
public class DeviceUtils {

	private static final String PREFS_DEVICE_ID = "did";

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The device's id for the server: the system's ANDROID_ID, else an id made once and kept.
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			id = AppPrefs.getStringPref(PREFS_DEVICE_ID, context);
			if (id == null) {
				id = UUID.randomUUID().toString().replace("-", "");
				AppPrefs.setStringPref(PREFS_DEVICE_ID, id, context);
			}
		}
		return id;
	}

	/**
	 * Navigation keys on the screen: no menu key and no back key on the device.
	 */
	public static boolean hasSoftButtons(Context context) {
		return !ViewConfiguration.get(context).hasPermanentMenuKey()
				&& !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
	}

	public static boolean isRooted() {
		for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
			if (new File(dir + "su").exists()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void showToast(String text, Context context) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showAlert(String text, Activity activity) {
		new AlertDialog.Builder(activity)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
