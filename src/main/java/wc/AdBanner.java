package wc;

import android.view.ViewGroup;

import cz.dornetix.ads.AdMobView;

/**
 * The leaderboard ad put into the brand view (made by ed.AdLoader).
 */
public class AdBanner {

    private final AdMobView adView;
    private final ViewGroup brandView;

    public AdBanner(AdMobView adView, ViewGroup brandView) {
        this.adView = adView;
        this.brandView = brandView;
    }

    /** Adds the ad under the brand banner and requests it. */
    public void show() {
        if (adView.getParent() == null) {
            brandView.addView(adView);
        }
        adView.requestAdIfIdle();
    }

    public void onDestroy() {
        adView.onDestroy();
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
    }
}
