/*
 * Answers connectivity questions from the active network's legacy NetworkInfo: whether it is
 * connected, and a 0 to 3 quality level. The level comes from the transport type and, for mobile,
 * the radio subtype. A missing ConnectivityManager counts as no network.
 */
package cz.dornetix.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state for the downloads and checks of this package.
 */
public class NetworkUtils {

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 0 no connection, 1 slow mobile (2G), 2 other mobile, 3 Wi-Fi or ethernet.
	 */
	public static int getConnectionQuality(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Wi-Fi and ethernet rank highest before any subtype is looked at.
		if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
			return 3;
		}
		// The listed subtypes get 1; every other mobile subtype, including an unknown one, gets 2.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 1;
			default:
				return 2;
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
