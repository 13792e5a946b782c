/*
 * Drives the article reader the way a user reaches it, from a row of the home list, under
 * Robolectric. openRow starts the main screen, clicks a row and boots the activity from the intent
 * that click recorded; page, web and text then pick out the current pager page and its views.
 * Robolectric's WebView never loads anything, so bodyLoaded must run before any check on the
 * progress bar, the body panel or the lock button. The tests compare what is shown with the stub
 * JSON files, then cover swiping to the next article, the overflow menu, a paid article and where
 * links in the body lead.
 */
package cz.dornetix.isport;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

import cd.Api;
import cd.OnboardingTracker;
import cz.dornetix.isport.ui.ArticlePageView;
import cz.selratec.iSport.R;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The article reader as a user opens it from a row of the home list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ArticleTest extends AppTestBase {

    /** Taps the home list's row and opens the reader it starts. */
    static ArticleActivity openRow(int row) throws Exception {
        final MainActivity main = DrawerTest.openMain();
        // Index 0 of fragmentCache is the first tab. getChildAt counts laid-out children, not
        // adapter positions, so the row must already be on screen; the tall screen set in @Config
        // leaves room for the first rows.
        final RecyclerView list = main.fragmentCache.get(0).getView().findViewById(R.id.recycler_view);
        list.getChildAt(row).performClick();
        // getNextStartedActivity takes the intent the click recorded off the queue, so later reads
        // of that queue do not see it again.
        final Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        return (ArticleActivity) boot(intent);
    }

    /** The pager's page of the current article. */
    static ArticlePageView page(ArticleActivity activity) {
        for (int i = 0; i < activity.pager.getChildCount(); i++) {
            final View child = activity.pager.getChildAt(i);
            // Each child's tag is compared with the current index boxed as an Integer, so this
            // works only while the adapter tags every page with its position.
            if (child.getTag().equals(activity.pager.getCurrentItem())) {
                return (ArticlePageView) child;
            }
        }
        // Reached when no laid-out child carries the current index, for example before the pager
        // has built its pages.
        throw new AssertionError("no current page");
    }

    static WebView web(ArticlePageView page) {
        return page.findViewById(R.id.article_webview);
    }

    /**
     * Plays the web engine's part for the page's body: the page finishes loading, and the view
     * gets the size its parent gives and is drawn.
     */
    static void bodyLoaded(ArticleActivity activity, ArticlePageView page) {
        final WebView web = web(page);
        // The page's own WebViewClient is called as if the engine had finished; the drawFrames
        // that follows runs the layout this triggers.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/");
        drawFrames(activity);
        // a WebView is sized by its engine, which Robolectric's lacks: the parent's width, as tall
        web.setRight(((View) web.getParent()).getWidth());
        // With left and top left at 0, the view becomes square: a parent 360 px wide gives a web
        // view of 360 by 360.
        web.setBottom(web.getRight());
        // Notifies the tree's OnDrawListeners as a real draw would; the second drawFrames then
        // handles whatever those listeners changed.
        web.getViewTreeObserver().dispatchOnDraw();
        drawFrames(activity);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void rowOpensTheServedArticleAndSwipeMovesToTheNext() throws Exception {
        final ArticleActivity activity = openRow(0);
        final ArticlePageView first = page(activity);
        // The expected values come straight from the stub file rather than from the app's own
        // parsing.
        final JSONObject served = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/article/101.json")), UTF_8));
        assertEquals(served.getString("title"), text(first, R.id.title));
        // getLastLoadDataWithBaseURL holds the last HTML passed to loadDataWithBaseURL, so the
        // served content must appear inside the page the reader built.
        assertTrue(Shadows.shadowOf(web(first)).getLastLoadDataWithBaseURL().data.contains(served.getString("content")));
        bodyLoaded(activity, first);
        assertEquals(View.GONE, first.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.body_panel).getVisibility());
        assertTrue(text(first, R.id.author).contains(served.getString("summary")));

        activity.pager.beginFakeDrag();
        // Dragging left by 60% of the width goes past the halfway point, so on release the pager
        // settles on the following article instead of snapping back.
        activity.pager.fakeDragBy(-activity.pager.getWidth() * 0.6f);
        activity.pager.endFakeDrag();
        settle();
        final ArticlePageView next = page(activity);
        assertTrue(next != first);
        // The following article is item 1 of the articles array in the home list's stub, the same
        // order the pager uses.
        final String nextTitle = data("articles/0.json", "articles").getJSONObject(1).getString("title");
        assertEquals(nextTitle, text(next, R.id.title));
        assertTrue(Shadows.shadowOf(web(next)).getLastLoadDataWithBaseURL().data.contains(nextTitle));
    }

    @Test
    public void menuSharesSavesAndSizesTheText() throws Exception {
        final ArticleActivity activity = openRow(0);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_menu);
        // The menu opens only once frames are drawn, so isOpen is checked after drawFrames.
        drawFrames(activity);
        assertTrue(activity.articleMenu.isOpen());

        activity.findViewById(R.id.menu_share).performClick();
        final Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT; only the title is shared as
        // text.
        final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.articles.get(0).getTitle(), share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.menu_save).performClick();
        assertTrue(Api.getInstance().isSaved(activity.articles.get(0)));
        assertEquals(activity.getString(R.string.saved), text(activity.getWindow().getDecorView(), R.id.menu_save_label));
        // A second tap toggles the save back off, and the label returns to the save string.
        activity.findViewById(R.id.menu_save).performClick();
        assertFalse(Api.getInstance().isSaved(activity.articles.get(0)));
        assertEquals(activity.getString(R.string.save), text(activity.getWindow().getDecorView(), R.id.menu_save_label));

        // The zoom is read before the tap, so the check compares against it instead of a fixed
        // number.
        final int zoom = web(page(activity)).getSettings().getTextZoom();
        activity.findViewById(R.id.menu_size_plus).performClick();
        assertEquals(3, OnboardingTracker.getFontSize(activity));
        assertTrue(web(page(activity)).getSettings().getTextZoom() > zoom);
    }

    @Test
    public void paidArticleIsLockedForAnUnsubscribedUserAndBuyOpensThePurchase() throws Exception {
        // the newsroom marks the home list's second article as paid (flag 4)
        post("/articles/0", "{\"id\":104,\"flag\":4}");
        // Row 1 is the article just posted as paid.
        final ArticleActivity activity = openRow(1);
        final ArticlePageView page = page(activity);
        // The body must be loaded before the check, because isShown needs the button and every
        // ancestor to be visible.
        bodyLoaded(activity, page);
        final View buy = page.findViewById(R.id.lock_button);
        assertTrue(buy.isShown());
        buy.performClick();
        assertEquals(PurchaseActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Where the body's link sends the user: the started screen, or action and address. */
    static String follow(ArticleActivity activity, String url) {
        final WebView web = web(page(activity));
        // Returning true means the reader handles the link itself and the WebView does not
        // navigate; started then reads the intent the reader launched.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return DrawerTest.started(activity);
    }

    @Test
    public void bodyLinksGoWhereTheReaderSendsThem() throws Exception {
        final ArticleActivity activity = openRow(0);
        // The custom schemes carry an id: an article id opens another reader, a photo id the
        // gallery and a video id the YouTube screen.
        assertEquals(ArticleActivity.class.getName(), follow(activity, "cnc-article:103"));
        assertEquals(PhotoGalleryActivity.class.getName(), follow(activity, "photo:2"));
        assertEquals(YouTubeActivity.class.getName(), follow(activity, "youtube:dQw4w9WgXcQ"));
        // On the publisher's own addresses, the path or host picks a native screen: the online
        // feed, a web view for live transcripts, the issue list for the e-paper, and the player
        // for an .m3u8 stream.
        assertEquals(FeedActivity.class.getName(), follow(activity, "https://www.news-daily.example/aplikace/online/7"));
        assertEquals(WebViewActivity.class.getName(), follow(activity, "https://www.news-daily.example/online-prenosy?match=3311"));
        assertEquals(IssueListActivity.class.getName(), follow(activity, "https://games.news-daily.example/epaper"));
        assertEquals(VideoPlayerActivity.class.getName(), follow(activity, "https://stream-cdn.example/live/kanal.m3u8"));
        // Any other address leaves the app as ACTION_VIEW, which started reports as the action
        // followed by the address.
        assertEquals(Intent.ACTION_VIEW + " https://www.publisher.example/akce", follow(activity, "https://www.publisher.example/akce"));
    }
}
