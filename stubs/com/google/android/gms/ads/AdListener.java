/*
 * Stand-in for Google Mobile Ads SDK (play-services-ads) com.google.android.gms.ads.AdListener,
 * which is not served here. Only the members the app uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }
}
