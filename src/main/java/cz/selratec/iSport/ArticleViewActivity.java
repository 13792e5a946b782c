/*
 * Shows articles passed in the intent as a list ("rel") in a three-page horizontal pager whose
 * middle page 1 always holds the article at currentIndex, while pages 0 and 2 preload its previous
 * and next neighbours, wrapping at both ends of the list. Each page owns a pull-to-refresh list
 * with its own ArticleAdapter. LoadArticleTask fills a page's adapter on the UI thread, loads the
 * article in the background, and then shows it. On a swipe, onPageChanged moves the three list
 * views between pages instead of rebuilding them, shifts currentIndex and loads only the newly
 * exposed neighbour. Toolbar handlers act on articles.get(currentIndex): saving, deleting,
 * sharing, text size, media and links.
 */
package cz.selratec.iSport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cz.dornetix.webview.VideoWebView;
import cz.selratec.iSport.billing.AppConfig;
import cz.selratec.iSport.billing.AppPrefs;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.billing.ProModeManager;
import cz.selratec.iSport.billing.ShareHelper;
import cz.selratec.iSport.model.Article;
import cz.selratec.iSport.model.ArticleAdapter;
import cz.selratec.iSport.model.PhotoGallery;
import cz.selratec.iSport.ui.AdBannerView;
import cz.selratec.ui.PullToRefreshListView;
import cz.selratec.ui.RepeatingPagedHScrollView;
import id.PlayerPanel;

import java.util.ArrayList;
import java.util.Iterator;
import fd.ActivityUtils;

@SuppressLint("NewApi")
public class ArticleViewActivity extends Activity implements RepeatingPagedHScrollView.OnPageChangedListener {

	/**
	 * Indexes into this list wrap around, so the neighbour of the last article is the first one.
	 */
	private ArrayList<Article> articles;
	private RepeatingPagedHScrollView pager;
	/**
	 * One PlayerPanel is shared by all three adapters. It handles fullscreen video and gets the
	 * first chance at the back key.
	 */
	private PlayerPanel videoChromeClient;
	private View savePanel;
	private View savedPanel;
	/**
	 * Collected so onPause and onResume can forward the lifecycle to every adapter's web view.
	 */
	private ArrayList<VideoWebView> videoViews = new ArrayList<VideoWebView>();
	/**
	 * Index in articles of the article on middle page 1. It is restored from the "ai" key that
	 * onSaveInstanceState writes.
	 */
	private int currentIndex;
	private AdBannerView adBanner;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.older_activity_article);
		
		Intent intent = getIntent();
		currentIndex = intent.getIntExtra("art", 0);
		
		articles = intent.getParcelableArrayListExtra("rel");
		// The return is needed because every step below indexes into articles.
		if (articles == null || articles.size() == 0){
			finish();
			return;
		}
		
		// A saved index takes priority over the intent's "art" extra, so the same article comes
		// back after the activity is recreated.
		if (savedInstanceState != null)
			currentIndex = savedInstanceState.getInt("ai", currentIndex);
		
		pager = (RepeatingPagedHScrollView)findViewById(R.id.article_view_hscrollview);
		// Each page is one screen wide, and centerPage starts on page 1, the current article.
		pager.setPageWidth(ActivityUtils.getScreenWidth(this));
		pager.centerPage();
		pager.setOnPageChangedListener(this);

		savePanel = findViewById(R.id.article_toolbar_save_panel);
		savedPanel = findViewById(R.id.article_toolbar_saved_panel);

		if (AppConfig.hasVersionName()) {
			RelativeLayout topbarAdPanel = (RelativeLayout) findViewById(R.id.topbar_article_ad_panel);
			// The banner is added only before Lollipop, or when the system WebView package is
			// installed.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || ActivityUtils.isAppInstalled("com.google.android.webview", this)) {
				adBanner = (AdBannerView) getLayoutInflater().inflate(R.layout.adbanner, topbarAdPanel, false);
				adBanner.setupViews(this);
				adBanner.loadAd(this);
				topbarAdPanel.addView(adBanner);
			}
		}
				
		int textSizePos = AppPrefs.getTextSize(this);
		
		View contentPanel = findViewById(R.id.content_panel);
		ViewGroup videoPanel = (ViewGroup)findViewById(R.id.video_panel);
		// Progress updates from the web views are ignored.
		videoChromeClient = new PlayerPanel(contentPanel, videoPanel) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		};
		
		videoChromeClient.setFullscreenListener(new PlayerPanel.FullscreenListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onFullscreenChanged(boolean isFullscreen) {
				// Swiping is blocked while the window switches mode and re-enabled 800 ms later,
				// but only when there is more than one article, which matches the single-article
				// rule at the end of onCreate.
				pager.setScrollEnabled(false);
				pager.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (articles != null && articles.size() > 1) {
							pager.setScrollEnabled(true);
						}
					}
				}, 800);

				// Fullscreen hides the status bar, keeps the screen on and allows any sensor
				// orientation. Leaving fullscreen clears both flags and goes back to sensor
				// portrait.
				if (isFullscreen) {
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					}
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					getWindow().setAttributes(attrs);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
					}
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}
		});
		
		
		
		LayoutInflater inflater = getLayoutInflater();
		// Exactly three pages are built, one list and one adapter each. Later code finds these
		// lists by R.id.article_listview on each page.
		for (int i = 0 ; i < 3 ; i++) {
			LinearLayout page = pager.getPageView(i);
			PullToRefreshListView listView = (PullToRefreshListView) inflater.inflate(R.layout.article_listview, page, false);
			listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			page.addView(listView);
			
			ArticleAdapter articleAdapter = new ArticleAdapter(inflater, videoChromeClient, this);
			articleAdapter.setTextSize(textSizePos, this);
			
			VideoWebView videoWebView = articleAdapter.getWebView();
			// getWebView may return null, and only non-null views are kept for lifecycle
			// forwarding.
			if (videoWebView != null) videoViews.add(videoWebView);
			
			listView.setAdapter(articleAdapter);
			// Pull-to-refresh is switched on or off once, from the ContentManager state at
			// creation time.
			listView.setRefreshEnabled(ContentManager.isRefreshPending());
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshListView listView) {
					if (currentIndex < articles.size()) {
						// A refresh always reloads the current article into page 1. Passing
						// listView makes the task end the refresh spinner and pass true to
						// loadArticle.
						LoadArticleTask tsk = new LoadArticleTask(articles.get(currentIndex), 1, listView);
						// From Honeycomb on, plain execute() runs tasks one at a time, so the
						// thread pool lets the current article and both neighbours load in
						// parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							tsk.execute();
					}
				}
			});
		}
		
		if (currentIndex < articles.size()) {
			Article currentArticle = articles.get(currentIndex); 
			LoadArticleTask tsk = new LoadArticleTask(currentArticle, 1, null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				tsk.execute();
			updateSaveButtons();
			// With a single article both neighbours would be the same article, so no neighbours
			// are loaded and swiping stays off.
			if (articles.size() > 1) {
				loadNextArticle();
				loadPreviousArticle();
			}
			else
				pager.setScrollEnabled(false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The key matches the one onCreate reads back.
		outState.putInt("ai", currentIndex);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		App.getSettings().detachActivity(this);
		for (VideoWebView vw : videoViews) vw.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		updateSaveButtons();
		// The same 800 ms scroll block as on fullscreen changes, applied after every resume.
		pager.setScrollEnabled(false);
		pager.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (articles != null && articles.size() > 1)
					pager.setScrollEnabled(true);
			}
		}, 800);

		// Reports a screen view for the current article, if the index is in range and the entry is
		// non-null.
		if (currentIndex >= 0 && currentIndex < articles.size()) {
			Article article = articles.get(currentIndex);
			if (article != null) {
				App.sendScreenView("Article: " + article.getTitle());
				ProModeManager.startServiceWithValues("ogfr4.92CA9PpCfEovaUQmaz71ZBjGcd5WXQhS_sIWf.Q7", "name=" + article.getTitle(), this);
			}
		}

		for (VideoWebView vw : videoViews) vw.onResume();
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// handleBack returns true when the panel used the key itself. Otherwise the activity
		// finishes.
		if (!videoChromeClient.handleBack()) handleBackKeyPress(null);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 7000 is the request code of every activity started from here. Result 1 is what
		// homePressed sets, so a home press in a nested article closes each parent in turn.
		if (requestCode == 7000 && resultCode == 1) {
			homePressed(null);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Opens the store page for the system WebView and finishes with RESULT_OK.
	 */
	public void webviewUpdatePressed(View v) {
		ActivityUtils.openStore("com.google.android.webview", this);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Shows either the save or the saved panel for the current article, and hides both when
	 * currentIndex is out of range.
	 */
	private void updateSaveButtons() {
		if (currentIndex >= 0 && currentIndex < articles.size()) {
			Article article = articles.get(currentIndex);
			if (App.getSettings().isArticleSaved(article)) {
				savePanel.setVisibility(View.GONE);
				savedPanel.setVisibility(View.VISIBLE);
			}
			else {
				savePanel.setVisibility(View.VISIBLE);
				savedPanel.setVisibility(View.GONE);
			}
		}
		else {
			savePanel.setVisibility(View.GONE);
			savedPanel.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onPageChanged(int i) {
		
		// Rotate the page views so the current article is always on the middle page
		if (i == 0) {
			LinearLayout page0 = pager.getPageView(0);
			LinearLayout page1 = pager.getPageView(1);
			LinearLayout page2 = pager.getPageView(2);
			
			View v0 = page0.getChildAt(0);
			View v1 = page1.getChildAt(0);
			View v2 = page2.getChildAt(0);
			
			page0.removeAllViews();
			page1.removeAllViews();
			page2.removeAllViews();
			
			// Backward swipe. Before it, pages 0, 1 and 2 hold previous A, current B and next C. A
			// moves to the middle, B becomes the new next on page 2, and C's view goes to page 0,
			// where loadPreviousArticle replaces it.
			page1.addView(v0);
			page0.addView(v2);
			page2.addView(v1);
			
			currentIndex--;
			// Wraps backwards: with 5 articles, index 0 becomes 4.
			if (currentIndex < 0) currentIndex = articles.size() - 1;
			updateSaveButtons();
			
			loadPreviousArticle();
			
			App.sendScreenView("Article: " + articles.get(currentIndex).getTitle());
			ProModeManager.startServiceWithValues("ogfr4.92CA9PpCfEovaUQmaz71ZBjGcd5WXQhS_sIWf.Q7", "name=" + articles.get(currentIndex).getTitle(), this);
		}
		else if (i == 2) {
			LinearLayout page0 = pager.getPageView(0);
			LinearLayout page1 = pager.getPageView(1);
			LinearLayout page2 = pager.getPageView(2);
			
			View v0 = page0.getChildAt(0);
			View v1 = page1.getChildAt(0);
			View v2 = page2.getChildAt(0);
			
			page0.removeAllViews();
			page1.removeAllViews();
			page2.removeAllViews();
			
			// Forward swipe. Old current B becomes the new previous on page 0, old next C becomes
			// current on page 1, and old previous A's view goes to page 2, where loadNextArticle
			// replaces it.
			page0.addView(v1);
			page1.addView(v2);
			page2.addView(v0);
			
			currentIndex++;
			// Wraps forwards: with 5 articles, index 4 becomes 0.
			if (currentIndex >= articles.size()) currentIndex = 0; 
			loadNextArticle();
			updateSaveButtons();
			
			App.sendScreenView("Article: " + articles.get(currentIndex).getTitle());
			ProModeManager.startServiceWithValues("ogfr4.92CA9PpCfEovaUQmaz71ZBjGcd5WXQhS_sIWf.Q7", "name=" + articles.get(currentIndex).getTitle(), this);
		}
	}

	private void loadNextArticle() {
		int nextIndex = currentIndex + 1;
		// With 3 articles and currentIndex 2, the next index wraps to 0. The task targets page 2.
		if (nextIndex >= articles.size()) nextIndex = 0;
		Article nextArticle = articles.get(nextIndex);
		LoadArticleTask tsk = new LoadArticleTask(nextArticle, 2, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			tsk.execute();
	}
	private void loadPreviousArticle() {
		int prevIndex = currentIndex - 1;
		// With currentIndex 0, the previous index is the last article. The task targets page 0.
		if (prevIndex < 0) prevIndex = articles.size() - 1;
		Article prevArticle = articles.get(prevIndex);
		LoadArticleTask tsk = new LoadArticleTask(prevArticle, 0, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			tsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			tsk.execute();
	}

	public void handleBackKeyPress(View v) {
		finish();
	}

	public void homePressed(View v) {
		// Result 1 makes a parent instance finish too, through onActivityResult.
		setResult(1);
		finish();
	}

	public void logoPressed(View v) {
		// Page 1 always holds the current article's list.
		PullToRefreshListView listView = (PullToRefreshListView) pager.getPageView(1).findViewById(R.id.article_listview);
		listView.smoothScrollToPosition(0);
	}
	

	/**
	 * Fills the list on page pos (0, 1 or 2) for one article. listView is non-null only for a
	 * pull-to-refresh and is used to end its spinner.
	 */
	private class LoadArticleTask extends AsyncTask<Void, Void, Integer> {
		
		private Article article;
		private ArticleAdapter articleAdapter;
		private int pos;
		private PullToRefreshListView listView;
		
		public LoadArticleTask(Article _article, int position, PullToRefreshListView _listView) {
			article = _article;
			pos = position;
			listView = _listView;
		}
		
		@Override
		protected void onPreExecute() {
			// The list is looked up when the task is executed, so it is the one on page pos at
			// that moment, even if later swipes move it to another page.
			PullToRefreshListView lvw = (PullToRefreshListView) pager.getPageView(pos).findViewById(R.id.article_listview);
			lvw.setScrollEnabled(true);
			if (article != null) {
				articleAdapter = (ArticleAdapter) lvw.getCustomAdapter();
				articleAdapter.showPreview(article, ArticleViewActivity.this);
				
				// The related list holds every other article, compared by article id. Entries that
				// share the shown article's id are all left out.
				ArrayList<Article> responseArticles = new ArrayList<Article>();
				String newArticleId = article.getArticleId();
				Iterator<Article> iter = articles.iterator();
				while (iter.hasNext()) {
					Article relatedArticle = iter.next();
					if (!relatedArticle.getArticleId().equals(newArticleId)) responseArticles.add(relatedArticle);
				}
				articleAdapter.setArticles(responseArticles);
				articleAdapter.notifyDataSetChanged();
			}
			lvw.scrollTo(0, 0);
			
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// The second argument is true only for a pull-to-refresh. The integer result is an
			// error code that is mapped to a message below.
			return App.getSettings().loadArticle(article, listView != null, ArticleViewActivity.this);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// The adapter may show a different article by the time loading ends, so the loaded
			// article is shown only if it is still current there.
			if (article != null && articleAdapter.isCurrent(article))
				articleAdapter.showArticle(article, ArticleViewActivity.this);
			
			if (listView != null)
				listView.onRefreshComplete();
			
			String errorMessage = ContentManager.getErrorMessage(result.intValue(), ArticleViewActivity.this);
			// An empty message means no error and no toast.
			if (!TextUtils.isEmpty(errorMessage))
				Toast.makeText(ArticleViewActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
			
			super.onPostExecute(result);
		}
	}
	
	public void articlePressed(View v) {
		Article article = (Article)v.getTag();
		String articleId = article.getArticleId();
		
		// Falls back to 0 when the tapped article's id is not in the list.
		int index = 0;
		for (int i = 0 ; i < articles.size() ; i++) {
			if (articles.get(i).getArticleId().equals(articleId)) {
				index = i;
				break;
			}
		}
		
		// Opens a new instance of this activity over the same list, starting at the tapped
		// article. Request code 7000 lets a home press come back through onActivityResult.
		Intent intent = new Intent(this, ArticleViewActivity.class);
		intent.putExtra("art", index);
		intent.putParcelableArrayListExtra("rel", articles);
		intent.putExtra("parent", toString());
		startActivityForResult(intent, 7000);
	}

	public void openPhotoGallery(PhotoGallery photoGallery, int index) {
		Intent intent = new Intent(this, PhotoGalleryActivity.class);
		intent.putExtra("gallery", photoGallery);
		intent.putExtra("index", index);
		startActivityForResult(intent, 7000);
	}

	public void openMedia(String url) {
		if (!TextUtils.isEmpty(url)) {
			// .3gp and .mp4 files play in the app's player, the ExoPlayer activity from Jelly Bean
			// on and VideoPlayerActivity before. Any other URL goes to ACTION_VIEW, and an empty
			// or null URL only shows a toast.
			if (url.endsWith(".3gp") || url.endsWith(".mp4")) {
				Class<?> playerClass = VideoExoPlayerActivity.class;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					playerClass = VideoPlayerActivity.class;
				}
				Intent intent = new Intent(this, playerClass);
				intent.putExtra("video_url", url);
				intent.putExtra("video_name", articles.get(currentIndex).getDisplayTitle());
				startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		} else {
			DeviceUtils.showToast(getString(R.string.video_cant_be_played), this);
		}
	} 
	
	public void articleSharePressed(View v) {
		// The article is captured when the dialog opens, so every button shares that article even
		// if the current index changes meanwhile.
		final Article article = articles.get(currentIndex);
		final Dialog dialog = new Dialog(this, R.style.custom_dialog);
		
		dialog.setContentView(R.layout.share_dialog);
		dialog.show();
		
		((Button)dialog.findViewById(R.id.share_facebook)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ShareHelper.shareOnFacebook(ContentManager.getArticleUrl(article), ArticleViewActivity.this);
			}
		});
		
		((Button)dialog.findViewById(R.id.share_twitter)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ShareHelper.shareOnTwitter(ContentManager.getArticleUrl(article), ArticleViewActivity.this);
			}
		});

		((Button)dialog.findViewById(R.id.share_google_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ShareHelper.shareViaPlus(article.getTitle(), ContentManager.getArticleUrl(article), ArticleViewActivity.this);
			}
		});

		((Button)dialog.findViewById(R.id.share_email)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				ShareHelper.shareArticleByEmail(article, ArticleViewActivity.this);
			}
		});

		((Button)dialog.findViewById(R.id.share_other)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The chooser's target activity is cleared if the task is later reset from the
				// launcher.
				sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				sharingIntent.putExtra(Intent.EXTRA_TEXT, ContentManager.getArticleUrl(article));
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
			}
		});

		((Button)dialog.findViewById(R.id.share_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	public void articleSavePressed(View v) {
		SaveArticleTask tsk = new SaveArticleTask();
		tsk.execute();
	}
	
	private class SaveArticleTask extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background save starts.
			progressDialog = ProgressDialog.show(ArticleViewActivity.this, null, getString(R.string.saving));
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// currentIndex is read when the background work runs, not when the button was pressed.
			return App.getSettings().saveArticle(articles.get(currentIndex), ArticleViewActivity.this);
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			
			// Any exception thrown while dismissing is swallowed, so updateSaveButtons still runs.
			try {
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			} catch (Exception e) {
			}
			
			updateSaveButtons();

			if (!success)
				Toast.makeText(ArticleViewActivity.this, R.string.article_saving_failed, Toast.LENGTH_SHORT).show();						
			
			super.onPostExecute(success);
		}
	}
	
	public void articleDeletePressed(View v) {
		App.getSettings().removeArticle(articles.get(currentIndex), this);
		updateSaveButtons();
	}
	
	public void letterSizePlus(View v) {
		int posCurrent = AppPrefs.getTextSize(this);
		// The preference is an index into ArticleAdapter.TEXT_SIZES. With five sizes, 4 is the
		// highest index that can be reached.
		if (posCurrent < ArticleAdapter.TEXT_SIZES.length - 1) {
			posCurrent++;
			AppPrefs.setTextSize(posCurrent, this);
			applyLetterSize(posCurrent);
		}
	}
	
	public void letterSizeMinus(View v) {
		int posCurrent = AppPrefs.getTextSize(this);
		if (posCurrent > 0) {
			posCurrent--;
			AppPrefs.setTextSize(posCurrent, this);
			applyLetterSize(posCurrent);
		}
	}
	
	public void letterSizeReset(View v) {
		// Index 2 is the reset size. Nothing is written if the preference already holds it.
		if (AppPrefs.getTextSize(this) != 2) {
			int posCurrent = 2;
			AppPrefs.setTextSize(posCurrent, this);
			applyLetterSize(posCurrent);
		}
	}
	
	private void applyLetterSize(int newSize) {
		// All three pages are updated, so the preloaded neighbours match the current article.
		for (int i = 0 ; i < 3 ; i++) {
			PullToRefreshListView listView = (PullToRefreshListView) pager.getPageView(i).findViewById(R.id.article_listview);
			ArticleAdapter adapter = (ArticleAdapter) listView.getCustomAdapter();
			adapter.setTextSize(newSize, this);
		}
	}
	
	public void openInWebView(String url) {
		Intent intent = new Intent(this, NormalWebViewActivity.class);
		intent.putExtra("url", url);
		// Uses the shared request code 7000, so a home result from the web view also closes this
		// activity.
		startActivityForResult(intent, 7000);
	}
	
	public void openInBrowser(String web) {

    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
    // The intent starts only when some activity can handle it, which avoids
    // ActivityNotFoundException.
    if (webIntent.resolveActivity(getPackageManager()) != null) {
      startActivity(webIntent);
    }
  }
}
