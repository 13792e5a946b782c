/*
 * Shows a list of articles, passed in the launching intent, as a swipeable ViewPager. The list has
 * an "art" extra for the start index, and the position survives recreation through saved state.
 * With more than one article, the adapter reports 200 pages per article and starts in the middle,
 * so each pager position is mapped back to an article by modulo. The first page is inflated into
 * R.id.content in onCreate, kept in currentPage, and moved into the pager when the adapter first
 * asks for that article. Lifecycle, font size and ad refresh calls are forwarded to the page views
 * currently attached to the pager. Link clicks from pages are routed in shouldOpenUrl. Request
 * code 7000 chains screens, so a RESULT_OK from a child finishes this screen too.
 */
package cz.dornetix.isport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import wc.AdBanner;

import yc.BaseActivity;
import base.InsetsListener;

import attachment.AttachmentInfo;

import cd.Analytics;
import cd.ArticleFormat;
import cd.Api;
import cd.AdConfig;
import cd.Connectivity;
import cd.EventTracker;
import common.FeatureFlags;
import cd.OnboardingTracker;
import cd.SubscriptionUtils;

import com.google.android.material.appbar.AppBarLayout;

import cz.dornetix.isport.model.Article;
import cz.dornetix.isport.model.Feed;
import cz.dornetix.isport.model.PhotoGallery;
import cz.dornetix.isport.model.Video;
import cz.dornetix.isport.ui.ArticleLock;
import cz.dornetix.isport.ui.ArticleMenu;
import cz.dornetix.isport.ui.ArticlePageView;
import cz.selratec.iSport.R;

import ed.AdLoader;
import loader.VideoUrlLoader;

import fd.ActivityUtils;
import fd.AsyncLoadTask;

import id.PlayerPanel;

import io.onthe.media.sdk.IoSdkStandartEvents;

import java.util.ArrayList;

/**
 * Receives callbacks from each page view, the floating menu, the purchase lock and connectivity
 * changes, and turns them into navigation or state changes for the current article.
 */
public class ArticleActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
	ArticlePageView.ArticleListener,
	ArticleMenu.MenuListener,
	ArticleLock.PurchaseListener,
	Connectivity.ConnectivityListener
{
	public ViewPager pager;
	/**
	 * Page built in onCreate before the adapter runs; instantiateItem adopts it once for the
	 * current article's index and then sets this to null.
	 */
	public ArticlePageView currentPage;
	/**
	 * Modulus for every pager-position-to-article mapping; onCreate finishes before setting it
	 * when the list is empty, so later code never divides by zero.
	 */
	public int articleCount;
	public ArrayList<Article> articles;
	/**
	 * Created once in onCreate, handed to every page through setupViews, and asked first whenever
	 * back is pressed.
	 */
	public PlayerPanel panels;
	public ArticleMenu articleMenu;
	public AdBanner leaderboardAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_article);

		pager = (ViewPager) findViewById(R.id.view_pager);

		setupInsets(findViewById(R.id.activity_article));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setupActionBar(getSupportActionBar());

		articleMenu = findViewById(R.id.article_menu);
		articleMenu.init();
		articleMenu.setListener(this);
		articleMenu.setFontSize(OnboardingTracker.getFontSize(this));

		panels = PlayerPanel.create(findViewById(R.id.content_panel), findViewById(R.id.video_panel), this);

		Intent intent = getIntent();
		int artIndex = intent.getIntExtra("art", 0);
		if (savedInstanceState != null) {
			// The saved value is already wrapped to an article index by onSaveInstanceState, so it
			// can be used directly below.
			artIndex = savedInstanceState.getInt("art", artIndex);
		}
		articles = intent.getParcelableArrayListExtra("rel");
		// Returning here matters: articleCount would stay 0 and every later wrapIndex would divide
		// by zero.
		if (articles == null || articles.size() <= 0) {
			finish();
			return;
		}
		articleCount = articles.size();

		pager.setAdapter(new PageAdapter());
		pager.setOffscreenPageLimit(1);

		if (articleCount > 1) {
			// Starts halfway through the 200-per-article range so the user can swipe about 100
			// full cycles either way; 5 articles with index 2 give item 502 of 1000.
			pager.setCurrentItem(articleCount * 100 + artIndex);
		} else {
			pager.setCurrentItem(artIndex);
		}
		// Registered after the initial setCurrentItem, so that jump does not reach onPageSelected;
		// the starting article is tracked once, at the end of onCreate.
		pager.addOnPageChangeListener(this);
		Article article = articles.get(artIndex);
		// the first page is shown before the adapter creates it
		ViewGroup parent = (ViewGroup) findViewById(R.id.content);
		// Inflated into R.id.content so the article appears immediately; instantiateItem later
		// moves this same view into the pager instead of inflating a duplicate.
		ArticlePageView articlePageView = createPageView(article, parent);
		parent.addView(articlePageView);
		currentPage = articlePageView;

		articleMenu.setArticleSaved(Api.getInstance().isSaved(article));

		loadLeaderboardAd();

		trackArticle(article);
	}

	@Override
	public void onInsetsChanged(int top, int navBarBottom) {
		// The top inset becomes the app bar's top margin, and the pager gets the same value as
		// bottom padding.
		super.onInsetsChanged(top, navBarBottom);

		AppBarLayout appBar = findViewById(R.id.appbar_layout);
		ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) appBar.getLayoutParams();
		mp.topMargin = top;

		pager.setPadding(0, 0, 0, top);
	}

	/**
	 * Called from onCreate for the first article and from onPageSelected for each later one; sends
	 * the same article to three tracking sinks.
	 */
	public final void trackArticle(Article article) {
		Analytics.logContent("article", article.getArticleIdString(), article.getTitle());
		EventTracker.trackScreen("Article (" + article.getArticleId() + "): " + article.getTitle(), this);
		Analytics.logReadProgress(article, IoSdkStandartEvents.PAGE_VIEWS_EVENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_article, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_menu) {
			showContextMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the floating article menu and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (articleMenu.isOpen()) {
				articleMenu.animateHide();
			} else {
				showContextMenu();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		// Menu key events go straight to onKeyDown or onKeyUp by action, so the toggle above runs;
		// all other keys take the normal dispatch.
		if (code == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				return onKeyDown(event.getKeyCode(), event);
			} else {
				return onKeyUp(event.getKeyCode(), event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with removeListener in onPause, so connectivity callbacks arrive only while this
		// screen is resumed.
		Connectivity.getInstance().addListener(this);

		// Re-checks ad visibility on each resume, since the subscription state may have changed on
		// another screen.
		updateBrandView();

		// Only views currently attached to the pager are reached; with an offscreen limit of 1
		// that is the current page and its neighbours.
		if (pager != null && pager.getAdapter() != null) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View childAt = pager.getChildAt(i);
				if (childAt instanceof ArticlePageView) {
					((ArticlePageView) childAt).onResume();
				}
			}
		}

		App.setCurrentScreen(ArticleActivity.class.getName());
		Analytics.logScreen("Article", this);
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// Makes the pager visible 100 ms after resume processing completes.
		pager.postDelayed(() -> showPager(), 100L);
	}

	@Override
	public void onPause() {
		super.onPause();

		Connectivity.getInstance().removeListener(this);

		if (pager != null && pager.getAdapter() != null) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View childAt = pager.getChildAt(i);
				if (childAt instanceof ArticlePageView) {
					((ArticlePageView) childAt).onPause();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// leaderboardAd is set only when the feature flag is on and AdLoader returned a banner.
		if (leaderboardAd != null) {
			leaderboardAd.onDestroy();
		}

		if (pager != null && pager.getAdapter() != null) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View childAt = pager.getChildAt(i);
				if (childAt instanceof ArticlePageView) {
					((ArticlePageView) childAt).onDestroy();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the article index rather than the raw pager position: item 502 with 5 articles is
		// saved as 2.
		outState.putInt("art", wrapIndex(pager.getCurrentItem()));
	}

	@Override
	public void onBackPressed() {
		// Back closes things in order: the player panels first, then an open menu, and only then
		// the normal back behaviour, if the activity is still alive.
		if (!panels.handleBack()) {
			if (articleMenu.isOpen()) {
				articleMenu.animateHide();
			} else {
				if (ActivityUtils.isAlive(this)) {
					super.onBackPressed();
				}
			}
		}
	}

	public final int wrapIndex(int index) {
		// Maps a virtual pager position to an article index, for example 502 % 5 = 2; requires
		// articleCount > 0.
		return index % articleCount;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int pagerIndex) {
		int position = wrapIndex(pagerIndex);
		Article article = articles.get(position);
		articleMenu.setArticleSaved(Api.getInstance().isSaved(article));

		trackArticle(article);

		// Each page's tag holds the raw pager position set in instantiateItem. Comparing it with
		// the raw pagerIndex marks exactly one page visible, even when two attached pages show the
		// same article.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View childAt = pager.getChildAt(i);
			if (childAt instanceof ArticlePageView) {
				ArticlePageView view = (ArticlePageView) childAt;
				view.setVisible(((Integer) view.getTag()).intValue() == pagerIndex);
			}
		}
	}

	@Override
	public void onShare() {
		// Shares the article at the current position; the chooser gets the title as both title and
		// subject, and the text built by Api.
		int position = wrapIndex(pager.getCurrentItem());
		Article article = articles.get(position);

		Bundle params = Analytics.articleParams(article);
		Analytics.logEvent("article_share", params);

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TITLE, article.getTitle());
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, Api.getShareText(article));
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_article)));
	}

	public final void showPager() {
		pager.setVisibility(View.VISIBLE);
	}

	/**
	 * Same modulo mapping as wrapIndex, written inline.
	 */
	public final Article getCurrentArticle() {
		int position = pager.getCurrentItem();
		position = position % articleCount;
		return articles.get(position);
	}

	/**
	 * Toggles the menu; it also hides if the toolbar anchor is not found. When shown, x comes from
	 * a dimen and y is the anchor's bottom on screen minus a dimen offset, for example top 80 +
	 * height 56 - 10 = 126.
	 */
	public void showContextMenu() {
		View anchor = findViewById(R.id.action_menu);
		if (!articleMenu.isOpen() && anchor != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			int x = (int) getResources().getDimension(R.dimen.context_menu_x);
			int y = location[1] + anchor.getMeasuredHeight()
				- (int) getResources().getDimension(R.dimen.context_menu_y);
			articleMenu.setMargins(x, y);
			articleMenu.show();
		} else {
			articleMenu.animateHide();
		}
	}

	/**
	 * Tests schemes and hosts in a fixed order, and every path returns true. The four custom
	 * schemes always return once matched. A host branch whose parsing throws or finds no ID falls
	 * through to later checks and finally to openDeepLink or openUrl.
	 */
	@Override
	public boolean shouldOpenUrl(String url) {

		if (url.startsWith("youtube:")) {
			// special case for local youtube videos
			String ytid = url.substring(8);
			YouTubeActivity.launchYouTube(ytid, this);
			return true;
		}
		if (url.startsWith("cnc-video:")) {
			// special case for local videos
			String ref = url.substring(10);
			Article article = getCurrentArticle();
			Video video = article.findVideoByText(ref);
			if (video != null) {
				onVideoOpen(video);
			}
			return true;
		}
		if (url.startsWith("cnc-article:")) {
			// special case for local articles
			String ref = url.substring(12);
			Article article = getCurrentArticle();
			Article relatedArticle = article.findRelatedArticle(ref);
			// Prefers opening inside the current article's related list, so swiping continues
			// through that list; otherwise the ref is parsed as an article ID, and a non-numeric
			// ref is swallowed.
			if (relatedArticle != null && article.getRelatedArticles() != null) {
				onRelatedArticleClick(article.getRelatedArticles().indexOf(relatedArticle),
					article.getRelatedArticles());
			} else {
				try {
					openSingleArticle(new Article(Integer.parseInt(ref), 2), this);
				} catch (Exception e) {
					// ignore
				}
			}
			return true;
		}
		if (url.startsWith("photo:")) {
			try {
				// The number after "photo:" is one-based, so "photo:3" selects photo 2;
				// Integer.decode also accepts hex and octal forms, and out-of-range values fall
				// back to the first photo.
				int photoIndex = Integer.decode(url.substring(6)) - 1;
				Article article = getCurrentArticle();
				if (article.hasPhotoGallery() && article.getGallery() != null) {
					if (photoIndex < 0 || photoIndex >= article.getGallery().getPhotoCount()) {
						photoIndex = 0;
					}
					onGalleryOpen(article.getGallery(), photoIndex);
				}
			} catch (Exception e) {
				// not important
			}
			return true;
		}
		if (url.contains(".news-daily.example/clanek/")) {
			// article id detection
			try {
				// For ".../clanek/sport/123/title", start points at "sport", idStartPos at "123"
				// and idEndPos at the following slash, giving 123; without a trailing slash
				// idEndPos is -1 and the URL falls through.
				int start = url.indexOf("/clanek/") + 8;
				int idStartPos = url.indexOf("/", start) + 1;
				int idEndPos = url.indexOf("/", idStartPos);
				if (idEndPos > 0) {
					int linkedArticleId = Integer.decode(url.substring(idStartPos, idEndPos));
					if (linkedArticleId > 0) {
						// Only the "mygames" host opens inside this screen as app 2. Other hosts
						// go to ArticleFormat.openUrl.
						int app = url.contains("mygames.news-daily.example") ? 2 : 1;
						if (app == 2) {
							openSingleArticle(new Article(linkedArticleId, app), this);
							return true;
						}
						ArticleFormat.openUrl(url, this);
						return true;
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		if (url.contains(".news-daily.example/aplikace/online/")) {
			try {
				// Everything after "/online/" must be the number, so ".../online/456" gives 456; a
				// trailing slash or query makes decode throw and the URL falls through.
				int start = url.indexOf("/online/") + 8;
				int onlineId = Integer.decode(url.substring(start));
				if (onlineId > 0) {
					FeedActivity.launch(new Feed.FeedInfo(onlineId, null), this);
					return true;
				}
			} catch (Exception e) {
				// ignore
			}
		}
		if (url.contains("mygames.news-daily.example/galerie")) {
			try {
				// Unlike "photo:", the "foto=" value is used as a zero-based index. If "foto=" is
				// missing, indexOf gives -1, so substring starts at 4, decode throws and the URL
				// falls through.
				int start = url.indexOf("foto=") + 5;
				int photoIndex = Integer.decode(url.substring(start));
				Article article = getCurrentArticle();
				if (article.hasPhotoGallery() && article.getGallery() != null) {
					if (photoIndex < 0 || photoIndex >= article.getGallery().getPhotoCount()) {
						photoIndex = 0;
					}
					onGalleryOpen(article.getGallery(), photoIndex);
				}
				// The link is consumed once the index parses, even when the current article has no
				// gallery.
				return true;
			} catch (Exception e) {
				// ignore
			}
		}
		if (url.contains("online-prenosy?match=") || url.contains("online-prenos?match=")) {
			// Everything after "match=", including any further query parameters, is passed on as
			// the match ID.
			int start = url.indexOf("match=") + 6;
			String matchID = url.substring(start);
			WebViewActivity.launchMatch(matchID, null, this);
			return true;
		}
		if (url.contains("games.news-daily.example/epaper")) {

			Intent intent = new Intent(this, IssueListActivity.class);
			// Launched with request 7000, so a RESULT_OK from the issue list also finishes this
			// screen in onActivityResult.
			startActivityForResult(intent, 7000);
			return true;

		}
		if (url.contains("weekly-mag.example/clanek/")) {
			// article id detection
			try {
				int start = url.indexOf("/clanek/") + 8;
				int idStartPos = url.indexOf("/", start) + 1;
				int idEndPos = url.indexOf("/", idStartPos);
				if (idEndPos > 0) {
					int partnerArticleId = Integer.decode(url.substring(idStartPos, idEndPos));
					// The first package in PARTNER_PACKAGES that is installed and has a launch
					// intent gets the article; if none qualifies, the URL falls through to the
					// generic handling.
					for (String packageName : InsetsListener.PARTNER_PACKAGES) {
						if (ActivityUtils.isAppInstalled(packageName, this)) {
							Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
							if (intent != null) {
								intent.putExtra("act", "3");
								intent.putExtra("aid", partnerArticleId);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
								return true;
							}
						}
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		if (url.contains("://") && url.contains(".business-news.example/")) {
			// article id detection
			try {
				// Takes the ID after the last hyphen, so ".../some-title-98765" gives 98765;
				// anything after the digits makes decode throw.
				int start = url.lastIndexOf("-") + 1;
				int businessArticleId = Integer.decode(url.substring(start));
				if (ActivityUtils.isAppInstalled("cz.cni.e15", this)) {
					Intent intent = getPackageManager().getLaunchIntentForPackage("cz.cni.e15");
					if (intent != null) {
						intent.putExtra("act", "3");
						intent.putExtra("aid", businessArticleId);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
						return true;
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		if (url.contains("://www.cars-portal.example/")) {
			// article id detection
			try {
				int start = url.lastIndexOf("-") + 1;
				String carsArticleId = url.substring(start);
				// The ID is checked as a positive number but passed on as the original string.
				if (Integer.parseInt(carsArticleId) > 0) {
					if (ActivityUtils.isAppInstalled("cz.dornetix.auto", this)) {
						Intent intent = getPackageManager().getLaunchIntentForPackage("cz.dornetix.auto");
						if (intent != null) {
							intent.putExtra("article_id", carsArticleId);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							return true;
						}
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		if (url.contains("stream-cdn.example") && url.contains(".m3u8")) {
			// HLS streams on this host play directly as a live video with an empty first Video
			// argument.
			VideoPlayerActivity.launchVideo(new Video("", url), true, getCurrentArticle().getArticleIdString(), this);
			return true;
		}
		// Fallback for every URL no earlier branch consumed.
		if (!ArticleFormat.openDeepLink(url, this)) {
			ArticleFormat.openUrl(url, this);
		}
		return true;
	}

	public void webviewUpdatePressed(View v) {
		ActivityUtils.openStore("com.google.android.webview", this);
		// RESULT_OK lets an article screen that launched this one with request 7000 finish in
		// turn.
		setResult(RESULT_OK);
		finish();
	}

	public void logoPressed(View v) {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Asks each page attached to the pager to check its ad refresh.
	 */
	public final void refreshAds() {
		if (pager != null && pager.getAdapter() != null) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View childAt = pager.getChildAt(i);
				if (childAt instanceof ArticlePageView) {
					((ArticlePageView) childAt).checkRefresh();
				}
			}
		}
	}

	@Override
	public void onAdsRefresh() {
		// Pages are refreshed only for subscribers; the brand view is reconciled in every case.
		if (SubscriptionUtils.isSubscribed(this)) {
			refreshAds();
		}
		updateBrandView();
	}

	/**
	 * Does nothing when ads are not shown or no brand ad unit is configured. Otherwise the brand
	 * banner goes into brand_view, and the leaderboard is loaded into that same view when its flag
	 * is on.
	 */
	public final void loadLeaderboardAd() {
		if (!SubscriptionUtils.showsAds(this)) {
			return;
		}
		AdConfig.AdUnit brandUnit = App.getAds().getAdUnit();
		if (brandUnit != null) {
			ViewGroup brandView = (ViewGroup) findViewById(R.id.brand_view);
			App.getAds().showBanner(brandUnit, brandView, this);

			ActivityUtils.refreshAds(this);

			if (FeatureFlags.isLeaderboardEnabled()) {
				leaderboardAd = AdLoader.load("/NETWORK_CODE/AD_UNIT_PATH", brandUnit, brandView, this);
				if (leaderboardAd != null) {
					leaderboardAd.show();
				}
			}
		}
	}

	/**
	 * Brings brand_view in line with the subscription state. A hidden view that already has
	 * content is just shown again; an empty one triggers a fresh load, and ad-free users get it
	 * hidden.
	 */
	public final void updateBrandView() {
		ViewGroup brandView = (ViewGroup) findViewById(R.id.brand_view);
		if (SubscriptionUtils.showsAds(this)) {
			if (brandView.getVisibility() == View.GONE) {
				if (brandView.getChildCount() > 0) {
					brandView.setVisibility(View.VISIBLE);
				} else {
					loadLeaderboardAd();
				}
			}
		} else {
			if (brandView.getVisibility() != View.GONE) {
				brandView.setVisibility(View.GONE);
			}
		}
	}

	public class PageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			if (articles != null) {
				if (articleCount > 1) {
					// 200 virtual pages per article, for example 5 articles give 1000 positions,
					// so that together with the start at articleCount * 100 the list seems
					// endless. A single article is not wrapped.
					return articleCount * 200;
				}
				return articleCount;
			} else {
				return 0;
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// the page of the current article may already exist from onCreate
			int index = wrapIndex(position);
			ArticlePageView view;
			// The comparison uses article indexes, so the prebuilt page is adopted by whichever
			// position for the current article is instantiated first.
			int currentItem = wrapIndex(pager.getCurrentItem());
			if (currentPage != null && index == currentItem) {
				view = currentPage;
				ViewGroup parent = (ViewGroup) currentPage.getParent();
				if (parent != null) {
					// A view can have only one parent, so it must leave R.id.content before
					// container.addView or that call throws.
					parent.removeView(currentPage);
				}
				// Cleared so the prebuilt view is adopted only once; later pages for this index
				// are inflated fresh.
				currentPage = null;
			} else {
				Article article = articles.get(index);

				view = createPageView(article, container);
			}
			container.addView(view);

			// The raw position, not the article index, is stored; onPageSelected compares against
			// it.
			view.setTag(position);
			view.setVisible(index == currentItem);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ArticlePageView view = (ArticlePageView) object;
			// Pages beyond the offscreen limit are released here and rebuilt by instantiateItem
			// when the user returns to them.
			view.onDestroy();
			container.removeView(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Inflated with the parent for layout parameters but not attached; callers add the view
	 * themselves. The activity is passed as both listener arguments.
	 */
	public final ArticlePageView createPageView(Article article, ViewGroup parent) {
		ArticlePageView articlePageView = (ArticlePageView) getLayoutInflater().inflate(R.layout.article_page, parent, false);
		articlePageView.setupViews(panels, this, this);
		articlePageView.setArticle(article);
		return articlePageView;
	}

	/**
	 * Drops articles that have an external link, then caps the list at 40 around the target.
	 * Example: 100 articles with the target at 70 give items 50 to 89 and index 20; a target at 95
	 * gives items 75 to 99 and index 20.
	 */
	public static void openArticle(int index, ArrayList<Article> articles, Activity activity) {
		// Silently does nothing when launching is not allowed now or the index is out of range.
		if (ArticleFormat.canLaunch(activity) && index >= 0 && index < articles.size()) {
			Article article = articles.get(index);
			if (TextUtils.isEmpty(article.getLink())) {
				ArrayList<Article> newArticles = new ArrayList<>();
				// remove externals
				for (Article a : articles) {
					if (TextUtils.isEmpty(a.getLink())) {
						newArticles.add(a);
					}
				}
				// Uses Article.equals; a -1 result stays negative through the sublist math and
				// aborts the launch below.
				index = newArticles.indexOf(article);
				// recalc index for fragment
				if (newArticles.size() > 40) {
					ArrayList<Article> subList = new ArrayList<>();
					int startIndex = index - 20;
					if (startIndex < 0) {
						startIndex = 0;
					}
					int endIndex = startIndex + 40;
					if (endIndex > newArticles.size()) {
						endIndex = newArticles.size();
					}
					index -= startIndex;
					for (int i = startIndex; i < endIndex; i++) {
						subList.add(newArticles.get(i));
					}
					newArticles = subList;
				}
				if (index < 0) {
					return;
				}
				Intent intent = new Intent(activity, ArticleActivity.class);
				intent.putExtra("art", index);
				intent.putParcelableArrayListExtra("rel", newArticles);
				// Request 7000 ties the new screen into the RESULT_OK finishing chain.
				activity.startActivityForResult(intent, 7000);
			} else {
				String link = article.getLink();
				if (link != null) {
					ArticleFormat.openUrl(link, activity);
				}
			}

		}
	}

	/**
	 * A single article that has a link opens as a URL through openArticle instead of in this
	 * screen.
	 */
	public static void openSingleArticle(Article article, Activity activity) {
		ArrayList<Article> single = new ArrayList<>();
		single.add(article);
		openArticle(0, single, activity);
	}

	// MenuListener

	@Override
	public void onSizeIncrease() {
		int fontSize = OnboardingTracker.getFontSize(this);
		// Font size steps stay within 0 to 4; the new value is saved, shown in the menu and
		// applied to every attached page.
		if (fontSize < 4) {
			fontSize++;
			OnboardingTracker.setFontSize(fontSize, this);
			articleMenu.setFontSize(fontSize);
			for (int i = 0; i < pager.getChildCount(); i++) {
				View childAt = pager.getChildAt(i);
				if (childAt instanceof ArticlePageView) {
					ArticlePageView page = (ArticlePageView) childAt;
					page.setTextSize(fontSize);
				}
			}
		}
	}

	@Override
	public void onSizeDecrease() {
		int fontSize = OnboardingTracker.getFontSize(this);
		// Lower bound of the same 0 to 4 range.
		if (fontSize > 0) {
			fontSize--;
			OnboardingTracker.setFontSize(fontSize, this);
			articleMenu.setFontSize(fontSize);
			for (int i = 0; i < pager.getChildCount(); i++) {
				View childAt = pager.getChildAt(i);
				if (childAt instanceof ArticlePageView) {
					ArticlePageView page = (ArticlePageView) childAt;
					page.setTextSize(fontSize);
				}
			}
		}
	}

	@Override
	public void onSave() {
		int position = wrapIndex(pager.getCurrentItem());
		Article article = articles.get(position);
		// The state before the toggle decides both the Api call and the event name: an article
		// that was saved logs "article_remove".
		boolean saved = Api.getInstance().isSaved(article);
		if (saved) {
			Api.getInstance().removeArticle(article, this);
		} else {
			Api.getInstance().saveArticle(article, this);
		}
		// The menu is re-read from Api rather than assumed, so it shows whatever the save or
		// remove actually produced.
		articleMenu.setArticleSaved(Api.getInstance().isSaved(article));

		Bundle params = Analytics.articleParams(article);
		params.putString("screen", "article");
		Analytics.logEvent(saved ? "article_remove" : "article_save", params);
	}

	@Override
	public void onVideoOpen(Video video) {
		String articleId = getCurrentArticle().getArticleIdString();
		// Paid videos need a subscription; videos that already have files play at once, and others
		// first load their URLs in the background.
		if (video.isPaid() && !SubscriptionUtils.isSubscribed(this)) {
			// show premium restriction
			PurchaseActivity.start(this);
		} else if (video.hasFiles()) {
			// play now
			VideoPlayerActivity.launchVideo(video, false, articleId, this);
		} else {
			// load video urls and play
			new VideoUrlLoader(video, articleId, this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
		}
	}

	@Override
	public void onDiscussionRequested(Article article, boolean small) {
		DiscussionActivity.start(article.getDiscussionId(), this);

		Bundle params = Analytics.articleParams(article);
		params.putString("small_button", Boolean.toString(small));
		Analytics.logEvent("discussion_open", params);
	}

	@Override
	public void onPurchaseRequested() {
		PurchaseActivity.start(this);
	}

	@Override
	public void onLoginRequested() {
		SubscriptionUtils.openLogin(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finished with RESULT_OK passes the same result up and closes this screen.
		if (requestCode == 7000 && resultCode == RESULT_OK) {
			setResult(resultCode);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ArticlePageView.ArticleListener

	@Override
	public void onRelatedArticleClick(int pos, ArrayList<Article> articles) {
		// Opens the list supplied by the page, not this activity's own article list.
		openArticle(pos, articles, this);
	}

	@Override
	public void onFeedClick(Feed.Category2 feed) {
		FeedActivity.launch(new Feed.FeedInfo(feed.id, feed.title), this);
	}

	@Override
	public void onGalleryOpen(PhotoGallery gallery, int selectedIndex) {
		PhotoGalleryActivity.startGalleryAtArticle(gallery, selectedIndex, getCurrentArticle().getArticleId(), this);
	}

	@Override
	public void onLinkClick(String url) {
		// Every plain link reported by a page opens as a web video and is logged against the
		// current article.
		WebVideoActivity.launchWebVideo(url, this);
		Analytics.logWebVideo(url, getCurrentArticle().getArticleIdString());
	}

	@Override
	public void onAttachmentClick(AttachmentInfo attachment) {
		// The attachment is wrapped in a Video with ID 0, and its live flag decides how the player
		// treats it.
		VideoPlayerActivity.launchVideo(new Video(0, attachment.getTitle(), attachment.getImage(), attachment.getUrl()),
			attachment.isLive(), getCurrentArticle().getArticleIdString(), this);
	}

	@Override
	public void onArticleOpen(Article article) {
		// Looks for the first article with the same ID in this screen's list; when none matches,
		// nothing opens.
		int index = -1;
		for (int i = 0; i < articleCount; i++) {
			if (articles.get(i).getArticleId() == article.getArticleId()) {
				index = i;
				break;
			}
		}
		if (index >= 0) {
			openArticle(index, articles, this);
		}
	}

}
