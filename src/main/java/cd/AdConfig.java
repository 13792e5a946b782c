package cd;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import cz.dornetix.ads.HttpClient;
import cz.selratec.iSport.R;
import fd.ImageLoader;

/**
 * Ad and brand configuration of the app (App.getAds()): the brand unit shown in the top brand
 * view above the tabs. The configuration comes from the server ("ads/config") and the last one
 * received is kept in the preferences, so the banner can be shown before the network answers.
 */
public class AdConfig {

    /**
     * The brand unit: an id used for ad targeting, a title, an optional banner image and the page
     * opened by a tap.
     */
    public static class AdUnit {
        public final String id;
        public final String title;
        public final String image;
        public final String url;

        public AdUnit(String id, String title, String image, String url) {
            this.id = id;
            this.title = title;
            this.image = image;
            this.url = url;
        }

        /** Null when the JSON has no "brand" object or the brand has no id. */
        static AdUnit fromJson(JSONObject json) {
            JSONObject brand = json == null ? null : json.optJSONObject("brand");
            if (brand == null || TextUtils.isEmpty(brand.optString("id"))) {
                return null;
            }
            return new AdUnit(brand.optString("id"), brand.optString("title", null),
                    brand.optString("image", null), brand.optString("url", null));
        }
    }

    private static final String PREFS = "ad_config";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_STARTS = "starts";

    private final SharedPreferences prefs;
    private volatile AdUnit adUnit;

    public AdConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            adUnit = AdUnit.fromJson(new JSONObject(prefs.getString(KEY_CONFIG, "{}")));
        } catch (Exception e) {
            adUnit = null;
        }
    }

    /** The brand unit of the last configuration received, or null when there is none. */
    public AdUnit getAdUnit() {
        return adUnit;
    }

    /**
     * Puts the brand banner of the unit into the brand view and shows the view. A tap opens the
     * brand's page.
     */
    public void showBanner(final AdUnit unit, ViewGroup brandView, final Activity activity) {
        View banner;
        if (!TextUtils.isEmpty(unit.image)) {
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            image.setContentDescription(unit.title);
            ImageLoader.load(unit.image).into(image);
            banner = image;
        } else {
            TextView text = new TextView(activity);
            text.setText(unit.title);
            text.setGravity(Gravity.CENTER);
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.dp_8);
            text.setPadding(padding, padding, padding, padding);
            banner = text;
        }
        if (!TextUtils.isEmpty(unit.url)) {
            banner.setOnClickListener(v -> {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(unit.url)));
                } catch (ActivityNotFoundException e) {
                    // no browser
                }
            });
        }
        brandView.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        brandView.setVisibility(View.VISIBLE);
    }

    /**
     * Counts one app start. The launch task calls this off the main thread once per fresh start,
     * so the configuration is refreshed from the server here too; the launch task shows the
     * brand banner again afterwards.
     */
    public void countRating(Activity activity) {
        prefs.edit().putInt(KEY_STARTS, prefs.getInt(KEY_STARTS, 0) + 1).apply();
        JSONObject json = HttpClient.fetchJson(Api.getServerUrl() + "/ads/config");
        if (json != null) {
            adUnit = AdUnit.fromJson(json);
            prefs.edit().putString(KEY_CONFIG, json.toString()).apply();
        }
    }
}
