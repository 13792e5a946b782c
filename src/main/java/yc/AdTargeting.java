package yc;

import java.util.HashMap;
import java.util.Map;

import cd.AdConfig;
import cz.dornetix.isport.App;

/**
 * Custom targeting (key-values) sent with an ad request, built from the ad unit path
 * "/network/unit/position/section" and the current brand.
 */
public class AdTargeting {

    public static Map<String, String> buildTargeting(String adUnitPath) {
        Map<String, String> targeting = new HashMap<>();
        targeting.put("platform", "android");
        String[] parts = adUnitPath.replaceAll("^/+", "").split("/");
        if (parts.length >= 3) {
            targeting.put("position", parts[2]);
        }
        if (parts.length >= 4) {
            targeting.put("section", parts[3]);
        }
        AdConfig.AdUnit brand = App.getAds().getAdUnit();
        if (brand != null) {
            targeting.put("brand", brand.id);
        }
        return targeting;
    }
}
