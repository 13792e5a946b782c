package cz.dornetix.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView used for article bodies and web pages with embedded video. Paired with a PlayerPanel as
 * its chrome client, which handles the full screen video.
 */
public class VideoWebView extends WebView {

    public VideoWebView(Context context) {
        super(context);
    }

    public VideoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
