/*
 * Shows one video web page in a VideoWebView. onCreate sets up the view, makes the PlayerPanel its
 * chrome client, adds a page client that shows the progress bar while a page loads, and then loads
 * the URL from the intent. Back presses go to the panel first, and the WebView is paused, resumed
 * and destroyed along with the activity.
 */
package gd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cz.dornetix.webview.VideoWebView;
import cz.selratec.iSport.R;

import id.PlayerPanel;

/**
 * Plays a web video: loads the page from the "vur" extra in a VideoWebView on a black screen. The
 * player's own full screen mode goes through a PlayerPanel.
 */
public class BaseWebActivity extends Activity {

    private VideoWebView webView;
    private PlayerPanel playerPanel;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_video);

        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_video);
        playerPanel = PlayerPanel.create(findViewById(R.id.content_panel), findViewById(R.id.video_panel), this);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets the page start playback without a tap, so a player that starts on its own plays as
        // soon as the page is ready.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setBackgroundColor(Color.BLACK);
        // The panel gets the chrome callbacks, which is where the page's full screen requests
        // arrive.
        webView.setWebChromeClient(playerPanel);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        // The URL is read only after the view and its clients are set up, so with no URL the
        // activity closes with a set-up view that onDestroy can still destroy.
        String url = getIntent().getStringExtra("vur");
        if (url == null) {
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // handleBack returns true when the panel has used the press itself. Only otherwise does
        // the activity handle it as usual.
        if (!playerPanel.handleBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loading is stopped before the view is destroyed.
        webView.stopLoading();
        webView.destroy();
    }
}
