/*
 * Stores the app's small settings in one private SharedPreferences file and reads them back with
 * fixed defaults. Each public setter and getter pairs a constant key with one of the private typed
 * helpers. Those helpers open the file afresh on every call, so the class holds no cached state of
 * its own. Writes use apply(), which updates the in-memory values at once and persists them to
 * disk in the background. Storing a null string removes its key, so a later read gets the default
 * again.
 */
package cz.selratec.iSport.billing;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

	/**
	 * Key names in the shared file. The generic setIntPref, setStringPref and removePref calls use
	 * the same namespace, so a caller-supplied key equal to one of these would overwrite that
	 * setting.
	 */
	private final static String PREFS_PTS = "pts";
	private final static String PREFS_TXS = "txs";
	private final static String PREFS_USR1 = "usr1";
	private final static String PREFS_USR2 = "usr2";
	private final static String PREFS_SUBFIREBASE = "sub";
	private final static String PREFS_PTOKEN = "pushtoken";
	private final static String PREFS_WNS = "wns";
	private final static String PREFS_STD = "std";
	private final static String PREFS_VERSION = "version";
	private final static String PREFS_NOTIFICATIONS = "ned";
	/**
	 * A prefix rather than a whole key: setPurchaseReceipt appends the sku, so sku gold is stored
	 * under pur_gold.
	 */
	private final static String PREFS_PURCHASE = "pur_";


	/**
	 * Name of the single preferences file that every helper and accessor opens.
	 */
	private static final String SHARED_PREFS_NAME = "isport";

	/**
	 * Boolean writes go through apply(), so readers see the value at once, but the disk write
	 * happens later and its failure is not reported to the caller.
	 */
	private static void putBool(String key, boolean value, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	private static boolean getBool(String key, boolean defaultValue, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(key, defaultValue);
	}

	private static void putInt(String key, int value, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	private static int getInt2(String key, int defaultValue, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPref.getInt(key, defaultValue);
	}

	/**
	 * A null value deletes the key instead of storing null, so getString2 then returns its default
	 * rather than a stale value.
	 */
	private static void putString(String key, String value, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.apply();
	}

	private static String getString2(String key, String defaultValue, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return sharedPref.getString(key, defaultValue);
	}

	public static void setPushToken(String token, Context context) {
		putString(PREFS_PTOKEN, token, context);
	}

	public static String getPushToken(Context context) {
		return getString2(PREFS_PTOKEN, null, context);
	}

	public static void setPushEnabled(boolean pushEnabled, Context context) {
		putBool(PREFS_PTS, pushEnabled, context);
	}

	public static boolean isPushEnabled(Context context) {
		return getBool(PREFS_PTS, false, context);
	}

	public static void setIntPref(int value, String key, Context context) {
		putInt(key, value, context);
	}

	/**
	 * Returns 0 when the key is absent, so a stored 0 and a missing value look the same to the
	 * caller.
	 */
	public static int getIntPref(String key, Context context) {
		return getInt2(key, 0, context);
	}

	public static void removePref(String key, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(key);
		editor.apply();
	}

	public static void setUser1(String user1, Context context) {
		putString(PREFS_USR1, user1, context);
	}

	public static String getUser1(Context context) {
		return getString2(PREFS_USR1, null, context);
	}

	public static void setUser2(String user2, Context context) {
		putString(PREFS_USR2, user2, context);
	}

	public static String getUser2(Context context) {
		return getString2(PREFS_USR2, null, context);
	}

	public static void setSubscription(String firebaseSubscription, Context context) {
		putString(PREFS_SUBFIREBASE, firebaseSubscription, context);
	}

	public static String getSubscription(Context context) {
		return getString2(PREFS_SUBFIREBASE, null, context);
	}

	public static void setWnsEnabled(boolean enabled, Context context) {
		putBool(PREFS_WNS, enabled, context);
	}

	public static boolean isWnsEnabled(Context context) {
		return getBool(PREFS_WNS, false, context);
	}

	public static void setTextSize(int size, Context context) {
		putInt(PREFS_TXS, size, context);
	}

	/**
	 * A size that was never saved reads as 2.
	 */
	public static int getTextSize(Context context) {
		return getInt2(PREFS_TXS, 2, context);
	}

	/**
	 * Written as a long under its own key, bypassing the int helpers, because millisecond times do
	 * not fit in an int.
	 */
	public static void setSyncTime(long lastSyncTime, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(PREFS_STD, lastSyncTime);
		editor.apply();
	}

	public static long getSyncTime(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// A time that was never recorded reads as 0.
		return sharedPref.getLong(PREFS_STD, 0L);
	}

	public static void setVersion(int version, Context context) {
		putInt(PREFS_VERSION, version, context);
	}

	public static int getVersion(Context context) {
		return getInt2(PREFS_VERSION, 0, context);
	}

	public static void setStringPref(String key, String value, Context context) {
		putString(key, value, context);
	}

	public static String getStringPref(String key, Context context) {
		return getString2(key, null, context);
	}

	/**
	 * Passing a null durationType removes the record for that sku, because putString deletes keys
	 * on null.
	 */
	public static void setPurchaseReceipt(String sku, String durationType, Context context) {
		putString(PREFS_PURCHASE + sku, durationType, context);
	}

	/**
	 * Unlike the other flags, this one defaults to true: notifications count as enabled until
	 * false is stored under its key.
	 */
	public static boolean isNotificationsEnabled(Context context) {
		return getBool(PREFS_NOTIFICATIONS, true, context);
	}
}
