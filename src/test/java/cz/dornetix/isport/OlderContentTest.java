/*
 * Exercises the older package's content store, image cache and subscription check through the
 * static accessors of App, against older endpoints on the server. Offline is simulated by clearing
 * the shadow ConnectivityManager's active network, after which fetches still report an error code
 * but fill their lists from what an earlier online call kept. The content tests chain online
 * fetch, save and a fresh ContentManager that must reload the saved state; the image test chains
 * network load, save to disk, an age cleanup and an offline read; the billing test flips the
 * stubbed store's owned purchase between two refreshes.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.ImageCache;
import cz.selratec.iSport.billing.PurchaseManager;
import cz.selratec.iSport.model.Article;
import cz.selratec.iSport.model.CategoryArticlesAdapter;
import cz.selratec.iSport.model.Match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The older version's content store, image cache and subscription check, through the one
 * Application (cz.selratec.iSport.App under the program's App) against the stand-in server's
 * older endpoints (stubs/data/app_export/...).
 */
@RunWith(RobolectricTestRunner.class)
public class OlderContentTest extends AppTestBase {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static void goOffline() {
        // With no active network the app sees itself offline, although the server still runs.
        final ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static List<String> titles(List<Article> articles) {
        final List<String> out = new ArrayList<>();
        for (Article article : articles) {
            out.add(article.getTitle());
        }
        return out;
    }

    /**
     * The fetch's return code is ignored here; callers that care about it call fetchCategory
     * themselves.
     */
    private static ArrayList<Article> fetchCategory(String id) {
        final ArrayList<Article> articles = new ArrayList<>();
        App.getSettings().fetchCategory(new CategoryArticlesAdapter("Fotbal", id), articles, context());
        return articles;
    }

    @Test
    public void contentStoreFetchesACategoryAndLiveMatchesAndKeepsThemForOffline() {
        final ArrayList<Article> online = fetchCategory("11");
        assertEquals(List.of("Slavia vyhrála v Ostravě a vede tabulku", "Reprezentace zná soupeře v baráži",
                "Trenér Plzně prodloužil smlouvu"), titles(online));
        // The second article of category 11 is served as a photo gallery and must keep that type.
        assertEquals(Article.TYPE_GALLERY, online.get(1).getType());
        final ArrayList<Match> matches = new ArrayList<>();
        assertEquals(0, App.getSettings().fetchLiveMatches(matches, true, context()));
        assertEquals(3, matches.size());

        goOffline();
        final ArrayList<Article> offline = new ArrayList<>();
        // Offline, the fetch returns -3 but still fills the list from the copy kept by the online
        // fetch above, so the titles match.
        final int error = App.getSettings().fetchCategory(new CategoryArticlesAdapter("Fotbal", "11"), offline, context());
        assertEquals(-3, error);
        assertEquals(titles(online), titles(offline));
        final ArrayList<Match> offlineMatches = new ArrayList<>();
        assertEquals(-3, App.getSettings().fetchLiveMatches(offlineMatches, true, context()));
        // Live matches behave the same way: -3 with the three matches kept from the online call.
        assertEquals(3, offlineMatches.size());
    }

    @Test
    public void contentStoreLoadsSavesAndRemovesAnArticle() {
        final ContentManager store = App.getSettings();
        final Article article = fetchCategory("11").get(0);
        // loadArticle fills the detail fields of the listed article in place and returns 0 on
        // success.
        assertEquals(0, store.loadArticle(article, false, context()));
        assertEquals("Slavia vede ligu po výhře v Ostravě", article.getDisplayTitle());
        assertEquals("Jan Novák, Eva Svobodová", article.getAuthor());
        // the embedded YouTube video becomes a link that the reader opens in the player
        assertTrue(article.getSubtitle().contains("druhém poločase.</p><p><a href=\"youtube:Sl4v1aG0lyZ\""));
        assertEquals(2, article.getPhotoGallery().getCount());

        assertTrue(store.saveArticle(article, context()));
        assertTrue(store.isArticleSaved(article));
        // saved for offline reading: listed after a restart of the store, without a connection
        goOffline();
        // A new ContentManager shares no memory with the first, so finding the article after
        // loadCaches shows the saved copy persists beyond the instance.
        final ContentManager restarted = new ContentManager();
        restarted.loadCaches(context());
        final List<Article> saved = restarted.getSavedArticles(context());
        assertEquals(List.of("Slavia vyhrála v Ostravě a vede tabulku"), titles(saved));
        assertEquals("Slavia vede ligu po výhře v Ostravě", saved.get(0).getDisplayTitle());
        assertTrue(saved.get(0).getSubtitle().contains("Oba góly padly ve druhém poločase."));

        // Removal on the restarted store must also clear the saved state that isArticleSaved
        // reports for the original article object.
        restarted.removeArticle(saved.get(0), context());
        assertFalse(restarted.isArticleSaved(article));
        assertTrue(restarted.getSavedArticles(context()).isEmpty());
    }

    @Test
    public void imageCacheLoadsAServedImageAndKeepsASavedOne() throws Exception {
        final String url = server.getUrl() + "/img/photo1.png";
        final ImageView view = new ImageView(context());
        App.getMemoryCache().display(url, view, context());
        // display loads the image asynchronously, so the test waits until a bitmap is set on the
        // view.
        settleUntil(() -> ((BitmapDrawable) view.getDrawable()).getBitmap() != null);

        assertEquals(320, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertTrue(App.getMemoryCache().contains(url));

        // saved on a first run, shown again from disk, then older than the cache's age: kept
        assertTrue(App.getMemoryCache().moveToSaved(url, context()));
        App.getMemoryCache().clearMemory();
        final ImageView again = new ImageView(context());
        App.getMemoryCache().display(url, again, context());
        settleUntil(() -> ((BitmapDrawable) again.getDrawable()).getBitmap() != null);
        assertNotNull(((BitmapDrawable) again.getDrawable()).getBitmap());
        // With cacheMaxAge passed to forget as 1 and a 10 ms sleep, the saved image is older than
        // the age when cleanup runs; the finally block puts the earlier age back for the other
        // tests.
        forget(ImageCache.class, "cacheMaxAge", 1L);
        try {
            Thread.sleep(10);
            App.getMemoryCache().cleanup(context());
        } finally {
            forget(ImageCache.class, "cacheMaxAge", 432000000L);
        }
        goOffline();
        App.getMemoryCache().clearMemory();
        // Offline and with memory cleared, a non-null result can only come from the saved disk
        // copy that survived cleanup.
        assertNotNull(App.getMemoryCache().get(url, context()));
    }

    @Test
    public void subscriptionIsPaidOnlyAfterTheStoreReportsAPurchase() throws Exception {
        final Activity main = launch();
        ((cz.selratec.iSport.App) main.getApplication()).attachActivity(main);
        // settle lets the work started by attaching the activity finish before the subscription is
        // checked.
        settle();

        PurchaseManager.refreshSubscription(true, main);
        // With the stubbed store reporting no purchase, a forced refresh must leave the
        // subscription inactive.
        assertFalse(PurchaseManager.isSubscriptionActive(main));

        IInAppBillingService.Stub.setOwnedPurchase("1m_sport_sub", "token-1");
        try {
            PurchaseManager.refreshSubscription(true, main);
            assertTrue(PurchaseManager.isSubscriptionActive(main));
        } finally {
            // The stub's owned purchase is reset even on failure, so later tests start without a
            // subscription.
            IInAppBillingService.Stub.setOwnedPurchase(null, null);
        }
    }
}
