package ads;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

import cz.dornetix.ads.AdMobView;
import cz.selratec.iSport.R;
import ed.AdMobListener;
import yc.AdTargeting;

/**
 * A full-page ad among the photos of a gallery. The gallery keeps a few of these and moves them
 * between pager pages: a view holding a loaded ad that has not been shown yet is "usable", and a
 * page leaving the pager releases its ad so the next placement gets a new one.
 */
public class AdView extends FrameLayout {

    private static final String AD_UNIT_PATH = "/NETWORK_CODE/AD_UNIT/app_gallery/gallery";
    private static final AdSize[] AD_SIZES = {AdSize.MEDIUM_RECTANGLE, new AdSize(300, 600)};

    private final AdMobView adView;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
        adView = new AdMobView.AdMobViewBuilder(context)
                .withAdUnitId(AD_UNIT_PATH)
                .withAdSizes(AD_SIZES)
                .withFallbackSize(AD_SIZES[0])
                .withPlaceholderColor(R.color.ad_placeholder_background)
                .withCustomParams(AdTargeting.buildTargeting(AD_UNIT_PATH))
                .withListener(new AdMobListener())
                .build();
        adView.setMargin(0);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().height);
        params.gravity = Gravity.CENTER;
        addView(adView, params);
    }

    /** Requests an ad unless one is loaded or loading. */
    public void load() {
        if (!destroyed) {
            adView.requestAdIfIdle();
        }
    }

    /** The page was removed: the ad shown there is dropped so the next load asks for a new one. */
    public void release() {
        adView.showPlaceholder();
    }

    /** True when a loaded, not yet shown ad is ready. */
    public boolean isUsable() {
        return !destroyed && adView.hasAd();
    }

    public void pause() {
        adView.onPause();
    }

    public void resume() {
        adView.onResume();
    }

    public void destroy() {
        destroyed = true;
        adView.onDestroy();
    }

    /** The page size changes with the orientation; the ad is laid out again in the middle. */
    public void onConfigChanged() {
        requestLayout();
    }
}
