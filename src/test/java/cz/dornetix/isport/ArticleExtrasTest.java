/*
 * Tests what the article page builds from served data by opening articles from the main screen's
 * list and acting on the page as the web engine and the user would. open finds the current tab's
 * list, taps the row with a title, and boots the article screen from the intent that tap started.
 * showBody calls the WebView client and draw listeners by hand so the page adds its content below
 * the body. The page's list is then searched with tapRow and find, which match whole, visible text
 * only. The last test blocks AsyncLoadTask's executor to force a set order of loads around a pause
 * and resume.
 */
package cz.dornetix.isport;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cz.dornetix.isport.model.Article;
import cz.dornetix.isport.ui.ArticlePageView;
import cz.dornetix.isport.ui.FeedView;
import cz.selratec.iSport.R;
import fd.AsyncLoadTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * What the article page reads from the served data: the related articles under the body, the
 * body's video link, the lock's marked text and the discussion of an article with no comments yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ArticleExtrasTest extends AppTestBase {

    /** Taps the row of the main screen's shown list with this title: the article screen it opens, loaded. */
    static ArticleActivity open(MainActivity main, String title) throws Exception {
        // fragmentCache is keyed by pager position, so the current item gives the fragment whose
        // view holds the shown list.
        final View page = main.fragmentCache.get(main.viewPager.getCurrentItem()).getView();
        tapRow(page.findViewById(R.id.recycler_view), title);
        return (ArticleActivity) boot(Shadows.shadowOf(main).getNextStartedActivity());
    }

    /** The page of the article on screen. */
    static ArticlePageView page(ArticleActivity activity) {
        for (int i = 0; i < activity.pager.getChildCount(); i++) {
            final View child = activity.pager.getChildAt(i);
            // Each pager child is tagged with its Integer position; the child whose tag equals the
            // current item is the shown page.
            if (Integer.valueOf(activity.pager.getCurrentItem()).equals(child.getTag())) {
                return (ArticlePageView) child;
            }
        }
        // If no child carries the current position as its tag, the activity's own currentPage is
        // used.
        return activity.currentPage;
    }

    /**
     * Plays the web engine's part, which Robolectric's WebView leaves out: the body page has loaded
     * and the view is drawn with a height. The page then shows what follows the body.
     */
    static ArticlePageView showBody(ArticleActivity activity) throws Exception {
        final ArticlePageView page = page(activity);
        final WebView web = page.findViewById(R.id.article_webview);
        // Robolectric's WebView runs no page, so onPageFinished is called directly on the page's
        // own client.
        Shadows.shadowOf(web).getWebViewClient().onPageFinished(web, "https://news.example/");
        // A bottom 400 px below the top gives the view a nonzero height before the draw listeners
        // fire.
        web.setBottom(web.getTop() + 400);
        web.getViewTreeObserver().dispatchOnDraw();
        settle();
        return page;
    }

    /** A link in the article's body tapped: the web engine hands it to the page's client. */
    static void tapLink(ArticleActivity activity, String url) {
        final WebView web = page(activity).findViewById(R.id.article_webview);
        // true means the page's client handled the link itself instead of letting the WebView load
        // it.
        assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** Scrolls the list until a row shows the text, and taps that row. */
    static void tapRow(RecyclerView list, String text) {
        // A RecyclerView has children only for rows laid out on screen, so each position is
        // scrolled to and its children searched.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            // The main looper is idled 50 ms so the scrolled-to rows get laid out before their
            // children are read.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            for (int i = 0; i < list.getChildCount(); i++) {
                // find searches each row's whole subtree, and the first row that shows the text is
                // clicked.
                if (find(list.getChildAt(i), text) != null) {
                    list.getChildAt(i).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The shown text view with this text under the view, or null. */
    static TextView find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under it can match.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is on the whole text, so a row that only contains the text is not found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // Depth-first: the first match in child order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void relatedArticlesFollowTheBodyAndOpen() throws Exception {
        final ArticleActivity article = open(DrawerTest.openMain(), "Sparta porazila Slavii v derby 2:1");
        final RecyclerView list = showBody(article).findViewById(R.id.recycler_view);

        tapRow(list, article.getString(R.string.related_articles));
        tapRow(list, "Plzeň postoupila do osmifinále poháru");
        final Intent next = Shadows.shadowOf(article).getNextStartedActivity();
        // The next article screen gets the related list under "rel" and the index of the tapped
        // item under "art".
        final ArrayList<Article> related = next.getParcelableArrayListExtra("rel");
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        // The index points into the related list at article 102, the row that was tapped.
        assertEquals(102, related.get(next.getIntExtra("art", -1)).getArticleId());
        assertEquals(2, related.size());
    }

    @Test
    public void videoLinkInTheBodyPlaysVideo301() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        // The article with the video link is listed under the second tab, so that tab is selected
        // and loaded first.
        main.tabLayout.getTabAt(1).select();
        settle();
        final ArticleActivity article = open(main, "Plzeň postoupila do osmifinále poháru");

        tapLink(article, "cnc-video:301");
        final Intent player = Shadows.shadowOf(article).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The number after the link's scheme becomes the player's "viid" extra as a string.
        assertEquals("301", player.getStringExtra("viid"));
        // "vifi" holds a serialized list, two entries long for this video.
        assertEquals(2, ((java.util.List<?>) player.getSerializableExtra("vifi")).size());
    }

    @Test
    public void paidArticleLockShowsTheMarkedWordsBold() throws Exception {
        final ArticleActivity article = open(DrawerTest.openMain(), "Oštěpař překonal osobní rekord");
        final RecyclerView list = showBody(article).findViewById(R.id.recycler_view);
        tapRow(list, "Celý článek jen pro předplatitele");

        final TextView text = find(list, "S předplatným iSport Premium čtete všechny články bez omezení.");
        assertNotNull(text);
        final Spanned spanned = (Spanned) text.getText();
        // The first StyleSpan of the text is taken, and it must cover exactly the product name.
        final StyleSpan bold = spanned.getSpans(0, spanned.length(), StyleSpan.class)[0];
        assertEquals("iSport Premium", spanned.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
    }

    @Test
    public void discussionWithoutCommentsOpensEmptyAndTheFirstCommentStartsIt() throws Exception {
        final MainActivity main = DrawerTest.openMain();
        DrawerTest.tap(main, R.id.menu_login);
        signIn(main, "jan.novak@example.cz", "Sport2026");
        final ArticleActivity article = open(main, "Pardubice vyhrály v prodloužení");
        page(article).findViewById(R.id.button_discussion).performClick();
        final DiscussionActivity discussion = (DiscussionActivity) boot(Shadows.shadowOf(article).getNextStartedActivity());
        // With no comments the empty view stays GONE, and the new comment must not be there before
        // it is sent.
        assertEquals(View.GONE, discussion.emptyView.getVisibility());
        assertNull(find(discussion.recyclerView, "Skvělý obrat v prodloužení!"));

        final EditText input = discussion.findViewById(R.id.comment_input);
        input.setText("Skvělý obrat v prodloužení!");
        discussion.findViewById(R.id.comment_send).performClick();
        settle();
        assertNotNull(find(discussion.recyclerView, "Skvělý obrat v prodloužení!"));
        // The server records the posted text under the article's discussion path, so the app sent
        // it as typed.
        assertEquals("Skvělý obrat v prodloužení!", server.getPosted("/discussion/104").get(0).getString("text"));
    }

    @Test
    public void feedCardFollowsTheFeedThatTheReloadedArticleNames() throws Exception {
        // the article is for signed-in readers, so each return to it loads it again
        post("/article/101", "{\"content\":\"<!--cnc-login-lock--><p>Derby.</p>\"}");
        final MainActivity main = GalleryTest.signedIn();
        tapRow(main.fragmentCache.get(main.viewPager.getCurrentItem()).getView().findViewById(R.id.recycler_view), "Sparta porazila Slavii v derby 2:1");
        final ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        settle();
        // From here the server names feed 8 for this article, so only a reload can show it on the
        // card.
        post("/article/101", "{\"feed\":{\"id\":8,\"title\":\"Ohlasy po derby\"}}");

        // a slow connection: from here the app's loads run one after another
        final ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncLoadTask.EXECUTOR;
        final CountDownLatch first = new CountDownLatch(1);
        final CountDownLatch others = new CountDownLatch(1);
        // Four blocking tasks: the first waits on its own latch and the other three on a shared
        // one.
        for (int i = 0; i < 4; i++) {
            final CountDownLatch gate = i == 0 ? first : others;
            loads.submit(() -> gate.await(1, TimeUnit.MINUTES));
        }
        // Once all four run, any load the app submits waits in the queue behind them.
        while (loads.getActiveCount() < 4) {
            Thread.sleep(5);
        }
        // the reader comes back while the body is still loading, then the body shows and the
        // reader scrolls to the feed card
        controller.pause().resume();
        final RecyclerView list = showBody(controller.get()).findViewById(R.id.recycler_view);
        FeedView card = null;
        for (int position = 0; card == null; position++) {
            list.scrollToPosition(position);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i) instanceof FeedView) {
                    card = (FeedView) list.getChildAt(i);
                }
            }
        }
        // Releasing one task frees one worker, which then runs the queued loads one at a time.
        first.countDown();
        // The wait ends when the queue is empty and no more than three tasks are active, so the
        // freed worker has finished the queued loads.
        while (!loads.getQueue().isEmpty() || loads.getActiveCount() > 3) {
            Thread.sleep(5);
        }
        others.countDown();
        settle();

        // The card shows the feed named by the reloaded article, with a single item in its list.
        assertEquals("Ohlasy po derby", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertEquals(1, card.adapter.getItemCount());
    }
}
