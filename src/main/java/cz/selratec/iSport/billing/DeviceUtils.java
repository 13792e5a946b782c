package cz.selratec.iSport.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.io.File;

/**
 * Device helpers of the older version that the program's fd.ActivityUtils does not already have
 * (screen sizes, network, installed apps and files are there).
 */
public class DeviceUtils {

	public static int dpToPx(int dp, Context context) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The device's id for the server (the system's ANDROID_ID).
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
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
