/*
 * Reports whether an app needs updating by comparing its version code with a per-app minimum read
 * from a remote JSON file.
 */
package cz.dornetix.ads;

import android.content.Context;

import cd.Api;

import org.json.JSONObject;

public class AppVersionChecker {
	
	public static boolean isUpdateRequired(String appId, int versionCode, Context context) {
		boolean updateRequired = false;
		try {
			// The check runs only when connection quality is at least 2. Any failure, including
			// missing "And" or appId keys, leaves the answer false.
			if (NetworkUtils.getConnectionQuality(context) >= 2) {
				JSONObject json = HttpClient.fetchJson(Api.getServerUrl() + "/static/data/sport/app-branding/_ver.json");
				if (json != null && versionCode < json.getJSONObject("And").getInt(appId)) {
					updateRequired = true;
				}
			}
		}
		catch (Exception e) {
			// Nic se nestane.
		}
		return updateRequired;
	}
	
}
