/*
 * Opens three screens from the rows and pictures that lead to them and checks what each one loads:
 * a live match page, the video player and the web video. For the match page, the test calls the
 * screen's WebViewClient and WebChromeClient callbacks itself, then reads ShadowWebView for what
 * was loaded, replaced or reloaded. It reads the page's progress bar, empty view and swipe refresh
 * straight from WebViewActivity's fields. The article helper parses an article's JSON from disk,
 * so expected titles and addresses come from the same data. tapPicture opens a home row's article,
 * taps its top picture and returns the intent that tap starts.
 */
package cz.dornetix.isport;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import cz.selratec.iSport.R;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The web page of a live match, the video player and the web video, each opened from its caller.
 * Robolectric's WebView loads nothing: where a page has to load, the test plays the engine's part
 * through the screen's own client callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class WebAndVideoTest extends AppTestBase {

    /**
     * Reads stubs/data/article/<id>.json as UTF-8 and parses it, and expected attachment and video
     * values come from it.
     */
    static JSONObject article(int id) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/article/" + id + ".json")), UTF_8));
    }

    /** Taps the picture at the top of the article of the home list's row. */
    static Intent tapPicture(int row) throws Exception {
        // The picture panel is looked up on the article screen's current page.
        final ArticleActivity activity = ArticleTest.openRow(row);
        ArticleTest.page(activity).findViewById(R.id.image_panel).performClick();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void matchPageLoadsTheMatchOfTheRowAndReloadsAfterAnError() throws Exception {
        final LiveListActivity live = LiveMatchesTest.openLive();
        // The row is chosen by the home team name of the first match in live.json, so the intent
        // opened belongs to that match.
        LiveMatchesTest.row(live, data("live.json", "matches").getJSONObject(0).getString("home")).performClick();
        final Intent intent = Shadows.shadowOf(live).getNextStartedActivity();
        final WebViewActivity page = (WebViewActivity) boot(intent);
        final ShadowWebView web = Shadows.shadowOf((WebView) page.webView);
        // The page must load exactly the url extra it was started with, and that address ends with
        // match=m1.
        assertEquals(intent.getStringExtra("url"), web.getLastLoadedUrl());
        assertTrue(web.getLastLoadedUrl().endsWith("match=m1"));

        // onPageStarted shows the progress bar. A progress of 100 hides it, and drawFrames runs
        // pending frames before the bar is read as GONE.
        web.getWebViewClient().onPageStarted(page.webView, web.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        web.getWebChromeClient().onProgressChanged(page.webView, 100);
        drawFrames(page);
        assertEquals(View.GONE, page.progressBar.getVisibility());

        // a picture of the page that fails to load leaves the page as it is
        web.getWebViewClient().onReceivedError(page.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(server.getUrl() + "/img/chybi.png"); }
            // A request that is not for the main frame is a sub-resource, so the screen must leave
            // the empty view hidden and load no replacement HTML.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
        });
        assertEquals(View.GONE, page.emptyView.getVisibility());
        assertNull(web.getLastLoadData());

        // a failed load blanks the page and says so; pulling down loads the match again
        web.getWebViewClient().onReceivedError(page.webView, -2, "net::ERR_NAME_NOT_RESOLVED", web.getLastLoadedUrl());
        // The four-argument onReceivedError, reported for the loaded url, counts as a page
        // failure: the empty view shows and loadData puts a body over the page.
        assertEquals(View.VISIBLE, page.emptyView.getVisibility());
        assertTrue(web.getLastLoadData().data.startsWith("<body"));
        // SwipeRefreshLayout keeps its listener private, so reflection fetches it and calls
        // onRefresh the way a pull-down would.
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.swipeRefresh)).onRefresh();
        assertEquals(View.GONE, page.emptyView.getVisibility());
        // Robolectric's WebView keeps the address after loadData, so the match page is reloaded
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void attachmentPlaysItsStreamInTheVideoPlayer() throws Exception {
        // Article 104's attachment gives the expected title and stream address. Its url holds a
        // ${server} placeholder, which is replaced with the local server's address before
        // comparing.
        final JSONObject attachment = article(104).getJSONObject("attachment");
        final Intent intent = tapPicture(1);
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        final VideoPlayerActivity player = (VideoPlayerActivity) boot(intent);
        assertEquals(attachment.getString("title"), ((TextView) player.findViewById(R.id.player_title)).getText().toString());
        final ShadowVideoView video = Shadows.shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(attachment.getString("url").replace("${server}", server.getUrl()), video.getVideoURIString());
        // Firing onPrepared with null must start the video and hide the player's progress view.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.GONE, player.findViewById(R.id.player_progress).getVisibility());
    }

    @Test
    public void articleVideoLinkOpensTheWebVideo() throws Exception {
        // Row 2's picture leads to WebVideoActivity, which must load article 107's videourl
        // unchanged.
        final Intent intent = tapPicture(2);
        assertEquals(WebVideoActivity.class.getName(), intent.getComponent().getClassName());
        final WebVideoActivity video = (WebVideoActivity) boot(intent);
        final WebView web = video.findViewById(R.id.web_video);
        assertEquals(article(107).getString("videourl"), Shadows.shadowOf(web).getLastLoadedUrl());
    }
}
