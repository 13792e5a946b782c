/*
 * Logs each ad request, load and failure under the tag "Ads", and sends each impression to
 * analytics as "ad_impression" with the unit id and size. It keeps no state between calls.
 */
package ed;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import cd.Analytics;
import cz.dornetix.ads.AdMobView;

/**
 * Listener of the in-article ad slots: logs requests, loads and failures, and reports each
 * impression as the analytics event "ad_impression".
 */
public class AdMobListener implements AdMobView.AdMobViewListener {

    private static final String TAG = "Ads";

    @Override
    public void onAdImpression(String adUnitId, AdSize size) {
        Bundle params = new Bundle();
        params.putString("ad_unit", adUnitId);
        // String.valueOf gives "null" for a missing size, so the bundle always has an ad_size
        // entry.
        params.putString("ad_size", String.valueOf(size));
        Analytics.logEvent("ad_impression", params);
    }

    @Override
    public void onAdRequested(String adUnitId) {
        Log.d(TAG, "requested " + adUnitId);
    }

    @Override
    public void onAdFailed(String adUnitId, LoadAdError error) {
        Log.d(TAG, "failed " + adUnitId + ": " + error);
    }

    @Override
    public void onAdLoaded(String adUnitId, AdSize size) {
        Log.d(TAG, "loaded " + adUnitId + " " + size);
    }
}
