/*
 * Shows one article as a RecyclerView page: a header view, a WebView body rendered from fetched
 * HTML, an optional paywall or login lock, ads, a feed link and related articles. setupViews must
 * run first, because it inflates these views, creates the adapter and wires the listeners.
 * setArticle then binds the header, starts an ArticleLoadTask and attaches the ArticleAdapter.
 * While a load runs, contentLoaded is true, so buildItems reduces the list to header, body and
 * spacer. showArticle ends the load from the draw listener, onPageFinished or loadWebContent: it
 * clears the flag and rebuilds the full list. ScrollTracker reports reading progress of the body
 * row, and reportOpen logs an open once the page is both visible and articleReady.
 */
package cz.dornetix.isport.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ad.ArticleViewHolder;
import holders.ViewHolders;

import attachment.AttachmentInfo;
import bd.CommentItem;

import cd.Analytics;
import cd.Api;
import cd.ArticleFormat;
import common.FeatureFlags;
import cd.OnboardingTracker;
import cd.SubscriptionUtils;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.button.MaterialButton;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.isport.App;
import cz.dornetix.isport.model.Article;
import cz.dornetix.isport.model.Feed;
import cz.dornetix.isport.model.PhotoGallery;
import cz.dornetix.isport.model.Video;
import cz.dornetix.login.LoginManager;
import cz.dornetix.webview.VideoWebView;
import cz.selratec.iSport.R;

import ed.ItemClickListener;
import ed.AdMobListener;
import ed.RepeaterAds;

import fd.ActivityUtils;
import fd.AsyncLoadTask;
import fd.ImageLoader;

import io.onthe.media.sdk.IoSdkStandartEvents;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

import wc.RepeaterAdView;

import yc.AdTargeting;
import base.InsetsListener;

/**
 * Acts as the FeedView listener (onFeedClicked) and the ArticleLock listener (onLockAttached), and
 * is passed as the parent to FeedView.inflate and RepeaterAds.create.
 */
public class ArticlePageView extends FrameLayout
		implements InsetsListener, ArticleLock.LockListener, FeedView.FeedListener {

	/**
	 * One AdMobView is built per entry in setupViews. Order matters: onCreateViewHolder maps
	 * TYPE_AD_MOBILE_RECTANGLE_2 to index 0 and TYPE_AD_UNDER_ARTICLE to index 1.
	 */
	public static final String AD_UNIT_PATHS[] = new String[] {
			"/YOUR_NETWORK_CODE/YOUR_AD_UNIT/mobile_rectangle_2/article",
			"/YOUR_NETWORK_CODE/YOUR_AD_UNIT/under_article/article"
	};

	/**
	 * Sizes each ad may be filled with; the first entry is also used as the fallback size.
	 */
	public static final AdSize AD_SIZES[] = new AdSize[] {
			InsetsListener.AD_SIZE_DEFAULT, InsetsListener.AD_SIZE_ALTERNATIVE, InsetsListener.AD_SIZE_EXTRA
	};

	/**
	 * Multipliers indexed by the stored font-size setting in setTextSize, so that setting must be
	 * 0 to 4; index 2 leaves sizes unchanged.
	 */
	public static final float TEXT_SCALES[] = new float[] {
			0.7F, 0.85F, 1.0F, 1.15F, 1.3F
	};

	/**
	 * View-type codes for ArticleAdapter rows. The ad codes 100 to 102 form a range that
	 * onBindViewHolder checks, and their offset from 100 selects the AdMobView.
	 */
	private static final int TYPE_ARTICLE = 4;
	private static final int TYPE_ARTICLE_HEADER = 20;
	private static final int TYPE_ARTICLE_BODY = 21;
	private static final int TYPE_HEADER_RELATED = 22;
	private static final int TYPE_LOCK = 23;
	private static final int TYPE_FEED = 30;
	private static final int TYPE_LOGIN_LOCK = 34;
	private static final int TYPE_AD_MOBILE_RECTANGLE_2 = 100;
	private static final int TYPE_AD_UNDER_ARTICLE = 101;
	private static final int TYPE_AD_MAX = 102;
	private static final int TYPE_AD_REPEATER = 103;
	private static final int TYPE_SPACER = 1000;

	/**
	 * Inflated once in setupViews and reused as the only view of their row types; buildItems adds
	 * each of these rows at most once.
	 */
	private View titleView, bodyView, loginLockView;
	private ArticleListener listener;
	private VideoWebView webView;
	/**
	 * Calls onDraw on each draw pass; set only on API 26 and later. When it is present,
	 * onPageFinished leaves showArticle to the draw pass.
	 */
	private ViewTreeObserver.OnDrawListener drawListener;
	private FrameLayout bodyPanel;
	private ProgressBar progressBar;
	private ImageView mainImage, secondaryImage, playIcon, feedIcon;
	private PhotoGalleryView photoGalleryView;
	private View gallerySelector, premiumTag, feedPreview, feedSelector,
			gradientView;
	private Article article;
	private TextView titleText, dateView, perexView, categoryView, authorView, feedText;
	private MaterialButton topDiscussionButton, bodyDiscussionButton;
	LinearLayoutManager layoutManager;

	private ArrayList<AdMobView> adViews;
	private RepeaterAdView repeaterAd;

	RecyclerView recyclerView;

	/**
	 * Set by setVisible; together with articleReady it gates the open report.
	 */
	boolean visible = false;
	/**
	 * True from ArticleLoadTask.onPreExecute until showArticle, that is, while content is being
	 * fetched or rendered.
	 */
	boolean contentLoaded = false;
	/**
	 * Set only when a fetch yields content; setArticle resets it for each new article.
	 */
	boolean articleReady = false;
	/**
	 * Ensures a single article_open event per visible period; setVisible(false) re-arms it.
	 */
	boolean openReported = false;
	/**
	 * Ensures a single premium-lock event per showArticle.
	 */
	boolean premiumLockReported = false;

	private FeedView feedView;

	private ArticleLoadTask loadTask;
	private ArticleLock articleLock;
	private ArticleAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * System font scale, multiplied into the WebView text zoom; stays 1.0 if the setting cannot be
	 * read.
	 */
	private float fontScale = 1.0F;

	private final ScrollTracker scrollTracker = new ScrollTracker();

	// Tracks how far the article body was scrolled and reports reading progress
	private class ScrollTracker {

		/**
		 * Adapter position of the body row; stays -1 until buildItems records it.
		 */
		private int position = -1;
		/**
		 * Y of the body view at the first tracked scroll, used as the 0% baseline; 0 means not yet
		 * captured.
		 */
		private float initialY;

		/**
		 * One flag per threshold, so each progress event is logged at most once until reset runs
		 * in showArticle.
		 */
		private boolean topReached, middleReached, bottomReached,	finishReached;

		private void reset() {
			position = -1;
			initialY = 0;
			topReached = middleReached = bottomReached = finishReached = false;
		}

		private void setPositionValue(int index) {
			position = index;
		}

		/**
		 * Adds a new listener on every call, so setupViews must run only once per view.
		 */
		private void attachScrollListener() {
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					View view = layoutManager.findViewByPosition(position);
					// Tracks only articles whose getRead() is true, and only while the body row is
					// laid out.
					if (view != null && article.getRead()) {
						float currentY = view.getY();
						if (initialY == 0) {
							initialY = currentY;
						}
						// Progress is the distance scrolled since the baseline, as a percentage of
						// the body height. For example, initialY 400, current Y -350 and height
						// 1000 give (400 + 350) * 100 / 1000 = 75, which fires the bottom event.
						float relativeY = (initialY - currentY) * 100 / view.getHeight();
						// In one callback only the highest threshold reached fires, so a fast jump
						// from 10% to 80% logs the bottom event but not the top or middle events.
						if (relativeY >= 95) {
							if (!finishReached) {
								finishReached = true;
								Analytics.logReadProgress(article, IoSdkStandartEvents.READ_FINISHED_EVENT);
								Analytics.logReadComplete(article);
							}
						} else if (relativeY >= 75) {
							if (!bottomReached) {
								bottomReached = true;
								Analytics.logReadProgress(article, IoSdkStandartEvents.READ_BOTTOM_EVENT);
							}
						} else if (relativeY >= 50) {
							if (!middleReached) {
								middleReached = true;
								Analytics.logReadProgress(article, IoSdkStandartEvents.READ_MIDDLE_EVENT);
							}
						} else if (relativeY >= 25) {
							if (!topReached) {
								topReached = true;
								Analytics.logReadProgress(article, IoSdkStandartEvents.READ_TOP_EVENT);
							}
						}
					}

				}
			});
		}
	}

	/**
	 * Called during XML inflation; setupViews must follow, because child views are looked up
	 * there.
	 */
	public ArticlePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run once after inflation and before setArticle. Later methods use titleText, adapter,
	 * swipeRefresh and progressBar without null checks, and all of them are created here.
	 */
	public void setupViews(WebChromeClient webChromeClient, ArticleListener listener, ArticleLock.PurchaseListener purchaseListener) {
		this.listener = listener;

		Context context = getContext();

		layoutManager = new LinearLayoutManager(context);
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new ArticleAdapter();
		// article is still null here, so the list holds only header, body, spacer and, when ads
		// are shown, the under-article ad; feedView is not yet created at this point.
		adapter.buildItems();

		// Pull-to-refresh stays disabled until the article is shown
		swipeRefresh = findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.primary);
		swipeRefresh.setEnabled(false);
		// Pull-to-refresh goes through refresh, which ignores the gesture while a load task is
		// running.
		swipeRefresh.setOnRefreshListener(this::refresh);

		// Header
		LayoutInflater inflater = LayoutInflater.from(context);
		titleView = inflater.inflate(R.layout.article_content_top, this, false);
		titleText = titleView.findViewById(R.id.title);
		dateView = titleView.findViewById(R.id.date);
		topDiscussionButton = titleView.findViewById(R.id.button_discussion);
		perexView = titleView.findViewById(R.id.perex);
		categoryView = titleView.findViewById(R.id.category);
		mainImage = titleView.findViewById(R.id.imageview1);
		secondaryImage = titleView.findViewById(R.id.imageview2);
		playIcon = titleView.findViewById(R.id.play);
		premiumTag = titleView.findViewById(R.id.premium_tag);
		photoGalleryView = titleView.findViewById(R.id.gallery);
		gallerySelector = titleView.findViewById(R.id.selector);
		feedPreview = titleView.findViewById(R.id.feed_preview);
		feedText = titleView.findViewById(R.id.feed_text);
		feedIcon = titleView.findViewById(R.id.feed_icon);
		feedSelector = feedPreview.findViewById(R.id.feed_selector);

		// Makes the click target fill the whole feed preview.
		feedSelector.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		feedSelector.setOnClickListener(this::onFeedSelected);

		// Body
		bodyView = inflater.inflate(R.layout.article_body, this, false);
		progressBar = bodyView.findViewById(R.id.progressbar);
		bodyPanel = bodyView.findViewById(R.id.body_panel);
		authorView = bodyView.findViewById(R.id.author);
		bodyDiscussionButton = bodyView.findViewById(R.id.button_discussion);
		topDiscussionButton.setOnClickListener(this::onTopDiscussionClick);
		bodyDiscussionButton.setOnClickListener(this::onBodyDiscussionClick);

		ArticleFormat.apply(titleView);
		ArticleFormat.apply(bodyView);

		// Setup paywall
		if (!SubscriptionUtils.isSubscribed(getContext())) {
			// Exists only if the user was not subscribed at setup; otherwise a TYPE_LOCK row falls
			// back to an empty holder.
			articleLock = (ArticleLock) inflater.inflate(R.layout.article_lock, this, false);
			articleLock.setupViews();
			articleLock.setPurchaseListener(purchaseListener);
			articleLock.setLockListener(this);
		}

		// Setup lock for articles that require login
		if (!LoginManager.isLoggedIn()) {
			// Exists only if the user was logged out at setup; otherwise a TYPE_LOGIN_LOCK row
			// falls back to an empty holder.
			loginLockView = inflater.inflate(R.layout.article_login_lock, this, false);
			ArticleFormat.apply(loginLockView);

			Button btn = loginLockView.findViewById(R.id.lock_button);
			btn.setOnClickListener(view -> {
				if (purchaseListener != null) {
					purchaseListener.onLoginRequested();
				}
			});

			try {
				// Remote JSON may override the title, text and button label. A missing key keeps
				// the layout's text, and malformed JSON leaves all three unchanged because the
				// constructor throws first.
				JSONObject obj = new JSONObject(FeatureFlags.getLoginLockConfig());
				TextView txt = loginLockView.findViewById(R.id.lock_title);
				txt.setText(obj.optString("title", txt.getText().toString()));

				txt = loginLockView.findViewById(R.id.lock_text);
				txt.setText(obj.optString("text", txt.getText().toString()));

				btn.setText(obj.optString("button", btn.getText().toString()));
			} catch (Exception e) {
				// NOOP
			}
		}

		// Image panel keeps a 480:306 aspect ratio
		View imagePanel = titleView.findViewById(R.id.image_panel);
		// Content width minus both margins, scaled by 306/480. Multiplying before dividing limits
		// integer truncation: a 1080 px screen with 24 px margins gives 1032 * 306 / 480 = 657 px.
		int maxWidth = ActivityUtils.getScreenWidth(context) - (int) (2 * getResources().getDimension(R.dimen.article_content_margin));
		maxWidth *= 306; // Proper scale
		maxWidth /= 480;
		imagePanel.getLayoutParams().height = maxWidth;
		imagePanel.setOnClickListener(this::onImagePanelClick);

		photoGalleryView.initViews();
		photoGalleryView.setListener(this::onGalleryClick);

		try {
			// On failure, fontScale keeps its default of 1.0.
			fontScale = Settings.System.getFloat(context.getContentResolver(), "font_scale");
		} catch (Exception e) {
			// NOOP
		}

		/* Use custom configuration so webview doesn't change configuration on
		 * application context. */
		Configuration config = new Configuration(getContext().getResources().getConfiguration());

		// Setup WebView
		try {
			// If inflating the WebView fails, the error layout is shown and webView stays null.
			// Later code checks for null, and loadWebContent then shows the article without HTML.
			View.inflate(context, R.layout.article_webview, bodyPanel);
			webView = bodyPanel.findViewById(R.id.article_webview);

			View.inflate(context, R.layout.article_gradient, bodyPanel);
			gradientView = bodyPanel.findViewById(R.id.article_gradient);
			gradientView.setVisibility(View.GONE);
		} catch (Exception e) {
			View.inflate(context, R.layout.webview_error, bodyPanel);
		}
		if (webView != null) {
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.setWebChromeClient(webChromeClient);
			webView.setWebViewClient(new ArticleWebViewClient());
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Disable focus, long press and scrollbar
			webView.setFocusable(false);
			webView.setFocusableInTouchMode(false);
			webView.setLongClickable(false);
			webView.setVerticalScrollBarEnabled(false);
			// Returning true consumes the long press, so the WebView starts no selection or
			// context menu.
			webView.setOnLongClickListener(v -> true);

			webView.setBackgroundColor(ContextCompat.getColor(context, R.color.background));

			// Below API 26 no draw listener is registered, so onPageFinished calls showArticle
			// directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Show the article once the loaded webview is drawn with a height
				drawListener = () -> onDraw();
				webView.getViewTreeObserver().addOnDrawListener(drawListener);
			}
		}

		// Created before any build with an article, so TYPE_FEED rows can be added once
		// feedView.hasFeed() is true.
		feedView = FeedView.inflate(context, this);
		feedView.setListener(this);

		// The onboarding font size indexes TEXT_SCALES and must stay within 0 to 4.
		setTextSize(OnboardingTracker.getFontSize(context));

		// The null check keeps existing ad views if this runs again.
		if (adViews == null) {
			adViews = new ArrayList<>();
			for (String adUnitPath : AD_UNIT_PATHS) {
				AdMobView adView = new AdMobView.AdMobViewBuilder(getContext())
						.withAdUnitId(adUnitPath)
						.withAdSizes(AD_SIZES)
						.withFallbackSize(AD_SIZES[0])
						.withPlaceholderColor(R.color.placeholder)
						.withCustomParams(AdTargeting.buildTargeting(adUnitPath))
						.withListener(new AdMobListener())
						.build();
				adViews.add(adView);
			}

			adViews.get(0).setMargin(0);
			adViews.get(1).setMargin(0);
		}

		if (repeaterAd == null) {
			repeaterAd = RepeaterAds.create(
					"/YOUR_NETWORK_CODE/YOUR_AD_UNIT/mobile_rectangle_repeater/article",
					ContextCompat.getColor(context, R.color.primary),
					this,
					context
			);
		}

		getContext().getResources().updateConfiguration(config, null);

		// Registered after the layout manager and adapter exist, since the listener uses
		// layoutManager and article on each scroll.
		scrollTracker.attachScrollListener();
	}

	private void onFeedSelected(View view) {
		onFeedClicked();
	}

	private void onTopDiscussionClick(View v) {
		onDiscussionClick(true);
	}

	private void onBodyDiscussionClick(View v) {
		onDiscussionClick(false);
	}

	private void onImagePanelClick(View v) {
		onArticleClick();
	}

	/**
	 * Runs on every draw. The article is shown only during a load, after onPageFinished has made
	 * the body panel visible, and once the WebView has a measured height. Because showArticle
	 * clears contentLoaded, this fires once per load.
	 */
	private void onDraw() {
		if (webView != null && contentLoaded && bodyPanel.getVisibility() == View.VISIBLE && webView.getHeight() > 0) {
			showArticle();
		}
	}

	/**
	 * The field stays non-null until onPostExecute clears it, and refresh uses that to skip a new
	 * load while one runs.
	 */
	private void loadTask(boolean force) {
		loadTask = new ArticleLoadTask(this, force);
		loadTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
	}

	/**
	 * Ends a load. It resets scroll tracking, clears contentLoaded so buildItems restores ads,
	 * locks, feed and related rows, and re-arms the lock analytics event.
	 */
	public void showArticle() {
		scrollTracker.reset();
		contentLoaded = false;
		premiumLockReported = false;
		if (articleLock != null) {
			articleLock.setTitle(article.getExtraInfo());
		}

		adapter.buildItems();
		swipeRefresh.setEnabled(true);
		progressBar.setVisibility(View.GONE);
		bodyPanel.setVisibility(View.VISIBLE);

		// The paywall applies to sponsored articles without a subscription, the login lock to
		// login-locked articles while logged out. Either hides the author and the body discussion
		// button; the fade gradient shows only for non-premium articles.
		boolean showPaywall = article.isSponsored()
				&& !SubscriptionUtils.isSubscribed(getContext());
		if ((article.hasLoginLock() && !LoginManager.isLoggedIn())
				|| showPaywall) {
			authorView.setVisibility(GONE);
			bodyDiscussionButton.setVisibility(GONE);
			if (gradientView != null) {
				if (!article.getPremium()) {
					gradientView.setVisibility(VISIBLE);
				} else {
					gradientView.setVisibility(GONE);
				}
			}
		} else {
			// The author view is only ever shown here; onPreExecute already hid it, so an empty
			// summary keeps it hidden.
			if (!TextUtils.isEmpty(article.getSummary())) {
				authorView.setVisibility(View.VISIBLE);
			}
			if (article.hasDiscussion()) {
				bodyDiscussionButton.setVisibility(View.VISIBLE);
				bodyDiscussionButton.setText(getResources().getString(R.string.discussion_button, article.getCommentCount()));
			} else {
				bodyDiscussionButton.setVisibility(View.GONE);
			}
			if (gradientView != null) {
				gradientView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * detail is true from the header button and false from the button under the body.
	 */
	public void onDiscussionClick(boolean detail) {
		if (listener != null && article.hasDiscussion()) {
			listener.onDiscussionRequested(article, detail);
		}
	}

	/**
	 * Chooses the target in order: attachment, video URL, main video, then the gallery at index 0.
	 * onGalleryClick does nothing when the article has no gallery.
	 */
	void onArticleClick() {
		String url = article.getVideoUrl();
		Video video = article.getMainVideo();

		if (article.getAttachment() != null) {
			if (listener != null) {
				listener.onAttachmentClick(article.getAttachment());
			}

		} else if (!TextUtils.isEmpty(url)) {
			if (listener != null) {
				listener.onLinkClick(url);
			}

		} else if (video != null) {
			if (listener != null) {
				listener.onVideoOpen(video);
			}

		} else {
			onGalleryClick(0);
		}
	}

	/**
	 * Clears the listener first, so any later callback does nothing. The load task is cancelled,
	 * and onPostExecute returns early on isCancelled.
	 */
	public void onDestroy() {
		listener = null;

		if (loadTask != null) {
			loadTask.cancel(true);
		}

		loadTask = null;

		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onDestroy();
			}
		}

		if (repeaterAd != null) {
			repeaterAd.onDestroy();
		}

		// The draw listener must be removed while webView is still set, since webView is nulled
		// below.
		if (drawListener != null && webView != null) {
			webView.getViewTreeObserver().removeOnDrawListener(drawListener);
		}

		drawListener = null;

		if (webView != null) {
			webView.stopLoading();
			// Opening and closing the document replaces the page with an empty one.
			webView.loadUrl("javascript:document.open();document.close();");
		}

		webView = null;
	}

	/**
	 * Resumes the WebView and re-runs the login script, resumes the ads and updates the lock's
	 * login state. checkRefresh runs last and may start a forced refetch.
	 */
	public void onResume() {
		if (webView != null) {
			webView.onResume();

			evaluateLoginScript();
		}

		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onResume();
			}
		}

		resumeLock();

		checkRefresh();
	}

	/**
	 * When logged in, hides elements of class embed-lock and sets elements of class
	 * embed-hidden-login to auto height in the loaded page.
	 */
	public void evaluateLoginScript() {
		if (LoginManager.isLoggedIn() && webView != null) {
			String js = "var e1 = document.getElementsByClassName('embed-lock');\n" +
					"for(i = 0; i < e1.length; i++) {\n" +
					"e1[i].style.display = 'none';\n" +
					"}" +
					"var e2 = document.getElementsByClassName('embed-hidden-login');\n" +
					"for(i = 0; i < e2.length; i++) {\n" +
					"e2[i].style.height = 'auto';\n" +
					"}";
			webView.evaluateJavascript(js, null);
		}
	}

	public void resumeLock() {
		if (articleLock != null) {
			articleLock.updateLoginState();
		}
	}

	public void onPause() {
		if (webView != null) {
			webView.onPause();
		}

		if (adViews != null) {
			for (AdMobView adView : adViews) {
				adView.onPause();
			}
		}
	}

	/**
	 * Requires setupViews. It resets articleReady so reportOpen waits for the fetch, clears the
	 * gallery in the article's color and binds the fields already known. It then starts a
	 * non-forced fetch and finally attaches the adapter.
	 */
	public void setArticle(Article article) {
		this.article = article;
		articleReady = false;

		photoGalleryView.bindGallery(null, article.resolveColor(getContext()));

		bindArticle();

		// Load article content without forcing a reload
		loadTask(false);

		// Article should now be initialized, can assign adapter to recycler view
		recyclerView.setAdapter(adapter);
	}

	/**
	 * size outside 0 to 4 throws. The WebView zoom is default * scale * fontScale: a default of
	 * 100, index 3 (1.15) and a system scale of 1.3 give (int) 149.5 = 149. The native header
	 * texts use only scale.
	 */
	public void setTextSize(int size) {
		float scale = TEXT_SCALES[size];

		if (webView != null) {
			int zoomDefault = getResources().getInteger(R.integer.webview_zoom_default);
			webView.getSettings().setTextZoom((int) (zoomDefault * scale * fontScale));
		}

		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_title) * scale);
		perexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_perex) * scale);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_date) * scale);
		authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.article_author) * scale);
		requestLayout();
	}

	/**
	 * Forces a refetch. It is called by pull-to-refresh and by checkRefresh; while a task runs it
	 * only stops the spinner.
	 */
	public void refresh() {
		// Ignore if task is already running
		if (loadTask == null) {
			loadTask(true);
		} else {
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Helper method to force refetch when purchase is detected on screen.
	 */
	public void checkRefresh() {
		// Does nothing before setArticle.
		if (article == null) return;

		// Check if need to refetch on state change
		boolean sponsoredRefresh = article.isSponsored() &&
				((!article.getPinned() && SubscriptionUtils.isSubscribed(getContext()))
					|| (article.getPinned() && !SubscriptionUtils.isSubscribed(getContext())));

		boolean pinnedRefresh = article.hasLoginLock() && LoginManager.isLoggedIn();

		if (pinnedRefresh || sponsoredRefresh) {
			refresh();
		}
	}

	/**
	 * Called from bindArticle and setVisible; it logs once per visible period and only after a
	 * fetch produced content. An author summary "A, B" is sent as "A|B".
	 */
	void reportOpen() {
		if (!articleReady || !visible || openReported) {
			return;
		}
		openReported = true;

		Bundle extras = Analytics.articleParams(article);
		String summary = article.getSummary();

		if (summary != null) {
			summary = summary.replace(", ", "|");
			extras.putString("article_author", summary);
		}

		Analytics.logEvent("article_open", extras);
	}

	/**
	 * Loads the rendered HTML against a fixed base URL, so relative references resolve against it;
	 * the page continues in onPageFinished.
	 */
	void loadWebContent() {
		if (webView != null) {
			String html = Api.getInstance().renderHtml(article, getContext());
			webView.loadDataWithBaseURL("https://news.example/", html, "text/html", "utf-8", null);
		} else {
			// If webview failed to initialize, show content immediately
			showArticle();
		}
	}

	/**
	 * Runs from setArticle with the data already known and again after each fetch, often while
	 * contentLoaded is still true. Parts under the body therefore depend on that flag.
	 */
	void bindArticle() {
		int color = article.resolveColor(getContext());
		titleText.setText(article.getTitle());
		dateView.setText(article.formatDate(getContext()));
		perexView.setText(article.getPerex());
		categoryView.setText(article.getCategoryName());
		categoryView.setTextColor(color);

		if (article.hasDiscussion()) {
			topDiscussionButton.setVisibility(View.VISIBLE);
			topDiscussionButton.setText(Integer.toString(article.getCommentCount()));

			// From onPostExecute, contentLoaded is still true, so the body button stays hidden
			// until showArticle sets it.
			if (!contentLoaded && articleReady) {
				bodyDiscussionButton.setVisibility(View.VISIBLE);
				bodyDiscussionButton.setText(getResources().getString(R.string.discussion_button,article.getCommentCount()));
			} else {
				bodyDiscussionButton.setVisibility(View.GONE);
			}
		} else {
			topDiscussionButton.setVisibility(View.INVISIBLE);
			bodyDiscussionButton.setVisibility(View.GONE);
		}

		if (article.getSummary() != null) {
			authorView.setText(Html.fromHtml(getResources().getString(R.string.author, article.getSummary())));
			authorView.setContentDescription(getResources().getString(R.string.talkback_author, article.getSummary()));
		}

		// Show author box only if non-empty and content is not loading
		if (!TextUtils.isEmpty(article.getSummary()) && !contentLoaded) {
			authorView.setVisibility(View.VISIBLE);

		} else {
			authorView.setVisibility(View.GONE);
		}

		Video video = article.getMainVideo();
		boolean paidVideo = false;

		// Without a video, a non-empty getAuthor() value is loaded into the secondary image, and
		// otherwise getImg() into the main image. With a video, its image goes into the secondary
		// image.
		if (video == null) {
			if (!TextUtils.isEmpty(article.getAuthor())) {
				ImageLoader.load(article.getAuthor()).into(secondaryImage);
			} else {
				ImageLoader.load(article.getImg()).into(mainImage);
			}
		} else {
			ImageLoader.load(video.getImage()).into(secondaryImage);
			paidVideo = video.isPaid();
		}

		// A full gallery binds the strip and shows the selector. A photo count alone shows the
		// strip at index 0 and leaves the selector as it was.
		if (article.hasPhotoGallery()) {
			if (article.getGallery() != null) {
				photoGalleryView.bindGallery(article.getGallery(), article.resolveColor(getContext()));
				photoGalleryView.setVisibility(View.VISIBLE);
				gallerySelector.setVisibility(View.VISIBLE);

			} else if (article.getPhotoCount() > 0) {
				photoGalleryView.updateGallery(article.getPhotoCount(), 0, article.resolveColor(getContext()));
				photoGalleryView.setVisibility(View.VISIBLE);
			}

		} else {
			photoGalleryView.setVisibility(View.GONE);
			gallerySelector.setVisibility(View.GONE);
		}

		// Any media shows the play icon and forces the selector visible, overriding the gallery
		// branch above. The selector's spoken description switches between play and gallery.
		if (article.hasAnyMedia()) {
			playIcon.setVisibility(View.VISIBLE);
			gallerySelector.setContentDescription(getContext().getString(R.string.talkback_play_video));
			gallerySelector.setVisibility(View.VISIBLE);

		} else {
			playIcon.setVisibility(View.GONE);
			gallerySelector.setContentDescription(getContext().getString(R.string.talkback_show_gallery));
		}

		if (video != null) {
			premiumTag.setVisibility((paidVideo || article.isSponsored()) ? View.VISIBLE : View.GONE);

		} else {
			premiumTag.setVisibility(article.isSponsored() ? View.VISIBLE : View.GONE);
		}

		// Locked articles show a feed preview; feedView is bound only when a feed exists, and
		// otherwise the preview text is cleared.
		if (article.isLocked()) {
			feedPreview.setVisibility(View.VISIBLE);

			Feed.Category2 feed = article.getFeed();
			if (feed != null) {
				feedText.setText(feed.title);
				feedIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);

				feedView.bindFeed(feed, color);

				feedSelector.setContentDescription(getContext().getString(R.string.talkback_show_feed, feed.title));
			} else {
				feedText.setText(null);
			}

		} else {
			feedPreview.setVisibility(View.GONE);
		}

		reportOpen();
	}

	public void onGalleryClick(int position) {
		PhotoGallery gallery = article.getGallery();
		if (listener != null && gallery != null) {
			listener.onGalleryOpen(gallery, position);
		}
	}

	/**
	 * Going invisible re-arms the open report, so the next visible period logs again.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		if (!visible) {
			openReported = false;
		}

		reportOpen();
	}

	/**
	 * Loads the article in the background and shows it when done.
	 * forceReload is passed on to the fetch.
	 */
	public static class ArticleLoadTask extends AsyncLoadTask<Void, Void, Integer> {

		/**
		 * Weak references let the page be collected while the fetch runs. Each callback re-reads
		 * them and does nothing if the page is gone; the context is the application context.
		 */
		private final WeakReference<ArticlePageView> viewRef;
		private final WeakReference<Context> contextRef;
		private final boolean forceReload;

		ArticleLoadTask(ArticlePageView view, boolean forceReload) {
			super();

			viewRef = new WeakReference<>(view);
			contextRef = new WeakReference<>(view.getContext().getApplicationContext());
			this.forceReload = forceReload;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			ArticlePageView view = viewRef.get();
			if (view != null) {
				// Show progress and prepare for loading
				view.contentLoaded = true;
				view.adapter.buildItems();
				view.progressBar.setVisibility(View.VISIBLE);
				view.bodyPanel.setVisibility(View.GONE);
				view.authorView.setVisibility(View.GONE);
				view.bodyDiscussionButton.setVisibility(View.GONE);
				if (view.gradientView != null) {
					view.gradientView.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public Integer doInBackground(Void... params) {
			Context context = contextRef.get();
			ArticlePageView view = viewRef.get();
			if (context == null || view == null) {
				// -1 means no fetch took place; onPostExecute then finds no view and does nothing.
				return -1;
			}

			Api api = Api.getInstance();
			// The fetch works on the page's current Article, and onPostExecute afterwards checks
			// getContent() on that same object.
			return api.fetchArticle(view.article, forceReload, context);
		}

		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (isCancelled()) {
				return;
			}

			ArticlePageView view = viewRef.get();
			if (view != null) {
				// Check if new version has content
				if (view.article.getContent() != null) {
					view.articleReady = true;
				}

				// Show article
				view.swipeRefresh.setRefreshing(false);
				// Clearing loadTask re-enables refresh. bindArticle then runs with contentLoaded
				// still true, and loadWebContent leads to showArticle. The fetch result is handled
				// last, after the UI update.
				view.loadTask = null;
				view.bindArticle();
				view.loadWebContent();

				// Refresh ad and handle fetch result
				if (view.repeaterAd != null) {
					view.repeaterAd.reload();
				}

				Api.handleFetchResult(result, view.getContext());
			}
		}
	}

	/**
	 * Serves cached images to the webview and passes link clicks to the listener.
	 */
	class ArticleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from navigating; with no listener, links load in
			// place.
			return listener != null && listener.shouldOpenUrl(url);
		}

		/**
		 * Favicon requests get an empty response. http or https .jpg, .jpeg or .png requests are
		 * served from the ImageLoader cache, downloading on a miss. Anything else, or any
		 * exception, returns null so the WebView loads the resource itself.
		 */
		private WebResourceResponse interceptResource(String resource, String path) {
			// Instagram content is not intercepted
			if (resource.contains("scontent.cdninstagram.com")) {
				return null;
			}
			try {
				// Matching uses the lowercased path, so a query string does not hide the
				// extension, while the cache key is the full URL.
				if (path.toLowerCase().endsWith("/favicon.ico")) {
					return new WebResourceResponse("image/png", null, null);
				} else if (resource.toLowerCase().startsWith("http")
						&& (path.toLowerCase().endsWith(".jpg")
						|| path.toLowerCase().endsWith(".jpeg")
						|| path.toLowerCase().endsWith(".png"))) {
					// Runs on the WebView's request thread, so a download here delays only that
					// resource.
					String filePath = ImageLoader.getInstance().getCachedPath(resource);
					if (filePath == null) {
						ImageLoader.download(resource);
						filePath = ImageLoader.getInstance().getCachedPath(resource);
					}
					if (filePath != null) {
						return new WebResourceResponse("image/jpeg", "UTF-8", new FileInputStream(filePath));
					}
				}
			} catch (Exception e) {
				// NOOP
			}
			return null;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// A URL without a path is left to the WebView.
			if (request.getUrl().getPath() != null) {
				return interceptResource(request.getUrl().toString(), request.getUrl().getPath());
			} else {
				return null;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Acts only during a load. With a draw listener, the panel is made visible and onDraw
			// shows the article once the WebView has height; otherwise showArticle runs now.
			if (contentLoaded) {
				if (drawListener != null) {
					bodyPanel.setVisibility(View.VISIBLE);
				} else {
					showArticle();
				}
			}

			super.onPageFinished(view, url);
		}
	}

	/**
	 * Rows are CommentItem type codes. Most types wrap single views owned by the page instead of
	 * views inflated per row.
	 */
	class ArticleAdapter extends RecyclerView.Adapter implements ItemClickListener {

		ArrayList<CommentItem> items = new ArrayList<>();

		/**
		 * Row order: header, rectangle ad, body, lock, under-article ad, feed, related header and
		 * articles, spacer. For example, with ads, a sponsored non-premium article, no
		 * subscription, no feed and 3 related articles: header, ad, body, lock, ad, related
		 * header, 0, 1, repeater, 2, spacer, with the body at index 2.
		 */
		private void buildItems() {
			boolean showAds = SubscriptionUtils.showsAds(getContext());
			Article article = ArticlePageView.this.article;
			ArrayList<CommentItem> items = new ArrayList<>();

			// Article header
			items.add(new CommentItem(TYPE_ARTICLE_HEADER));

			// Ad above the article body
			if (showAds && !contentLoaded && article != null && !article.getPremium()) {
				items.add(new CommentItem(TYPE_AD_MOBILE_RECTANGLE_2));
			}

			// Article body, its position is used for read tracking
			CommentItem bodyItem = new CommentItem(TYPE_ARTICLE_BODY);
			items.add(bodyItem);

			// Add lock depending on what's required
			if (!contentLoaded && article != null) {
				// The paywall takes precedence, so an article needing both gets only TYPE_LOCK.
				if (article.isSponsored() && !SubscriptionUtils.isSubscribed(getContext())) {
					items.add(new CommentItem(TYPE_LOCK));
				} else if (article.hasLoginLock() && !LoginManager.isLoggedIn()) {
					items.add(new CommentItem(TYPE_LOGIN_LOCK));
				}
			}

			// Ad below the article body
			if (showAds && !contentLoaded) {
				items.add(new CommentItem(TYPE_AD_UNDER_ARTICLE));
			}

			// Add feeds link
			if (!contentLoaded && feedView != null && feedView.hasFeed()) {
				items.add(new CommentItem(TYPE_FEED));
			}

			ArrayList<Article> subItems = article != null ? article.getSubArticles() : null;

			// Add related articles
			if (!contentLoaded && subItems != null && !subItems.isEmpty()) {
				items.add(new CommentItem(TYPE_HEADER_RELATED));
				int i = 0;
				for (Article subItem : subItems) {
					items.add(new CommentItem(TYPE_ARTICLE, i, subItem));

					// The repeater ad is inserted once, right after the second related article, so
					// lists with fewer than two get none.
					if (i == 1 && showAds) {
						RepeaterAds.bind(repeaterAd, article.getCategoryColor());
						items.add(new CommentItem(TYPE_AD_REPEATER));
					}

					i++;
				}
			}

			// Add spacer at bottom of list
			items.add(new CommentItem(TYPE_SPACER));


			// During a load the body index from the last full build is kept; showArticle rebuilds
			// the list and updates it.
			if (!contentLoaded)
				scrollTracker.setPositionValue(items.indexOf(bodyItem));

			// The list is replaced as a whole, so notifyDataSetChanged rebinds every row.
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			return items.get(position).type;
		}

		/**
		 * Rows backed by prebuilt views need no binding. Related rows bind their article, ad rows
		 * request an ad only when idle, and the feed row refreshes.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			int viewType = getItemViewType(position);

			if (viewType == TYPE_ARTICLE) {
				CommentItem item = items.get(position);
				((ArticleViewHolder) holder).bind((Article) item.data);

			} else if (viewType >= TYPE_AD_MOBILE_RECTANGLE_2 && viewType <= TYPE_AD_MAX) {
				AdMobView adMobView = (AdMobView) ((ViewHolders) holder).getView();
				adMobView.requestAdIfIdle();

			} else if (viewType == TYPE_FEED && feedView != null) {
				feedView.refresh();
			}
		}

		/**
		 * Header, body, locks, feed and ads wrap the same instances each time. An optional view
		 * that is null falls through to an empty holder.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());

			switch (viewType) {
				case TYPE_ARTICLE_HEADER:
					return ViewHolders.of(titleView);

				case TYPE_ARTICLE_BODY:
					return ViewHolders.of(bodyView);

				case TYPE_LOCK:
					// Check for null because setupViews() inflates it only when user
					// is not subscribed.
					if (articleLock != null) {
						return ViewHolders.of(articleLock);
					}
					break;

				case TYPE_LOGIN_LOCK:
					if (loginLockView != null) {
						return ViewHolders.of(loginLockView);
					}
					break;

				case TYPE_HEADER_RELATED:
					CardView cardView = (CardView) inflater.inflate(R.layout.header_related, parent, false);
					cardView.setCardBackgroundColor(article.resolveColor(getContext()));
					return ViewHolders.of(cardView);

				case TYPE_ARTICLE:
					return ArticleViewHolder.create(inflater, parent).withListener(this);

				case TYPE_FEED:
					if (feedView != null) {
						return ViewHolders.of(feedView);
					}
					break;

				case TYPE_AD_MOBILE_RECTANGLE_2:
				case TYPE_AD_UNDER_ARTICLE:
				case TYPE_AD_MAX:
					if (adViews != null) {
						// The offset picks the ad view: 100 gives index 0 and 101 gives index 1.
						return ViewHolders.of(adViews.get(viewType - TYPE_AD_MOBILE_RECTANGLE_2));
					}
					break;

				case TYPE_AD_REPEATER:
					if (repeaterAd != null) {
						return ViewHolders.of(repeaterAd);
					}
					break;

				case TYPE_SPACER:
					// Leaves room for the toolbar plus 8 dp below the last row.
					return ViewHolders.ofSpacer(parent, App.getToolbarHeight() + (int) getResources().getDimension(R.dimen.dp_8));
			}

			// Return view stub, so it does not fail when ad is missing
			return ViewHolders.createEmpty(parent);
		}

		/**
		 * An article found by indexOf among the sub-articles opens the related pager at that
		 * index; any other article opens on its own.
		 */
		@Override
		public void onItemClick(Article article, ImageView imageView) {
			if (listener != null) {
				ArrayList<Article> subArticles = ArticlePageView.this.article != null
						? ArticlePageView.this.article.getSubArticles()
						: null;

				if (subArticles != null) {
					int position = subArticles.indexOf(article);

					if (position >= 0) {
						listener.onRelatedArticleClick(position, subArticles);
						return;
					}
				}

				listener.onArticleOpen(article);
			}
		}
	}

	/**
	 * Callbacks to the host. Every call site checks that listener is non-null, since onDestroy
	 * clears it.
	 */
	public interface ArticleListener {
		void onArticleOpen(Article article);
		void onVideoOpen(Video video);
		void onGalleryOpen(PhotoGallery gallery, int position);
		void onDiscussionRequested(Article article, boolean detail);
		void onAttachmentClick(AttachmentInfo item);
		void onLinkClick(String url);
		void onRelatedArticleClick(int initialPosition, ArrayList<Article> items);
		boolean shouldOpenUrl(String url);
		void onFeedClick(Feed.Category2 feed);
	}

	/**
	 * Reached from FeedView and from the header's feed selector; it does nothing without a feed.
	 */
	@Override
	public void onFeedClicked() {
		Feed.Category2 feed = article.getFeed();
		if (listener != null && feed != null) {
			listener.onFeedClick(feed);
		}
	}

	/**
	 * Logs once per showArticle, which resets premiumLockReported.
	 */
	@Override
	public void onLockAttached() {
		if (!premiumLockReported) {
			premiumLockReported = true;
			Analytics.logEvent("scrollTo_article_premium_lock", Analytics.articleParams(article));
		}
	}
}
