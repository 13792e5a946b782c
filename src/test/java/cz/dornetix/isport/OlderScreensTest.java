/*
 * Exercises the cz.selratec.iSport screens one at a time under Robolectric. Each test fetches
 * content through App.getSettings() from the server, launches the activity with the intent extras
 * it reads, and checks views, preferences, dialogs and the hits the server records. start goes
 * through AppTestBase.boot, while open builds and sets up the activity directly, leaving the main
 * looper for the video tests to step by exact durations. Small helpers walk view trees, pick
 * adapter rows by view type and reach pager pages. subscribe drives the billing service into an
 * active subscription before the issue reader is created.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.exoplayer.ExoPlayer;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.youtube.player.YouTubePlayerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import cz.selratec.iSport.ArticleViewActivity;
import cz.selratec.iSport.IssueActivity;
import cz.selratec.iSport.NormalWebViewActivity;
import cz.selratec.iSport.PhotoGalleryActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.VideoExoPlayerActivity;
import cz.selratec.iSport.VideoPlayerActivity;
import cz.selratec.iSport.YouTubeActivity;
import cz.selratec.iSport.billing.AppPrefs;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.PurchaseManager;
import cz.selratec.iSport.fragments.HomepageFragment;
import cz.selratec.iSport.model.Article;
import cz.selratec.iSport.model.CategoryArticlesAdapter;
import cz.selratec.iSport.model.Issue;
import cz.selratec.iSport.ui.ArticlePhotoGalleryView;
import cz.selratec.iSport.ui.ArticleVideoGalleryView;
import cz.selratec.ui.PullToRefreshListView;
import cz.selratec.ui.RepeatingPagedHScrollView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The older version's screens (cz.selratec.iSport), each started directly with the extras its code
 * reads, built from what the older content store loads from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest extends AppTestBase {

    /**
     * Path of the main video on the server; play joins it to server.getUrl(), and the video tests
     * compare the VideoView's URI with the same joined string once the pre-roll is over.
     */
    private static final String VIDEO = "/video/301.mp4";

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fills a fresh list with the articles of the category built from "Fotbal" and "11"; tests
     * depend on its order, such as index 0 being the article the reader opens.
     */
    private static ArrayList<Article> footballArticles() {
        final ArrayList<Article> articles = new ArrayList<>();
        App.getSettings().fetchCategory(new CategoryArticlesAdapter("Fotbal", "11"), articles, context());
        return articles;
    }

    /**
     * Sets the component on the caller's intent, passes it to boot and casts the result; if boot
     * returns another activity type, Class.cast throws ClassCastException.
     */
    private static <T extends Activity> T start(Class<T> type, Intent extras) throws Exception {
        return type.cast(boot(extras.setClass(context(), type)));
    }

    /** Starts a screen without letting the clock run. */
    private static <T extends Activity> T open(Class<T> type, Intent extras) {
        // setup() runs create, start, post-create, resume and visible in one call.
        return Robolectric.buildActivity(type, extras.setClass(context(), type)).setup().get();
    }

    private static <T extends Activity> T play(Class<T> type) {
        // Gives both extras the player screens read: the full URL of VIDEO on the server and a
        // display name.
        return open(type, new Intent().putExtra("video_url", server.getUrl() + VIDEO).putExtra("video_name", "Nájezdy v Třinci"));
    }

    /**
     * A wrong id or a non-text view fails here with NullPointerException or ClassCastException
     * rather than with an assertion message.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(ImageView view) {
        // Only works when the view's drawable is a BitmapDrawable; tests use it to compare bitmap
        // widths and bitmap identity.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The article page shown in the reader's pager page (0 previous, 1 current, 2 next). */
    private static View articlePage(ArticleViewActivity reader, int page) {
        final RepeatingPagedHScrollView pager = reader.findViewById(R.id.article_view_hscrollview);
        // Each pager page holds its own list. The article page is that list adapter's first row,
        // built fresh with no convert view, so it reflects the current data rather than a recycled
        // row.
        final PullToRefreshListView list = pager.getPageView(page).findViewById(R.id.article_listview);
        return list.getCustomAdapter().getView(0, null, list);
    }

    private static String pageTitle(ArticleViewActivity reader, int page) {
        return ((TextView) articlePage(reader, page).findViewById(R.id.articlepage_title)).getText().toString();
    }

    @Test
    public void articleReaderShowsTheStoresArticlesSharesSavesWrapsAndKeepsTheTextSize() throws Exception {
        final ArrayList<Article> articles = footballArticles();
        final ArticleViewActivity reader = start(ArticleViewActivity.class,
                new Intent().putExtra("art", 0).putParcelableArrayListExtra("rel", articles));

        // the full article from the server, its neighbours wrapping around the list
        assertEquals("Slavia vede ligu po výhře v Ostravě", pageTitle(reader, 1));
        assertEquals("Jan Novák, Eva Svobodová", ((TextView) articlePage(reader, 1).findViewById(R.id.articlepage_author)).getText().toString());
        // The article body is loaded into the WebView as data with a base URL, so the shadow's
        // last loadDataWithBaseURL call holds the HTML to search.
        assertTrue(Shadows.shadowOf((android.webkit.WebView) articlePage(reader, 1).findViewById(R.id.article_webview))
                .getLastLoadDataWithBaseURL().data.contains("Oba góly padly ve druhém poločase."));
        // Page 0 shows the last article in the list because the reader wraps around from index 0,
        // and page 2 shows the next one.
        assertEquals("Trenér Plzně prodloužil smlouvu", pageTitle(reader, 0));
        assertEquals("Reprezentace zná soupeře v baráži", pageTitle(reader, 2));

        // settle runs the work started by the save tap before the saved state is read; the unsave
        // tap below is checked without it.
        reader.findViewById(R.id.article_toolbar_save_panel).performClick();
        settle();
        assertTrue(App.getSettings().isArticleSaved(articles.get(0)));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.article_toolbar_saved_panel).getVisibility());
        reader.findViewById(R.id.article_toolbar_saved_panel).performClick();
        assertFalse(App.getSettings().isArticleSaved(articles.get(0)));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.article_toolbar_save_panel).getVisibility());

        // The share handler is called directly with a null view; the dialog's share_other choice
        // starts a chooser whose wrapped EXTRA_INTENT carries the article URL.
        reader.articleSharePressed(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_other).performClick();
        final Intent share = Shadows.shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ContentManager.getArticleUrl(articles.get(0)), share.getStringExtra(Intent.EXTRA_TEXT));

        // a swipe back from the first article wraps around to the last
        ((RepeatingPagedHScrollView) reader.findViewById(R.id.article_view_hscrollview)).goToPage(0, true);
        // drawFrames lets the pager's animated move to page 0 run; afterwards page 1 again holds
        // the article on screen, now the wrapped-around one.
        drawFrames(reader);
        assertEquals("Trenér Plzně prodloužil smlouvu", pageTitle(reader, 1));

        // letterSizePlus is called directly with a null view; the size is read back from AppPrefs
        // to check that it is stored, not only applied to the page.
        reader.letterSizePlus(null);
        assertEquals(3, AppPrefs.getTextSize(context()));
    }

    /**
     * Depth-first walk that gathers the text of every TextView in child order. A TextView's own
     * children are not searched, and views that are neither TextView nor ViewGroup add nothing.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> texts(View view) {
        final List<String> out = new ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    /**
     * Returns a freshly built view for the first row whose adapter view type equals type, or null
     * when no row has it; a later findViewById on that null fails with NullPointerException.
     */
    private static View firstOfType(ListAdapter rows, int type, ViewGroup list) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemViewType(i) == type) {
                return rows.getView(i, null, list);
            }
        }
        return null;
    }

    @Test
    public void homepageShowsEachRowOnceBothGalleryStripsAndTheRightTypeIcons() throws Exception {
        // the older home screen's own host is gone: a plain activity shows it
        final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A bare FragmentActivity hosts HomepageFragment. commitNow attaches the fragment and
        // creates its views at once under android.R.id.content, before settle lets its loads
        // finish.
        final HomepageFragment home = new HomepageFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        settle();

        // every row has a view of its own: the top tabs come once, no ad row is counted without its place
        final PullToRefreshListView list = host.findViewById(R.id.homepage_listview);
        final ListAdapter rows = list.getCustomAdapter();
        final List<View> views = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            views.add(rows.getView(i, null, list));
        }
        // Each row is built with a null convert view, so distinct objects are expected; a smaller
        // HashSet means one view object came back for two positions.
        assertEquals(views.size(), new HashSet<>(views).size());
        // the gallery row holds the photo galleries and the videos
        final View galleries = firstOfType(rows, 5, list);
        assertTrue(texts(galleries).containsAll(List.of("Slavia v Ostravě", "Nájezdy v Třinci")));
        // a gallery article shows the photo icon
        final View topNews = firstOfType(rows, 2, list);
        assertEquals("Reprezentace zná soupeře v baráži", texts(topNews).get(0));
        assertEquals(View.VISIBLE, topNews.findViewById(R.id.articlerow_icon_photo).getVisibility());
        assertEquals(View.INVISIBLE, topNews.findViewById(R.id.articlerow_icon_video).getVisibility());

        // a pull to refresh rebuilds the strips; the cells it dropped load nothing more
        final ImageView dropped = ((ViewGroup) ((ViewGroup) galleries).getChildAt(0)).findViewById(R.id.horizontalphotogalerycell_imageview);
        final Bitmap shown = bitmap(dropped);
        // With the memory cache cleared, any reload would decode a new Bitmap, so assertSame shows
        // the dropped cell loaded nothing after the refresh.
        App.getMemoryCache().clearMemory();
        list.setRefreshing();
        settle();
        assertSame(shown, bitmap(dropped));

        // the football tab: a video article shows the video icon; a second press within the hour keeps the list
        home.topTabPressed(1);
        // Tab 1 shows the category list with id category_1_listview; settle lets its articles load
        // before row 3 is read.
        settle();
        final PullToRefreshListView football = host.findViewById(R.id.category_1_listview);
        final View video = football.getCustomAdapter().getView(3, null, football);
        assertEquals("Trenér Plzně prodloužil smlouvu", texts(video).get(0));
        assertEquals(View.VISIBLE, video.findViewById(R.id.articlerow_icon_video).getVisibility());
        assertEquals(View.INVISIBLE, video.findViewById(R.id.articlerow_icon_photo).getVisibility());
        home.topTabPressed(1);
        // The count is read with no settle after the second press, so 5 rows means the list the
        // first press loaded is still in place.
        assertEquals(5, football.getCustomAdapter().getCount());
    }

    @Test
    public void articleGalleryStripsShowingTheOfflineNoticeTakeATap() {
        // bound while offline, tapped once a refresh is pending again
        final LayoutInflater inflater = LayoutInflater.from(context());
        // The strips are inflated without a parent and set up by hand, initScrollView before the
        // null gallery, which leaves each showing its offline notice.
        final ArticlePhotoGalleryView photos = (ArticlePhotoGalleryView) inflater.inflate(R.layout.articlephotogaleryview, null);
        photos.initScrollView();
        photos.setPhotoGallery(null);
        final ArticleVideoGalleryView videos = (ArticleVideoGalleryView) inflater.inflate(R.layout.articlevideogaleryview, null);
        videos.initScrollView();
        videos.setVideoGallery(null, null);
        for (ViewGroup strip : List.of(photos, videos)) {
            // Child 1 of the strip's first child is the scroll area holding the notice; a down and
            // an up at the same point 10 ms apart make a tap.
            final View scroll = ((ViewGroup) strip.getChildAt(0)).getChildAt(1);
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // After the taps each strip still holds just the offline string, so the tap neither threw
        // nor replaced the notice.
        assertEquals(List.of(context().getString(R.string.no_photogallery_offline)), texts(((ViewGroup) photos.getChildAt(0)).getChildAt(1)));
        assertEquals(List.of(context().getString(R.string.no_videogallery_offline)), texts(((ViewGroup) videos.getChildAt(0)).getChildAt(1)));
    }

    @Test
    public void photoGalleryPagesToTheIndexAndClosesOnASwipeDown() throws Exception {
        final Article article = footballArticles().get(0);
        // The test expects 0 from loadArticle before using the gallery, which is taken from the
        // fully loaded article rather than the list entry.
        assertEquals(0, App.getSettings().loadArticle(article, false, context()));
        final PhotoGalleryActivity gallery = start(PhotoGalleryActivity.class,
                new Intent().putExtra("gallery", article.getPhotoGallery()).putExtra("index", 1));

        // index is zero-based, so 1 selects the second of two photos, shown as "2 / 2".
        assertEquals("2 / 2", text(gallery, R.id.gallery_photo_index));
        final ViewPager pager = gallery.findViewById(R.id.view_pager);
        // The pages are found by their position tag, so tag 1 is the page of the second photo.
        final View page = pager.findViewWithTag(1);
        assertEquals("Pražští fanoušci v Ostravě", ((TextView) page.findViewById(R.id.photo_desc)).getText().toString());
        final PhotoView photo = page.findViewById(R.id.photo_view);
        assertEquals(320, bitmap(photo).getWidth());

        // A drag straight down from y 100 to y 500 over 20 ms, with x fixed at 200, is the swipe
        // the gallery closes on.
        final long t = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 500, 0));
        assertTrue(gallery.isFinishing());
    }

    /** The store reports a purchase (the test's own call), and the app refreshes the subscription. */
    private static void subscribe(Activity activity) throws Exception {
        ((cz.selratec.iSport.App) activity.getApplication()).attachActivity(activity);
        // Idling the main looper runs whatever attachActivity posted before the owned purchase is
        // set.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        IInAppBillingService.Stub.setOwnedPurchase("1m_sport_sub", "token-12");
        // The finally clears the owned purchase, so a refresh that throws cannot leave it set for
        // the rest of the test.
        try {
            PurchaseManager.refreshSubscription(true, activity);
        } finally {
            IInAppBillingService.Stub.setOwnedPurchase(null, null);
        }
        assertTrue(PurchaseManager.isSubscriptionActive(activity));
    }

    private static PhotoView issuePage(IssueActivity reader) {
        final ViewPager pager = reader.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The shown page is the PhotoView child whose left edge equals the pager's scroll
            // offset; other pages sit at other offsets.
            if (pager.getChildAt(i) instanceof PhotoView && pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (PhotoView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void issueReaderPagesADownloadedIssueAndKeepsThePage() throws Exception {
        final ArrayList<Issue> issues = new ArrayList<>();
        assertEquals(0, App.getSettings().fetchIssues(true, issues, context()));
        final Issue issue = issues.get(0);
        assertEquals(0, App.getSettings().downloadIssue(issue, context()));
        final Intent intent = new Intent(context(), IssueActivity.class).putExtra("iss", issue);

        ActivityController<IssueActivity> controller = Robolectric.buildActivity(IssueActivity.class, intent);
        // The subscription is made active on the activity before it is created, because the reader
        // finishes at once without one, as the unsubscribed test shows.
        subscribe(controller.get());
        IssueActivity reader = controller.setup().get();
        settle();
        assertEquals("1 / 3", text(reader, R.id.issue_page));
        assertEquals(300, bitmap(issuePage(reader)).getWidth());
        ((ViewPager) reader.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        assertEquals("2 / 3", text(reader, R.id.issue_page));
        // The first reader is torn down fully so that the page it was on, the second, is kept for
        // the next one.
        controller.pause().stop().destroy();

        // a tablet on its side shows two pages a spread, opening on the kept page
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        // A new activity on the same intent. The label "2–3 / 3" shows the kept page opening as
        // the left half of a two-page spread.
        reader = Robolectric.buildActivity(IssueActivity.class, intent).setup().get();
        settle();
        assertEquals("2–3 / 3", text(reader, R.id.issue_page));
        assertEquals(2400, bitmap(issuePage(reader)).getWidth());
    }

    @Test
    public void issueReaderRefusesAnUnsubscribedUser() throws Exception {
        final ArrayList<Issue> issues = new ArrayList<>();
        App.getSettings().fetchIssues(true, issues, context());
        // Refreshing with nothing owned leaves the subscription inactive, so IssueActivity
        // finishes during setup.
        PurchaseManager.refreshSubscription(true, context());
        final IssueActivity reader = open(IssueActivity.class, new Intent().putExtra("iss", issues.get(0)));
        assertTrue(reader.isFinishing());
    }

    /** Plays a first video, which has no pre-roll yet; closing it loads the ads for the next one. */
    private static void playAVideoFirst(Class<? extends Activity> player) throws Exception {
        final Activity first = play(player);
        assertEquals(View.GONE, first.findViewById(R.id.button_ad_click).getVisibility());
        // onBackPressed closes the first player; settle runs the work this starts, so the next
        // play finds its pre-roll ready.
        first.onBackPressed();
        settle();
    }

    /** The pre-roll's tracking hits at the server, sorted. */
    private static List<String> adEvents() throws Exception {
        // Waits for two hits because a finished pre-roll reports its start and then how it ended;
        // sorting removes any dependence on arrival order.
        settleUntil(() -> server.getOlder().getKept("ads/video/1").size() >= 2);
        final List<String> events = new ArrayList<>();
        for (JSONObject hit : server.getOlder().getKept("ads/video/1")) {
            events.add(hit.optString("event"));
        }
        Collections.sort(events);
        return events;
    }

    @Test
    public void exoPlayerPlaysThePreRollWithSkipAfterSevenSecondsThenTheVideo() throws Exception {
        playAVideoFirst(VideoExoPlayerActivity.class);
        final VideoExoPlayerActivity player = play(VideoExoPlayerActivity.class);
        // idle runs the tasks due now without moving the clock, so the countdown is seen in its
        // state at time zero.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, player.findViewById(R.id.button_ad_click).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.button_skip).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.skip_duration).getVisibility());
        // At 6 seconds skip is still hidden; after 2 more, 8 in all, it shows, which brackets a
        // 7-second point checked once a second.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, player.findViewById(R.id.button_skip).getVisibility());
        // the countdown looks once a second
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, player.findViewById(R.id.button_skip).getVisibility());

        player.findViewById(R.id.button_skip).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Skipping records "close", while an ad that plays out records "complete"; both come with
        // "start".
        assertEquals(List.of("close", "start"), adEvents());
        assertEquals(View.GONE, player.findViewById(R.id.button_ad_click).getVisibility());
        // the video's controls come with a tap, as they did not during the ad
        player.findViewById(R.id.exoplayer_root).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // One ACTION_DOWN on the root brings up the close button now that the video has replaced
        // the ad.
        assertEquals(View.VISIBLE, player.findViewById(R.id.button_close).getVisibility());
    }

    @Test
    public void exoPlayerGoesOnToTheVideoWithNoSkipWhenTheAdEndsEarly() throws Exception {
        playAVideoFirst(VideoExoPlayerActivity.class);
        final VideoExoPlayerActivity player = play(VideoExoPlayerActivity.class);
        // Three seconds in, short of the seven-second skip point.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the ad ends before the skip point, as the player reports it
        player.onPlayerStateChanged(true, ExoPlayer.STATE_ENDED);
        // Eight more seconds pass the seven-second point, yet skip stays gone because the ad has
        // already ended.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.GONE, player.findViewById(R.id.button_skip).getVisibility());
        assertEquals(List.of("complete", "start"), adEvents());
    }

    @Test
    public void videoPlayerPlaysThePreRollWithSkipAfterSevenSecondsThenTheVideo() throws Exception {
        playAVideoFirst(VideoPlayerActivity.class);
        final VideoPlayerActivity player = play(VideoPlayerActivity.class);
        final VideoView video = player.findViewById(R.id.videoview);
        // While the pre-roll runs, the VideoView is loaded with the ad file, not VIDEO.
        assertEquals(server.getUrl() + "/video/preroll.mp4", Shadows.shadowOf(video).getVideoURIString());
        // the media plays: prepared, then seven seconds in
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Prepared at position 0, the countdown shows the full seven seconds.
        assertEquals("Reklamu přeskočíte za 7 s", text(player, R.id.skip_duration));
        // Seeking to 7000 ms puts the ad at the skip point; one second of clock lets the countdown
        // tick and show the button.
        video.seekTo(7000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, player.findViewById(R.id.button_skip).getVisibility());

        player.findViewById(R.id.button_skip).performClick();
        // Skipping switches the same VideoView to the main video's URL.
        assertEquals(server.getUrl() + VIDEO, Shadows.shadowOf(video).getVideoURIString());
        assertEquals(List.of("close", "start"), adEvents());
    }

    @Test
    public void videoPlayerGoesOnFromAnAdThatEndsEarlyAndClosesOnOneThatFails() throws Exception {
        playAVideoFirst(VideoPlayerActivity.class);
        final VideoPlayerActivity player = play(VideoPlayerActivity.class);
        VideoView video = player.findViewById(R.id.videoview);
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Three seconds in, then the ad completes early, before the skip point.
        video.seekTo(3000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the ad ends before the skip point; the video plays past seven seconds
        Shadows.shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(server.getUrl() + VIDEO, Shadows.shadowOf(video).getVideoURIString());
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(null);
        // The main video is prepared and moved past 7000 ms to check that the skip countdown no
        // longer applies to it.
        video.seekTo(8000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, player.findViewById(R.id.button_skip).getVisibility());
        assertEquals(List.of("complete", "start"), adEvents());
        player.onBackPressed();
        settle();

        // the next ad fails; as the view does, an error left unhandled completes the playback
        final ActivityController<VideoPlayerActivity> next = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(context(), VideoPlayerActivity.class).putExtra("video_url", server.getUrl() + VIDEO)).setup();
        // Looked up again because the new activity has its own VideoView.
        video = next.get().findViewById(R.id.videoview);
        Shadows.shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Completion is called by hand only when onError returns false, that is, when the player
        // leaves the error unhandled.
        if (!Shadows.shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)) {
            Shadows.shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
        // The URI stays on the pre-roll: the failed ad does not move on to the main video but
        // raises a dialog instead.
        assertEquals(server.getUrl() + "/video/preroll.mp4", Shadows.shadowOf(video).getVideoURIString());
        // Confirming the dialog and idling lets the player finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.get().isFinishing());
        // closed, its countdown stops
        next.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Duration.ZERO from getNextScheduledTaskTime means nothing is left queued, so the
        // destroyed player left no repeating countdown behind.
        assertEquals(Duration.ZERO, Shadows.shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void youTubePlayerLoadsTheVideoIdOrTellsItCantBePlayed() throws Exception {
        // the video embedded in the server's article 9001
        final YouTubeActivity player = open(YouTubeActivity.class, new Intent().putExtra("videoId", "Sl4v1aG0lyZ"));
        final YouTubePlayerView view = (YouTubePlayerView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        final List<String> loaded = new ArrayList<>();
        // the player service hands its player to the activity as the library does
        player.onInitializationSuccess(view, loaded::add, false);
        assertEquals(List.of("Sl4v1aG0lyZ"), loaded);

        final YouTubeActivity empty = open(YouTubeActivity.class, new Intent());
        empty.onInitializationSuccess(view, loaded::add, false);
        // Without a videoId extra nothing is loaded, so the list keeps its single entry and an
        // alert with the can't-play string appears instead.
        assertEquals(1, loaded.size());
        assertEquals(context().getString(R.string.video_cant_be_played),
                IntentsTest.dialogText(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void matchPageLoadsSecureLinksInPlaceOpensAppLinksAndDropsLinksNoAppOpens() throws Exception {
        final NormalWebViewActivity page = open(NormalWebViewActivity.class,
                new Intent().putExtra("url", server.getUrl() + "/online-prenosy-aplikace?match=1"));
        final WebView web = page.findViewById(R.id.webview);
        // links followed in the page, as the web view hands them over
        final WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // an app that takes mail links, though the package manager doesn't show it to this app
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:redakce@example.cz"));
        assertEquals("mailto:redakce@example.cz", Shadows.shadowOf(page).getNextStartedActivity().getDataString());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a device; the custom-scheme link below is still consumed but starts nothing.
        Shadows.shadowOf(page.getApplication()).checkActivities(true);
        // false hands an https link back to the web view, which loads it in place.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.isport.cz/zapas/1"));
        assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Derby"));
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
    }
}
