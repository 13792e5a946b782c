/*
 * Shows HTML rendered on the server for one WebBox inside a WebView that sits in a card panel.
 * onFinishInflate builds the WebView and adds it to the panel. setWebBox records the box, sizes
 * the panel in dp and marks the content stale. reload and reloadIfStale fetch the HTML off the
 * main thread through LoadBoxHtmlTask, which hands the result back through loadHtml. Link clicks
 * go to the listener when one is set, otherwise to ArticleFormat. The host forwards pause, resume
 * and release to keep the WebView in step with its lifecycle.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import cd.Api;
import cd.ArticleFormat;

import cz.dornetix.isport.model.WebBox;
import cz.selratec.iSport.R;

import fd.ActivityUtils;
import fd.AsyncLoadTask;

import java.lang.ref.WeakReference;

public class WebBoxView extends FrameLayout {

    /**
     * Card found by id in onFinishInflate that hosts the WebView; setWebBox writes its height, so
     * setWebBox must run after inflation.
     */
    private CardView panel;

    public void setListener(WebBoxListener listener) {
        this.listener = listener;
    }

    /**
     * The value returned by intercept is passed straight back from shouldOverrideUrlLoading, so
     * true means the WebView itself does not navigate to the url.
     */
    public interface WebBoxListener {
        boolean intercept(String url, WebBox box);
    }

    private WebView webView;
    private WebBox webBox;
    /**
     * The task now running, if any; loadHtml clears it when a result arrives, and reload and
     * release cancel it.
     */
    private LoadBoxHtmlTask loadBoxHtmlTask;
    /**
     * Time of the last delivered result; 0 makes reloadIfStale reload on its next call, because
     * any current clock value minus 0 exceeds five minutes.
     */
    private long lastPageLoadMillis = 0L;
    /**
     * Normalized form of the last HTML handed to the WebView, so a refresh that returns the same
     * content does not reload the page; null until the first load.
     */
    private String lastHtml = null;
    private WebBoxListener listener;

    public WebBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any exception while building or configuring the WebView yields null, and every later use
     * checks webView for null, so the box then stays empty rather than crashing.
     */
    private @Nullable WebView createWebView() {
        try {
            WebView webView = new WebView(getContext());
            // The width fills the panel; the visible height is set by the panel size that
            // setWebBox applies.
            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new BoxWebViewClient());
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Focus, long press and scrollbars are turned off; the long-click listener returns
            // true, so it consumes the press and no selection or context menu appears.
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setLongClickable(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setOnLongClickListener(v -> true);
            webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
            return webView;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Holds the view only through a WeakReference so a pending fetch does not keep a detached view
     * alive. The box is copied when the task is built, so a later setWebBox does not change which
     * box this run renders.
     */
    private static class LoadBoxHtmlTask extends AsyncLoadTask<Void, Void, Integer> {
        private final WeakReference<WebBoxView> parentRef;
        private WebBox webBox;
        private String html;

        private LoadBoxHtmlTask(WebBoxView webBoxView) {
            this.html = "";
            this.webBox = null;
            this.parentRef = new WeakReference<>(webBoxView);
            if (webBoxView.webBox != null) {
                this.webBox = webBoxView.webBox;
            }
        }

        @Override
        protected @Nullable Integer doInBackground(Void... params) {
            // When the view has already been collected, nothing is rendered and -1 is returned.
            // onPostExecute ignores that code and checks the reference again instead.
            WebBoxView webBoxView = this.parentRef.get();
            if (webBoxView != null) {
                // renderBox runs here on the executor thread, off the main thread.
                html = Api.getInstance().renderBox(webBox);
                return 0;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(@Nullable Integer result) {
            super.onPostExecute(result);
            WebBoxView webBoxView = this.parentRef.get();
            if (webBoxView != null) {
                // If the view is gone by now, the HTML is dropped.
                webBoxView.loadHtml(this.html);
            }
        }
    }

    /**
     * An inner class rather than a static one, so it can read the view's listener and webBox
     * fields at click time.
     */
    private class BoxWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, final String url, final Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (listener != null) {
                return listener.intercept(url, webBox);
            } else {
                // Without a listener, every navigation is opened through ArticleFormat and
                // consumed, so the WebView stays on the box content.
                ArticleFormat.openUrl(url, view.getContext());
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            super.onPageFinished(webview, url);
        }
    }

    private void loadHtml(String html) {
        // The reference is cleared first, so a later release or reload does not try to cancel a
        // task that has already finished.
        this.loadBoxHtmlTask = null;
        // The timestamp is updated even when the content turns out unchanged, so staleness counts
        // from the latest fetch, not the latest visible change.
        lastPageLoadMillis = System.currentTimeMillis();
        String normalized = ActivityUtils.normalize(html);
        // The comparison uses the normalized text, but the WebView receives the raw html string.
        if (!normalized.equals(lastHtml)) {
            lastHtml = normalized;
            if (webView != null) {
                // Loading with a base URL lets relative links and resources inside the fragment
                // resolve against it.
                webView.loadDataWithBaseURL("https://portal.example/", html, "text/html", "utf-8", null);
            }
        }
    }

    /**
     * Call when the host is finished with the view. The WebView is destroyed and any running fetch
     * is cancelled.
     */
    public void release() {
        if (webView != null) {
            webView.destroy();
        }

        if (this.loadBoxHtmlTask != null) {
            this.loadBoxHtmlTask.cancel(true);
            this.loadBoxHtmlTask = null;
        }
    }

    public void pause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Does nothing until a box has been set. Any earlier task is cancelled and replaced, and the
     * timestamp is zeroed so the view counts as stale until the new result arrives.
     */
    public void reload() {
        if (webBox != null) {
            if (this.loadBoxHtmlTask != null) {
                this.loadBoxHtmlTask.cancel(true);
            }
            lastPageLoadMillis = 0L;
            loadBoxHtmlTask = new LoadBoxHtmlTask(this);
            loadBoxHtmlTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
        }
    }

    /**
     * Only marks the content stale; the next reloadIfStale call does the actual fetch.
     */
    public void expire() {
        lastPageLoadMillis = 0L;
    }

    public void reloadIfStale() {
        // The limit is 5 * 60 * 1000 = 300000 ms. With the last load at time t, a call at t +
        // 299999 does nothing and a call at t + 300001 reloads.
        if (System.currentTimeMillis() - lastPageLoadMillis > 5 * 60 * 1000) {
            reload();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain a view with id webview_panel, because setWebBox uses
        // the panel without a null check.
        this.panel = findViewById(R.id.webview_panel);
        webView = createWebView();
        if (webView != null) {
            panel.addView(webView);
        }
    }

    public void setWebBox(WebBox webBox) {
        // isSameAs is called on the new box, so the argument must not be null; the old box may
        // still be null on first use. A different box is marked stale but not fetched, so the
        // caller still calls reload or reloadIfStale.
        if (!webBox.isSameAs(this.webBox)) {
            this.webBox = webBox;
            expire();
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Converts dp to pixels with the system display metrics, for example 200 dp at density
            // 2.0 becomes 400 px.
            panel.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, webBox.getHeightDp(), metrics);
        }
    }
}
