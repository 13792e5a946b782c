/*
 * Shows a web page, mainly live match pages, in a WebView with an animated load progress bar,
 * pull-to-refresh and fullscreen video. launchMatch builds a match URL and passes it to launchUrl,
 * which sends it in the url extra; onCreate wires the views and loads that URL. The chrome client,
 * a PlayerPanel subclass, feeds load progress to ProgressAnimation, while PageWebViewClient resets
 * progress on page start, stops the refresh spinner on finish, blanks the page on errors and
 * routes every link out through ArticleFormat. Both clients share the progress field.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cd.ArticleFormat;
import cd.Analytics;

import cz.dornetix.webview.VideoWebView;

import fd.ActivityUtils;

import yc.BaseActivity;
import base.InsetsListener;

import id.PlayerPanel;

public class WebViewActivity extends BaseActivity implements InsetsListener {

    public VideoWebView webView;
    public TextView emptyView;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Highest load percentage (0 to 100) seen for the current page; onPageStarted resets it to 0,
     * and only larger values start an animation, so a lower report never moves the bar backwards.
     */
    public int progress;

    /**
     * Animates a progress bar linearly over one second from its value at construction to a target
     * value, and hides and resets the bar when the animation ends at the bar's maximum.
     */
    public static class ProgressAnimation extends Animation implements Animation.AnimationListener {

        public final ProgressBar bar;
        public final int startProgress;
        public final int targetProgress;

        public ProgressAnimation(ProgressBar bar, int targetProgress) {
            this.bar = bar;
            // The start is read now, so a new animation that replaces a running one continues from
            // wherever the bar currently stands.
            startProgress = bar.getProgress();
            this.targetProgress = targetProgress;
            setDuration(1000);
            setInterpolator(new LinearInterpolator());
            setAnimationListener(this);
        }

        @Override
        public void applyTransformation(float time, Transformation transformation) {
            super.applyTransformation(time, transformation);
            float interpolatedTime = getInterpolator().getInterpolation(time);
            // Linear blend between start and target; e.g. start 2000 and target 6000 at time 0.5
            // set the bar to 4000.
            int progress = (int)(startProgress + (targetProgress - startProgress) * interpolatedTime);
            bar.setProgress(progress);
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Only an animation that reaches the maximum (10000 from onCreate, i.e. 100 percent)
            // hides the bar; intermediate ones leave it visible. Resetting to 0 readies the bar
            // for the next page.
            if (bar.getProgress() == bar.getMax()) {
                bar.clearAnimation();
                bar.setVisibility(View.GONE);
                bar.setProgress(0);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

    }

    public static void launchMatch(String match, String name, Activity context) {
        if (ArticleFormat.canLaunch(context)) {
            // A null name is logged as an empty string.
            String nameOrEmpty = name == null ? "" : name;
            Analytics.logContent("match", match, nameOrEmpty);
            ArticleFormat.markMatchOpened();
            // The match id is appended as given; e.g. match 123 ends the URL with ?match=123.
            String url = "https://live-scores.example/online-prenosy-aplikace?match=" + match;
            launchUrl(url, context);
        }
    }

    public static void launchUrl(String url, Activity context) {
        // The launch check is repeated here because this public method can be called directly as
        // well as from launchMatch.
        if (ArticleFormat.canLaunch(context)) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(cz.selratec.iSport.R.layout.activity_webview);
        setupInsets(findViewById(cz.selratec.iSport.R.id.activity_webview));

        Toolbar toolbar = findViewById(cz.selratec.iSport.R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        findViewById(cz.selratec.iSport.R.id.softkeys_bg).setVisibility(View.VISIBLE);
        emptyView = findViewById(cz.selratec.iSport.R.id.empty_view);
        emptyView.setVisibility(View.GONE);
        progressBar = findViewById(cz.selratec.iSport.R.id.progress_bar);
        // The bar runs to 10000, so each WebView percent (0 to 100) maps to 100 bar steps; the
        // chrome client multiplies by 100 below.
        progressBar.setMax(10000);
        swipeRefresh = findViewById(cz.selratec.iSport.R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(cz.selratec.iSport.R.color.appbar_bg);
        // Pull-to-refresh calls reloadPage; the spinner is cleared again in onPageFinished.
        swipeRefresh.setOnRefreshListener(this::reloadPage);
        RelativeLayout contentView = findViewById(cz.selratec.iSport.R.id.content_panel);
        try {
            // The WebView layout is inflated straight into the refresh layout, so the pull gesture
            // wraps the page.
            getLayoutInflater().inflate(cz.selratec.iSport.R.layout.article_webview, swipeRefresh);
            webView = swipeRefresh.findViewById(cz.selratec.iSport.R.id.article_webview);
            PlayerPanel videoPanel = new PlayerPanel(contentView, findViewById(cz.selratec.iSport.R.id.video_panel)) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (newProgress > progress) {
                        progress = newProgress;
                        // E.g. a report of 40 after 25 animates the bar from its current value
                        // toward 4000.
                        progressBar.startAnimation(new ProgressAnimation(progressBar, newProgress * 100));
                    }
                }
            };
            // The panel reports fullscreen changes through setFullscreen.
            videoPanel.setFullscreenListener(WebViewActivity.this::setFullscreen);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setWebChromeClient(videoPanel);
            webView.setWebViewClient(new PageWebViewClient());
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Focus and long press are disabled; the listener returns true to consume every long
            // click, so the WebView's own long-press handling never runs.
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setLongClickable(false);
            webView.setOnLongClickListener(v -> true);
            // Load url
            String url = getIntent().getStringExtra("url");
            webView.loadUrl(url);
        } catch (Exception e) {
            // Specific WebView error
            getLayoutInflater().inflate(cz.selratec.iSport.R.layout.webview_error, contentView);
            // With no usable WebView, the bar is hidden and pull-to-refresh is disabled; webView
            // stays null when the failure comes before it is assigned, which the null checks in
            // the lifecycle methods and reloadPage allow for.
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // The WebView is paused and resumed together with the activity.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }

        // Every page shown here is logged as the Match screen, whatever URL was loaded.
        Analytics.logScreen("Match", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public final void setFullscreen(boolean fullscreen) {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Entering fullscreen hides the status bar, keeps the screen on and lets the sensor choose
        // any orientation; leaving clears both flags and limits rotation to portrait.
        if (fullscreen) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(attrs);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            // setSystemUiVisibility replaces the earlier value, so the low-profile flag set above
            // gives way to hidden navigation, fullscreen and sticky immersive mode.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(attrs);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void reloadPage() {
        if (webView != null) {
            emptyView.setVisibility(View.GONE);
            // After an error the page holds inline data, so a reload would only redraw the blank
            // body; in that case, or before any URL was loaded, the original url extra is loaded
            // again.
            if (webView.getUrl() == null || webView.getUrl().startsWith("data:")) {
                // Reload data
                String url = getIntent().getStringExtra("url");
                webView.loadUrl(url);
            } else {
                // Reload site
                webView.reload();
            }
        }
    }

    public void webviewUpdatePressed(View view) {
        // Opens the store listing for the system WebView package, then closes this screen with
        // RESULT_OK.
        ActivityUtils.openStore("com.google.android.webview", this);
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Keeps all navigation out of this WebView, drives progress and refresh state, and swaps the
     * page for a blank body plus the empty view on load errors.
     */
    public class PageWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Resetting progress lets the new page's reports start animations again from zero.
            progress = 0;
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Ends a pull-to-refresh spinner once any page finishes, including the blank error
            // body.
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is handed to ArticleFormat, and returning true keeps the WebView
            // from loading it. The String overload below does the same for older platform
            // versions.
            ArticleFormat.openUrl(request.getUrl().toString(), WebViewActivity.this);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ArticleFormat.openUrl(url, WebViewActivity.this);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed image or script leaves the loaded page as it is.
            if (!request.isForMainFrame()) {
                return;
            }
            // Clear webview content
            view.loadData("<body style=\"margin: 0; padding: 0\">", "text/html", "utf-8");
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This older overload has no main-frame check, so any error it receives blanks the
            // page.
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Clear webview content
            view.loadData("<body style=\"margin: 0; padding: 0\">", "text/html", "utf-8");
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // No request is intercepted; the default response lets the WebView load each one
            // normally.
            return super.shouldInterceptRequest(view, request);
        }

    }
}
