package ed;

import android.content.Context;
import android.view.LayoutInflater;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.isport.ui.ArticlePageView;
import cz.selratec.iSport.R;
import wc.RepeaterAdView;
import yc.AdTargeting;

/**
 * The repeater ad shown after the second related article of an article page.
 */
public class RepeaterAds {

    /**
     * Makes the slot for the page, with the same ad sizes as the page's other ads and its label in
     * the given colour. The ad is requested when the slot is bound.
     */
    public static RepeaterAdView create(String adUnitPath, int color, ArticlePageView owner, Context context) {
        RepeaterAdView view = (RepeaterAdView) LayoutInflater.from(context).inflate(R.layout.ad_repeater, owner, false);
        AdMobView adView = new AdMobView.AdMobViewBuilder(context)
                .withAdUnitId(adUnitPath)
                .withAdSizes(ArticlePageView.AD_SIZES)
                .withFallbackSize(ArticlePageView.AD_SIZES[0])
                .withPlaceholderColor(R.color.ad_placeholder_background)
                .withCustomParams(AdTargeting.buildTargeting(adUnitPath))
                .withListener(new AdMobListener())
                .build();
        view.setAdView(adView);
        view.setColor(color);
        return view;
    }

    /** Binds the slot to the article shown: the label takes its category colour and the ad is requested. */
    public static void bind(RepeaterAdView view, int categoryColor) {
        if (view == null) {
            return;
        }
        if (categoryColor != 0) {
            view.setColor(categoryColor);
        }
        view.getAdView().requestAdIfIdle();
    }
}
