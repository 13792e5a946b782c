package cz.dornetix.isport;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cz.dornetix.isport.model.Feed;
import cz.dornetix.isport.ui.ItemSelector;
import cz.selratec.iSport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The live feed of an article: opened from the article's feed card, its posts, pull to refresh,
 * load more and the flag and commentator filters.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends AppTestBase {

    static FeedActivity openFeed() throws Exception {
        final ArticleActivity article = ArticleExtrasTest.open(DrawerTest.openMain(), "Sparta porazila Slavii v derby 2:1");
        final View card = ArticleExtrasTest.page(article).findViewById(R.id.feed_selector);
        assertTrue(card.getHeight() > 0);
        card.performClick();
        return (FeedActivity) boot(Shadows.shadowOf(article).getNextStartedActivity());
    }

    /** The newsroom posts 22 more after the served 5, number importantFrom and later flagged important. */
    static void postMore(int importantFrom) throws Exception {
        for (int i = 1; i <= 22; i++) {
            post("/feed/7", "{\"id\":" + (8000 + i) + ",\"time\":1797390000,\"html\":\"<p>Příspěvek " + i
                    + "</p>\",\"commentator\":" + (i % 2 + 1) + (i >= importantFrom ? ",\"flag\":[\"important\"]" : "") + "}");
        }
    }

    static List<Integer> ids(List<Feed.Post> posts) {
        final List<Integer> out = new ArrayList<>();
        for (Feed.Post post : posts) {
            out.add(post.id);
        }
        return out;
    }

    /** The user scrolls to the end of the list, where the loader row asks for the next page. */
    static void scrollToEnd(FeedActivity feed) throws Exception {
        feed.recyclerView.scrollToPosition(feed.adapter.getItemCount() - 1);
        settle();
    }

    /** Picks the item of the selector's dialog. */
    static void pick(FeedActivity feed, ItemSelector selector, int item) throws Exception {
        selector.textView.performClick();
        feed.getSupportFragmentManager().executePendingTransactions();
        final DialogFragment dialog = (DialogFragment) feed.getSupportFragmentManager().findFragmentByTag("fr_slct");
        ((AlertDialog) dialog.getDialog()).getListView().performItemClick(null, item, item);
        settle();
    }

    @Test
    public void feedCardOpensTheFeedWithItsPosts() throws Exception {
        final FeedActivity feed = openFeed();
        assertEquals("Sparta – Slavia online", ((TextView) feed.findViewById(R.id.title)).getText().toString());
        final JSONArray served = data("feed/7.json", "posts");
        final List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < served.length(); i++) {
            expected.add(served.getJSONObject(i).getInt("id"));
        }
        assertEquals(expected, ids(feed.items));
    }

    @Test
    public void pullToRefreshShowsWhatWasPostedSince() throws Exception {
        final FeedActivity feed = openFeed();
        post("/feed/7", "{\"id\":9006,\"time\":1797396000,\"html\":\"<p>Po zápase</p>\"}");
        final Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.swipeRefresh)).onRefresh();
        settle();
        assertEquals(6, feed.items.size());
        assertEquals(9006, feed.items.get(5).id);
    }

    @Test
    public void loadMoreAppendsTheNextPageUntilTheLast() throws Exception {
        postMore(23);
        final FeedActivity feed = openFeed();
        assertEquals(20, feed.items.size());
        scrollToEnd(feed);
        assertEquals(27, feed.items.size());
        assertEquals(8022, feed.items.get(26).id);
        // an empty page ends paging: the loader row goes
        scrollToEnd(feed);
        assertEquals(27, feed.adapter.getItemCount());
    }

    @Test
    public void filtersShowTheMatchingPostsOfEveryPage() throws Exception {
        postMore(1);
        // eight more of Petra Malá's posts, without a flag, so that hers alone fill more than a page
        for (int i = 1; i <= 8; i++) {
            post("/feed/7", "{\"id\":" + (8100 + i) + ",\"time\":1797390000,\"html\":\"<p>Bez typu " + i + "</p>\",\"commentator\":2}");
        }
        final FeedActivity feed = openFeed();
        pick(feed, feed.flagSelector, 1);
        assertEquals("Důležité", feed.flagSelector.textView.getText().toString());
        assertEquals(20, feed.items.size());
        scrollToEnd(feed);
        assertEquals(23, feed.items.size());

        // the commentator filter goes with the flag, picked while the next page still loads: Petra
        // Malá's important posts
        feed.recyclerView.scrollToPosition(feed.adapter.getItemCount() - 1);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        pick(feed, feed.commentatorSelector, 1);
        final List<Integer> expected = new ArrayList<>();
        for (int i = 1; i <= 22; i += 2) {
            expected.add(8000 + i);
        }
        assertEquals(expected, ids(feed.items));

        // clearing the flag leaves the commentator alone: all her posts, over two pages
        feed.flagSelector.clearButton.performClick();
        settle();
        expected.add(0, 9002);
        expected.add(0, 9004);
        for (int i = 1; i <= 8; i++) {
            expected.add(8100 + i);
        }
        assertEquals(expected.subList(0, 20), ids(feed.items));
        scrollToEnd(feed);
        assertEquals(expected, ids(feed.items));
    }
}
