package ed;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;

import java.util.Map;

import cd.AdConfig;
import cz.dornetix.ads.AdMobView;
import cz.selratec.iSport.R;
import wc.AdBanner;
import yc.AdTargeting;

/**
 * Makes the leaderboard ad that goes with the brand banner.
 */
public class AdLoader {

    private static final AdSize[] LEADERBOARD_SIZES = {AdSize.BANNER, AdSize.LARGE_BANNER};

    /**
     * The leaderboard for the ad unit path, targeted at the brand unit; null when the activity is
     * already finishing.
     */
    public static AdBanner load(String adUnitPath, AdConfig.AdUnit unit, ViewGroup brandView, Activity activity) {
        if (activity.isFinishing()) {
            return null;
        }
        Map<String, String> targeting = AdTargeting.buildTargeting(adUnitPath);
        targeting.put("brand", unit.id);
        AdMobView adView = new AdMobView.AdMobViewBuilder(activity)
                .withAdUnitId(adUnitPath)
                .withAdSizes(LEADERBOARD_SIZES)
                .withPlaceholderColor(R.color.ad_placeholder_background)
                .withCustomParams(targeting)
                .withListener(new AdMobListener())
                .build();
        adView.setMargin(0);
        return new AdBanner(adView, brandView);
    }
}
