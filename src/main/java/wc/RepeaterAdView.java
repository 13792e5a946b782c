package wc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dornetix.ads.AdMobView;
import cz.selratec.iSport.R;

/**
 * The repeater ad slot among an article's related articles: a "Reklama" label in the article's
 * colour above an ad (layout ad_repeater, made by ed.RepeaterAds).
 */
public class RepeaterAdView extends LinearLayout {

    private AdMobView adView;

    public RepeaterAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdView(AdMobView adView) {
        this.adView = adView;
        FrameLayout container = (FrameLayout) findViewById(R.id.repeater_container);
        container.removeAllViews();
        container.addView(adView);
    }

    public AdMobView getAdView() {
        return adView;
    }

    public void setColor(int color) {
        ((TextView) findViewById(R.id.repeater_label)).setTextColor(color);
    }

    /** Asks for a new ad once one has been requested, e.g. after the article was fetched again. */
    public void reload() {
        if (adView != null && adView.lastRequestTime > 0) {
            adView.showPlaceholder();
            adView.requestAd();
        }
    }

    public void onDestroy() {
        if (adView != null) {
            adView.onDestroy();
        }
    }
}
