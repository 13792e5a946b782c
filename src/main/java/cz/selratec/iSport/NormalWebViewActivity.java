/*
 * Opens the URL passed in the "url" intent extra in an embedded web view with JavaScript on and
 * zoom off. Links with http or https stay in the view, while other schemes are handed to other
 * apps, and a progress bar shows while each page loads.
 */
package cz.selratec.iSport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
public class NormalWebViewActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.normal_webview);

        String url = getIntent().getStringExtra("url");
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new NormalWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        // The is_10_tablet dimension acts as a flag, positive on large tablets, which get larger
        // text.
        boolean isTablet = getResources().getDimension(R.dimen.is_10_tablet) > 0;

        if (isTablet)
            webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);

        webView.loadUrl(url);
    }

    public void handleBackKeyPress(View v) {
        finish();
    }

    public void homePressed(View v) {
        // Result code 1 tells the caller to go home, unlike the back button, which finishes with
        // no result set.
        setResult(1);
        finish();
    }

    // Tapping the logo returns the page to its top.
    public void logoPressed(View v) {
        webView.scrollTo(0, 0);
    }

    private class NormalWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Looked up on each event and null-checked, so a layout without the progress bar still
            // works.
            View progress = findViewById(R.id.webView_progressbar);
            if (progress != null)
                progress.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            View progress = findViewById(R.id.webView_progressbar);
            if (progress != null)
                progress.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled;

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A scheme that no installed app handles is dropped.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                handled = true;
            } else {
                // The default answer lets the web view load http and https links itself.
                handled = super.shouldOverrideUrlLoading(view, url);
            }

            return handled;
        }

    }

}
