/*
 * Stand-in for Google Mobile Ads SDK (play-services-ads)
 * com.google.android.gms.ads.admanager.AdManagerAdView, which is not served here. Only the members
 * the app uses. No ad network is reached: a load shows a plain grey placeholder of the first ad
 * size with the word "Reklama" and reports onAdLoaded to the listener (onAdFailedToLoad when the
 * view has no ad unit id or sizes).
 */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize[] adSizes;
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private AdManagerAdRequest lastRequest;
    private boolean loading;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    /** The size of the ad shown, or null before a load. */
    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    /** The request of the last load, with its custom targeting. */
    public AdManagerAdRequest getLastRequest() {
        return lastRequest;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdManagerAdRequest request) {
        if (destroyed) {
            return;
        }
        lastRequest = request;
        loading = true;
        handler.post(this::finishLoad);
    }

    private void finishLoad() {
        loading = false;
        if (destroyed) {
            return;
        }
        if (TextUtils.isEmpty(adUnitId) || adSizes == null || adSizes.length == 0) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(1, "Invalid request", "com.google.android.gms.ads"));
            }
            return;
        }
        adSize = adSizes[0];
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Reklama");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        LayoutParams params = new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
        params.gravity = Gravity.CENTER;
        addView(placeholder, params);
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
