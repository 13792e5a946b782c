/*
 * Wraps a Google Ad Manager banner in a frame as tall as the tallest requested ad size, with a
 * colored placeholder view underneath it until an ad loads. The builder checks the settings and
 * passes them to the constructor, which lays out both children and can send the first request.
 * Load results arrive through the inner listener, which sets the shared loaded and
 * impressionRecorded flags. Window attach and detach keep the attached flag current, and lifecycle
 * pause and resume keep the paused flag current. An impression is reported only when all these
 * flags agree, and that same moment starts the optional one-shot refresh timer, whose task goes
 * back to the main thread to request the next ad.
 */
package cz.dornetix.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import cz.selratec.iSport.R;

import java.util.Collections;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdMobView extends FrameLayout implements LifecycleObserver {

    public final AdManagerAdView adView;
    public final AdMobViewListener listener;

    /**
     * When true, each recorded impression schedules one new request refreshInterval milliseconds
     * later; both values come from the builder and never change.
     */
    public final boolean refreshEnabled;
    public final long refreshInterval;

    /**
     * Its background thread runs refresh tasks; onDestroy cancels the timer and releases the
     * reference.
     */
    public Timer timer = new Timer();
    /**
     * The one pending refresh, if any; scheduleRefresh cancels it before making a replacement.
     */
    public TimerTask refreshTask;

    public final View placeholder;

    /**
     * True while the ad view holds a loaded ad: onAdLoaded sets it, and a failed load or
     * showPlaceholder clears it.
     */
    public boolean loaded = false;
    public boolean attached = false;
    /**
     * Starts false and is only changed by the lifecycle callbacks.
     */
    public boolean paused;
    /**
     * Stops the same ad's impression from being reported twice; each load result resets it, so
     * every new ad can be reported once.
     */
    public boolean impressionRecorded = false;

    /**
     * Expected to hold String keys and String values, because requestAd casts both.
     */
    public Map customParams;
    public long lastRequestTime;

    public AdMobView(AdMobViewBuilder builder) {

        super(builder.context);

        refreshEnabled = builder.refreshEnabled;
        refreshInterval = builder.refreshInterval;
        listener = builder.listener;
        customParams = builder.customParams;

        // Keeps the ad's internal views from taking keyboard focus from the surrounding layout.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        Context context = getContext();

        // A missing size array becomes a one-element array holding adSize, so the loop below
        // always has an array to read.
        if (builder.adSizes == null) {
            builder.adSizes = new AdSize[]{builder.adSize};
        }

        int maxWidth = 0;
        int maxHeight = 0;
        // Keeps the largest pixel width and height across all sizes; for 320x50 and 300x250 dp at
        // density 2 this gives 640 by 500 pixels.
        for (AdSize adSize : builder.adSizes) {
            maxWidth = Math.max(maxWidth, adSize.getWidthInPixels(context));
            maxHeight = Math.max(maxHeight, adSize.getHeightInPixels(context));
        }
        // The fallback size only affects the placeholder; the view itself keeps the largest ad height
        int placeholderHeight = maxHeight;
        // With a 320x50 dp fallback at density 2, the placeholder becomes 640 by 100 pixels while
        // the frame stays 500 pixels high.
        if (builder.fallbackSize != null) {
            maxWidth = builder.fallbackSize.getWidthInPixels(context);
            placeholderHeight = builder.fallbackSize.getHeightInPixels(context);
        }

        // The frame fills the parent's width and stays at the tallest ad's height, whichever size
        // is served.
        MarginLayoutParams adMobLayout = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight);
        adMobLayout.bottomMargin = builder.margin;
        adMobLayout.topMargin = builder.margin;
        setLayoutParams(adMobLayout);

        LayoutParams placeholderLayout = new LayoutParams(maxWidth, placeholderHeight);
        placeholderLayout.gravity = Gravity.CENTER;

        placeholder = new View(getContext());
        placeholder.setLayoutParams(placeholderLayout);
        // Here placeholderColor is a color resource id resolved through ContextCompat, while
        // setPlaceholderColor takes a color value directly.
        placeholder.setBackgroundColor(ContextCompat.getColor(context, builder.placeholderColor));
        // Added before adView, so the ad is drawn above the placeholder.
        addView(placeholder);

        adView = new AdManagerAdView(context);
        adView.setAdSizes(builder.adSizes);
        adView.setAdUnitId(builder.adUnitId);
        adView.setAdListener(new InternalAdListener());
        // Hides the ad and all of its descendants from accessibility services.
        adView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        addView(adView);

        // The first request can go out before the view is attached, but its impression still waits
        // for attachment.
        if (builder.autoLoad) {
            requestAdIfIdle();
        }
    }

    public boolean hasAd() {
        return loaded;
    }

    /**
     * For an ad that loaded while detached, attaching may be the last missing condition for its
     * impression.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        recordImpressionIfReady();
    }

    /**
     * Runs only if this view observes a Lifecycle; it releases the ad view and stops pending and
     * future timer work.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        adView.destroy();

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        timer.cancel();
        timer.purge();
        timer = null;
    }

    /**
     * Detaching does not cancel a pending refresh; it only blocks the next impression.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        adView.pause();
        paused = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        adView.resume();
        paused = false;
        // Resuming may complete the conditions for the impression of an ad that is already loaded.
        recordImpressionIfReady();
    }

    /**
     * Always sends a request, even during a load or while an ad is shown; requestAdIfIdle is the
     * guarded form. The parameters are read at call time, so setCustomParams affects the next
     * request.
     */
    public void requestAd() {

        lastRequestTime = System.currentTimeMillis();

        AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

        Map customParams;
        if (this.customParams != null)
            customParams = this.customParams;
        else
            customParams = Collections.emptyMap();

        // Each entry becomes a custom targeting pair; a non-String key or value throws
        // ClassCastException.
        for (Object o : customParams.entrySet()) {
            Map.Entry customParam = (Map.Entry) o;
            builder.addCustomTargeting((String) customParam.getKey(), (String) customParam.getValue());
        }

        AdManagerAdRequest adRequest = builder.build();

        adView.loadAd(adRequest);

        // The listener is told right after loadAd is called, before any result arrives.
        if (listener != null)
            listener.onAdRequested(adView.getAdUnitId());
    }

    /**
     * Called from attach, resume and a successful load, so whichever event completes the
     * conditions reports the impression and starts the refresh countdown from that moment.
     */
    public final void recordImpressionIfReady() {
        if (!impressionRecorded && loaded && attached && !paused) {
            // Set before calling out, so a check re-entered from the listener cannot report again.
            impressionRecorded = true;
            if (listener != null)
                listener.onAdImpression(adView.getAdUnitId(), adView.getAdSize());
            scheduleRefresh();
        }
    }

    /**
     * Does nothing while an ad is loaded or the ad view reports a load in progress.
     */
    public void requestAdIfIdle() {
        if (!loaded && !adView.isLoading()) {
            requestAd();
        }
    }

    /**
     * Clearing loaded lets requestAdIfIdle request again; the ad view itself is not hidden.
     */
    public void showPlaceholder() {
        placeholder.setVisibility(View.VISIBLE);
        loaded = false;
    }

    /**
     * The cast relies on the layout params still being the MarginLayoutParams set in the
     * constructor.
     */
    public void setMargin(int margin) {
        MarginLayoutParams layout = (MarginLayoutParams) getLayoutParams();
        layout.bottomMargin = margin;
        layout.topMargin = margin;
        setLayoutParams(layout);
    }

    public void setPlaceholderColor(int placeholderColor) {
        placeholder.setBackgroundColor(placeholderColor);
    }

    /**
     * An older task is cancelled first, so only one refresh is ever pending. With the default
     * 60_000 the task runs once, one minute after the impression, and the cycle goes on only when
     * the new ad records its own impression.
     */
    public final void scheduleRefresh() {
        if (refreshEnabled) {
            if (refreshTask != null) {
                refreshTask.cancel();
                refreshTask = null;
            }
            refreshTask = new TimerTask() {

                // Runs on the main thread and skips the request if impressionRecorded was cleared
                // after scheduling.
                private void requestIfEnabled() {
                    if (impressionRecorded) {
                        requestAd();
                    }
                }

                @Override
                public void run() {
                    // TimerTask runs on the timer's thread, so the work is posted to the main
                    // looper, where the ad view and the flags are used.
                    new Handler(Looper.getMainLooper()).post(this::requestIfEnabled);
                }
            };
            timer.schedule(refreshTask, refreshInterval);
        }
    }

    public class InternalAdListener extends AdListener {

        @Override
        public void onAdClicked() {
            super.onAdClicked();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // A failure clears both flags but does not change the placeholder's visibility.
            super.onAdFailedToLoad(loadAdError);
            impressionRecorded = false;
            loaded = false;
            if (listener != null)
                listener.onAdFailed(adView.getAdUnitId(), loadAdError);
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Reset before recordImpressionIfReady so a refreshed ad gets its own impression and
            // refresh; GONE also removes the placeholder from layout.
            impressionRecorded = false;
            loaded = true;
            placeholder.setVisibility(GONE);
            if (listener != null)
                listener.onAdLoaded(adView.getAdUnitId(), adView.getAdSize());
            recordImpressionIfReady();
        }
    }

    /**
     * Replaces the targeting for later requests; null means no targeting.
     */
    public void setCustomParams(Map<String, String> customParams) {
        this.customParams = customParams;
    }

    /**
     * AdMobView.Builder
     */
    public static class AdMobViewBuilder {

        public final Context context;

        public AdMobViewListener listener;

        /**
         * Used only when adSizes is null.
         */
        public AdSize adSize;

        public AdSize[] adSizes;

        /**
         * Sizes only the placeholder.
         */
        public AdSize fallbackSize;

        public String adUnitId;

        public Map customParams;

        public boolean autoLoad = false;

        /**
         * A color resource id, transparent by default.
         */
        public int placeholderColor = android.R.color.transparent;

        public int margin;

        public boolean refreshEnabled = false;

        /**
         * Delay in milliseconds from impression to refresh request, used only when refreshEnabled
         * is true.
         */
        public long refreshInterval = 60_000;

        public AdMobViewBuilder(Context context) {
            this.context = context;
            // getDimension gives pixels, and the cast drops the fraction.
            margin = (int) context.getResources().getDimension(R.dimen.dp_8);
        }

        public AdMobViewBuilder withAdSizes(AdSize[] adSizes) {
            this.adSizes = adSizes;
            return this;
        }

        public AdMobViewBuilder withAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public AdMobViewBuilder withCustomParams(Map customParams) {
            this.customParams = customParams;
            return this;
        }

        public AdMobViewBuilder withListener(AdMobViewListener listener) {
            this.listener = listener;
            return this;
        }

        public AdMobViewBuilder withAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
            return this;
        }

        public AdMobViewBuilder withPlaceholderColor(int color) {
            this.placeholderColor = color;
            return this;
        }

        public AdMobViewBuilder withFallbackSize(AdSize fallbackSize) {
            this.fallbackSize = fallbackSize;
            return this;
        }

        /**
         * Checks the context, at least one size and a non-empty unit id, in that order.
         */
        public AdMobView build() {

            if (context == null)
                fail("AdMobView.Builder error: context not defined!");

            if ((adSize == null) && ((adSizes == null) || (adSizes.length == 0)))
                fail("AdMobView.Builder error: ad size not defined!");

            if (TextUtils.isEmpty(adUnitId))
                fail("AdMobView.Builder error: ad unit id not defined!");

            return new AdMobView(this);
        }

        /**
         * Always throws NullPointerException with the message, so build stops at the first failed
         * check.
         */
        public final void fail(String message) {
            throw new NullPointerException(message);
        }
    }

    /**
     * onAdRequested fires for every request, onAdLoaded or onAdFailed for each result, and
     * onAdImpression at most once per loaded ad.
     */
    public interface AdMobViewListener {

        void onAdImpression(String adUnitId, AdSize size);

        void onAdRequested(String adUnitId);

        void onAdFailed(String adUnitId, LoadAdError errorCode);

        void onAdLoaded(String adUnitId, AdSize size);
    }
}
