/*
 * Backs a list whose first row is a single reused article page and whose remaining rows show
 * related articles. The constructor inflates the page once, finds its views, sizes the images to
 * the screen width and sets up the embedded web view that renders the article body as HTML.
 * showPreview fills the header and hides the body and galleries, while showArticle fills
 * everything and loads the HTML. setTextSize rescales both the native text and the web text for
 * the current article. ArticleWebViewClient sends links tapped in the body to the YouTube screen,
 * an in-app match page or the external browser.
 */
package cz.selratec.iSport.model;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cd.Api;

import cz.dornetix.webview.VideoWebView;
import cz.selratec.iSport.App;
import cz.selratec.iSport.ArticleViewActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.YouTubeActivity;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.billing.ProModeManager;
import cz.selratec.iSport.ui.ArticlePhotoGalleryView;
import cz.selratec.iSport.ui.ArticleRow;
import cz.selratec.iSport.ui.ArticleVideoGalleryView;

import id.PlayerPanel;

import java.util.ArrayList;
import fd.ActivityUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ArticleAdapter extends BaseAdapter {
	
	/**
	 * Indexes 0 to 4 line up across TEXT_SIZES, TEXT_ZOOM_PERCENTS and TEXT_SCALES; textSizeIndex
	 * picks the same step in each, and 2 is normal.
	 */
	public static final WebSettings.TextSize TEXT_SIZES[] = new WebSettings.TextSize[] {
		WebSettings.TextSize.SMALLEST, 
		WebSettings.TextSize.SMALLER, 
		WebSettings.TextSize.NORMAL,
		WebSettings.TextSize.LARGER, 
		WebSettings.TextSize.LARGEST 
	};
	
	private static final int TEXT_ZOOM_PERCENTS[] = new int[] { 
		50, 75, 100, 150, 200 
	}; 
	
	private static final float TEXT_SCALES[] = new float[] { 
		0.5f, 0.75f, 1.0f, 1.5f, 2.0f 
	};

	private LinearLayout rootView;
	private LayoutInflater inflater;
	
	private TextView titleView;
	private TextView dateView;
	private TextView perexView;
	private ImageView image1View;
	private ImageView image2View;
	
	private View authorPanel;
	private TextView authorView;
	
	private LinearLayout photoGalleryPanel;	
	private LinearLayout videoGalleryPanel;
	
	private RelativeLayout bodyPanel;
	private View loadingView;
	private VideoWebView webView;
	
	private ArticlePhotoGalleryView photoGalleryView;	
	private ArticleVideoGalleryView videoGalleryView;
	
	private ArrayList<Article> articles;
	
	private Article currentArticle;
	private int textSizeIndex = 2;	
	/**
	 * System font scale, multiplied into the web text zoom so the body follows the user's font
	 * setting; it stays 1.0 if reading the setting fails.
	 */
	private float fontScale = 1.0f;
	
	private ArticleViewActivity activity;
	
	@SuppressLint("SetJavaScriptEnabled")
	public ArticleAdapter(LayoutInflater inflater, PlayerPanel chromeClient, ArticleViewActivity activity){
		this.inflater = inflater;
		this.activity = activity;
		
		rootView = (LinearLayout) inflater.inflate(R.layout.articlepage, null);		
		titleView = (TextView) rootView.findViewById(R.id.articlepage_title);
		dateView = (TextView) rootView.findViewById(R.id.articlepage_date);
		perexView = (TextView) rootView.findViewById(R.id.articlepage_perex);	
		image1View = (ImageView) rootView.findViewById(R.id.articlepage_image1);
		image2View = (ImageView) rootView.findViewById(R.id.articlepage_image2);
		
		photoGalleryPanel = (LinearLayout) rootView.findViewById(R.id.article_photogallery_panel);	
		videoGalleryPanel = (LinearLayout) rootView.findViewById(R.id.article_videogallery_panel);	
		bodyPanel = (RelativeLayout) rootView.findViewById(R.id.article_body_panel);
		
		authorPanel = rootView.findViewById(R.id.articlepage_author_panel);
		authorView = (TextView) rootView.findViewById(R.id.articlepage_author);
		loadingView = rootView.findViewById(R.id.articlepage_loading);
		
		// If the web view layout cannot be inflated, an error layout takes its place and webView
		// stays null, which is why every later use checks it.
		try {  
			inflater.inflate(R.layout.article_webview, bodyPanel);
			webView = (VideoWebView) bodyPanel.findViewById(R.id.article_webview);
		} 
		catch (Exception e) {
			inflater.inflate(R.layout.webview_error, bodyPanel);
		}  		
		
		try {
			fontScale = Settings.System.getFloat(activity.getContentResolver(), Settings.System.FONT_SCALE);
	    } 
		catch (Exception e) {}		
				
		// Images take the screen width less twice the dp_10 margin, at a 690:310 aspect ratio;
		// multiplying before dividing keeps integer precision, so a 700 px row gives 700*310/690 =
		// 314 px.
		int rowWidth = ActivityUtils.getScreenWidth(activity) - (int) (2 * activity.getResources().getDimension(R.dimen.dp_10));		
		int imageHeight = (rowWidth) * 310 / 690;
		image1View.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight));
		image2View.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight));
		
		if (webView != null) {
			webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.bg));			
			webView.setFocusable(false);			
			webView.setFocusableInTouchMode(false);
			webView.setLongClickable(false);
			// Returning true consumes the long press, so the web view does not handle it itself.
			webView.setOnLongClickListener(new View.OnLongClickListener() { // blokuje dlouhy stisk
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			webView.setWebViewClient(new ArticleWebViewClient());
			webView.setWebChromeClient(chromeClient);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Allows some mixed http and https content in the body; this setting exists only
				// from Lollipop on.
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}
			
		}
		
		photoGalleryView = (ArticlePhotoGalleryView) inflater.inflate(R.layout.articlephotogaleryview, null);
		photoGalleryView.initScrollView();
		photoGalleryView.setCallBack(activity);
		photoGalleryPanel.addView(photoGalleryView);
		
		videoGalleryView = (ArticleVideoGalleryView) inflater.inflate(R.layout.articlevideogaleryview, null);	
		videoGalleryView.initScrollView();
		videoGalleryView.setCallBack(activity);
		videoGalleryPanel.addView(videoGalleryView);
	}
	
	public VideoWebView getWebView() {
		return webView;
	}
	
	/**
	 * Row 0 is the article page, so the count is one more than the number of related articles, and
	 * it is still 1 when none are set.
	 */
	@Override
	public int getCount() {
		if (articles != null) {
			return 1 + articles.size();
		}
		else {
			return 1;
		}
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Two view types keep the list from recycling the article page into a related-article row, or
	 * a row into the page.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
	    	return 0;
	    }
		else {
			return 1;
		}
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The same rootView is returned for row 0 every time, so it shows whatever showPreview or
		// showArticle set last.
		if (position == 0) {
			return rootView;
		}
		else {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.articlerow, null);
				((ArticleRow) view).initViews();
			}
			else {
				view = convertView;
			}
			Article article = articles.get(position-1);
			ArticleRow row = (ArticleRow) view;
			row.setArticle(article);			
			row.setTag(article);
			// The last related row hides its separator and every other row shows it, which also
			// resets rows that were recycled.
			if (position-1 == articles.size()-1) {
				row.setSeparatorVisible(false);
			}
			else {
				row.setSeparatorVisible(true);
			}
			return view;
		}
	}
	
	/**
	 * Shows only the header: title, main image, date and perex. The secondary image is cleared,
	 * and author, body and galleries stay hidden until showArticle runs.
	 */
	public void showPreview(Article article, Context context) {
		currentArticle = article;
		
		titleView.setText(article.getDisplayTitle());
		image2View.setImageDrawable(null);
		
		App.getMemoryCache().display(article.getImageUrl(), image1View, 0, context);
		
		dateView.setText(article.getDate());
		perexView.setText(article.getPerex());
		
		authorPanel.setVisibility(View.GONE);
		bodyPanel.setVisibility(View.GONE);
		photoGalleryPanel.setVisibility(View.GONE);
		videoGalleryPanel.setVisibility(View.GONE);
		
		notifyDataSetChanged();		
	}
	
	/**
	 * Compares by article id, and returns false if either article is null.
	 */
	public boolean isCurrent(Article article) {
		return currentArticle != null && 
			article != null &&
			currentArticle.getArticleId().equals(article.getArticleId());
	}
	
	/**
	 * Fills the full page. A gallery is made visible only when the article has one, and it gets
	 * its data only when ContentManager.isRefreshPending returns true, otherwise null. A gallery
	 * the article lacks keeps its earlier visibility, which showPreview sets to gone.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void showArticle(Article article, Context context) {
		currentArticle = article;
		
		titleView.setText(article.getDisplayTitle());
		dateView.setText(article.getDate());
		perexView.setText(article.getPerex());
		
		authorView.setText(article.getAuthor());
		authorPanel.setVisibility(View.VISIBLE);
		
		App.getMemoryCache().display(article.getSecondaryImageUrl(), image2View, 0, context);
		
		// set photogallery (standardni clanek)
		if (article.hasPhotoGallery()) {	
			photoGalleryPanel.setVisibility(View.VISIBLE);	
			if (ContentManager.isRefreshPending()) {
				photoGalleryView.setPhotoGallery(article.getPhotoGallery());
			}
			else {
				photoGalleryView.setPhotoGallery(null);
			}
		}	
		
		// set photogallery (fotogalerie)
		if (article.hasVideos()) {
			videoGalleryPanel.setVisibility(View.VISIBLE);
			if (ContentManager.isRefreshPending()) {
				videoGalleryView.setVideoGallery(article.getVideoThumbUrls(), article.getVideoUrls());
			}
			else {
				videoGalleryView.setVideoGallery(null, null);
			}
		}
		
		// set body (standardni clanek)
		bodyPanel.setVisibility(View.VISIBLE);
		if (webView != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Text zoom is the step percentage times the system font scale, so index 3 with
				// scale 1.15 gives (int) 172.5 = 172; older versions fall back to the coarse
				// TextSize step without the font scale.
				webView.getSettings().setTextZoom((int) (TEXT_ZOOM_PERCENTS[textSizeIndex] * fontScale));
			}
			else {
				webView.getSettings().setTextSize(TEXT_SIZES[textSizeIndex]);
			}
			String html = App.getSettings().buildArticleHtml(article, context);
			// The server URL is the base, so relative links and resources in the HTML resolve
			// against it.
			webView.loadDataWithBaseURL(Api.getServerUrl(), html, "text/html", "utf-8", null);
		}
		loadingView.setVisibility(View.GONE);
	}
	
	/**
	 * Stores the step even when no article is shown, so the next showArticle uses it. With an
	 * article shown, the title and perex sizes become their dimension times the scale, and the
	 * body is cleared and reloaded so the new zoom applies. The index must be 0 to 4, or the array
	 * lookups throw.
	 */
	@SuppressLint("NewApi")
	public void setTextSize(int textSizeIndex, Context context) {
		this.textSizeIndex = textSizeIndex;
		if (currentArticle != null) {
			float titleSize = context.getResources().getDimension(R.dimen.article_title);
			float perexSize = context.getResources().getDimension(R.dimen.article_perex);		
			float factor = TEXT_SCALES[textSizeIndex];
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (titleSize * factor));
			perexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (perexSize * factor));
			if (webView != null){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					webView.getSettings().setTextZoom((int) (TEXT_ZOOM_PERCENTS[textSizeIndex] * fontScale));
				}
				else {
					webView.getSettings().setTextSize(TEXT_SIZES[textSizeIndex]);
				}
				webView.clearView();
				webView.loadUrl("about:blank");
				String html = App.getSettings().buildArticleHtml(currentArticle, context);
				webView.loadDataWithBaseURL(Api.getServerUrl(), html, "text/html", "utf-8", null);
			}
		}
	}

	public void setArticles(ArrayList<Article> articles) {
		this.articles = articles;
	}

	// Odkazy z clanku: YouTube, online prenosy, externi prohlizec
	private class ArticleWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// "youtube:" is 8 characters long, so the rest of the URL is the video id;
			// youtube:abc123 gives abc123.
			if (url.startsWith("youtube:")) {
				String videoId = url.substring(8);
				Intent intent = new Intent(activity, YouTubeActivity.class);
				intent.putExtra("videoId", videoId);
				activity.startActivity(intent);
				return true;
			} 
			else if (url.startsWith("video:") || url.startsWith("object:")) {
				// Blocked.
				return true;				
			}
			else if (url.contains("online-prenosy") && url.contains("match=")) {
				// Takes everything after "match=" (6 characters) to the end of the URL, so
				// ...?match=4521 gives 4521. It then opens the app's own match page in the in-app
				// web view, logs a screen view and calls ProModeManager with the id.
				String matchId = url.substring(url.indexOf("match=") + 6);
				
				String directUrl = Api.getServerUrl() + "/online-prenosy-aplikace?match=" + matchId;
				
				activity.openInWebView(directUrl);
				App.sendScreenView("Match: " + matchId);
				ProModeManager.startServiceWithValues("oghFZf92vdC1vWUo5ILkd2az71ZBjGcd5UXwza_B4W7.27", "id=" + matchId, activity);
				
				return true;
			}
			else if (url.startsWith("file:")) {								
				// Returning false lets the web view load local file URLs itself; any other
				// unmatched URL goes to the external browser.
				return false;  
			}
			else {
				activity.openInBrowser(url);
				return true;
			}	
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
	}

}
