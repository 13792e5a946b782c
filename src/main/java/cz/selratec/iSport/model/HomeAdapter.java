/*
 * Builds the home screen list. loadHome reads the cached home XML into promo articles, top news,
 * categories, photo galleries and videos. createViews makes the single tab, promo and gallery
 * views, and buildRows turns the data into a row plan. The plan is two parallel arrays: rowTypes
 * gives each row's kind and rowItems gives the article list or selection it shows. getView
 * switches on the kind to create or rebind a view. createViews must run before buildRows, which
 * uses its inflater and promo box, and loadHome before buildRows, whose row count depends on the
 * loaded lists.
 */
package cz.selratec.iSport.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cd.Api;

import cz.selratec.iSport.App;
import cz.dornetix.isport.MainActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.AppConfig;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.ui.AdBannerView;
import cz.selratec.iSport.ui.ArticleRow;
import cz.selratec.iSport.ui.ArticleRow2;
import cz.selratec.iSport.ui.HorizontalPhotoGalleryView;
import cz.selratec.iSport.ui.HorizontalVideoGalleryView;
import cz.selratec.ui.PageControlLayout;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import fd.ActivityUtils;

@SuppressLint("SetJavaScriptEnabled")
public class HomeAdapter extends BaseAdapter
{
	/**
	 * Header colours indexed by section in createTableHeader. Sections 0 and 1 have their own
	 * sets, while sections 2 and 3 share one; each array has four entries.
	 */
	private static final int[] headerFillColors = { R.color.header_football_fill, R.color.header_hockey_fill, R.color.header_others_fill, R.color.header_others_fill };
	private static final int[] headerOutline1Colors = { R.color.header_football_outline1, R.color.header_hockey_outline1, R.color.header_others_outline1, R.color.header_others_outline1 };
	private static final int[] headerOutline2Colors = { R.color.header_football_outline2, R.color.header_hockey_outline2, R.color.header_others_outline2, R.color.header_others_outline2 };

	// banner
	public String bannerImageUrl;
	/**
	 * Both banner fields are filled from the banner element's src and article attributes and
	 * cleared at the start of each loadHome. A null bannerImageUrl gives an empty top row.
	 */
	public String bannerArticleId;

	// articles
	private byte[] rowTypes; // array of row type numbers for faster getViewType
	/**
	 * Same length as rowTypes and indexed by row. Kind codes: 0 tabs, 1 promobox, 2 two-article
	 * row, 3 single article, 5 gallery, 6 top banner, 7 plus category index for headers, 11 and 12
	 * ad banners. Rows other than 2 and 3 keep null here, and getView's separator check depends on
	 * those nulls.
	 */
	private Object[] rowItems; // article lists or selections used for rows
	private LayoutInflater inflater;
	private View topTabsView;

	// boxes
	private LinearLayout promoPanel;
	/**
	 * Paged view inside promoPanel; buildRows rebuilds its pages from promoArticles each time.
	 */
	private PageControlLayout promoBox;

	// photo and video gallery
	private HorizontalPhotoGalleryView photoGalleryView;
	private HorizontalVideoGalleryView videoGalleryView;

	/**
	 * Vertical container holding the photo and video galleries, returned as the one gallery row.
	 */
	private LinearLayout galleryContainer;

	/**
	 * Each ad row kind keeps a single view, so its ad view is set up once and reused when the row
	 * is drawn again without a recycled view.
	 */
	private AdBannerView topAdBanner;
	private AdBannerView bottomAdBanner;

	// data arrays
	private ArrayList<Article> promoArticles = new ArrayList<Article>();
	private ArrayList<Article> topNews = new ArrayList<Article>();
	/**
	 * One entry per category element; here only its name and new articles are used.
	 */
	private ArrayList<CategoryArticlesAdapter> categories = new ArrayList<CategoryArticlesAdapter>();
	private ArrayList<PhotoGallery> photoGalleries = new ArrayList<PhotoGallery>();
	private ArrayList<VideoItem> videos = new ArrayList<VideoItem>();

	/**
	 * Set by buildRows; it stays 0 until the first build, so the list shows no rows before then.
	 */
	private int rowCount = 0;

	public HomeAdapter()
	{
	}

	/**
	 * Builds the shared views once; buildRows fills in the promo pages and gallery items later.
	 * The promo page width starts at the screen width until buildRows switches to the measured
	 * width.
	 */
	public void createViews(Context context)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int width = ActivityUtils.getScreenWidth(context);
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;

		LinearLayout.LayoutParams photoGalleryLayout = null;
		LinearLayout.LayoutParams videoGalleryLayout = null;

		galleryContainer = new LinearLayout(context);
		galleryContainer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		topTabsView = inflater.inflate(R.layout.top_tabs, null);
		topTabsView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(
						R.dimen.top_tabs_height)));
		// Tab 0 is marked selected for the home list.
		MainActivity.setTopTabSelected(0, topTabsView);

		promoPanel = (LinearLayout) inflater.inflate(R.layout.promobox_panel, null);

		LinearLayout panelContainer = (LinearLayout) promoPanel.findViewById(R.id.promobox_panel);

		promoBox = new PageControlLayout(context);
		promoBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		promoBox.setPageWidth(width);
		promoBox.rebuildDots();
		panelContainer.addView(promoBox);

		// Galleries get side margins of dp_5 and a bottom margin of dp_10, both converted to
		// pixels.
		int galleryMargin = (int) context.getResources().getDimension(R.dimen.dp_5);
		int galleryMarginBottom = (int) context.getResources().getDimension(R.dimen.dp_10);

		photoGalleryView = (HorizontalPhotoGalleryView) inflater.inflate(R.layout.horizontalphotogaleryview, null);
		photoGalleryView.setLayoutParams(photoGalleryLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		photoGalleryLayout.setMargins(galleryMargin, 0, galleryMargin, galleryMarginBottom);
		videoGalleryView = (HorizontalVideoGalleryView) inflater.inflate(R.layout.horizontalvideogaleryview, null);
		videoGalleryView.setLayoutParams(videoGalleryLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		videoGalleryLayout.setMargins(galleryMargin, 0, galleryMargin, galleryMarginBottom);

		galleryContainer.setOrientation(LinearLayout.VERTICAL);
		galleryContainer.addView(photoGalleryView);
		galleryContainer.addView(videoGalleryView);
	}

	public View getTopTabsView()
	{
		return topTabsView;
	}

	public void buildRows(Context context)
	{
		// Top news take numNews rows: the first row shows articles 0 and 1 and each later row
		// shows one article. So 5 articles take 4 rows, and 1 or 0 articles take none.
		int numNews = topNews.size() - 1;
		if (numNews < 0)
			numNews = 0;
		// The three fixed rows are the top banner, top tabs and promobox; the extra one is the
		// gallery row.
		rowCount = numNews + 3;
		rowCount++;
		for (int i = 0; i < categories.size(); i++)
		{
			CategoryArticlesAdapter category = categories.get(i);
			rowCount++; // category header
			if (!AppConfig.hasVersionName() && i <= 1 && category.getNewArticles().size() > 1)
				rowCount++; // add adbanner after the first two-article row
			// Each category adds a header, an ad row (only for the first two categories, with no
			// version name and at least two articles) and size - 1 article rows. For example, 3
			// articles in the first category give a header, a two-article row, an ad and one
			// single row.
			int numCategoryArticles = category.getNewArticles().size() - 1;
			if (numCategoryArticles < 0)
				numCategoryArticles = 0;
			rowCount += numCategoryArticles;
		}

		// The fill loop below must write exactly rowCount rows, so the counting rules above and
		// the loop conditions have to change together.
		rowItems = new Object[rowCount];
		rowTypes = new byte[rowCount];

		rowTypes[0] = 6; // top banner
		rowTypes[1] = 0; // top tabs
		rowTypes[2] = 1; // promobox
		int rowIdx = 3;

		for (int i = 0; i < numNews; i++)
		{
			if (i == 0)
			{
				// The two-article row holds the whole list and shows its first two entries. Each
				// later row holds a selection at index i + 1, so with 5 articles those rows show
				// indexes 2, 3 and 4.
				rowItems[rowIdx] = topNews;
				rowTypes[rowIdx++] = 2;
			}
			else
			{
				rowItems[rowIdx] = new ArticleSelection(i + 1, topNews);
				rowTypes[rowIdx++] = 3;
			}
		}

		rowTypes[rowIdx++] = 5; // gallery rows
		for (int i = 0; i < categories.size(); i++)
		{
			final CategoryArticlesAdapter category = categories.get(i);
			// The header kind is 7 plus the category index, so getView recovers the section by
			// subtracting 7; rowItems stays null for this row.
			rowTypes[rowIdx] = (byte) (7 + i); // categories

			final ArrayList<Article> newArticles = category.getNewArticles();
			rowIdx++; // category header row
			for (int j = 0; j < newArticles.size() - 1; j++)
			{
				if (j == 0)
				{
					rowItems[rowIdx] = newArticles;
					rowTypes[rowIdx++] = 2;
					// The ad row goes straight after the category's two-article row, matching the
					// count above.
					if (!AppConfig.hasVersionName())
					{
						if (i == 0)
							rowTypes[rowIdx++] = 11; // ad banner in the first category section
						else if (i == 1)
							rowTypes[rowIdx++] = 12; // second ad banner 
					}
				}
				else
				{
					rowItems[rowIdx] = new ArticleSelection(j + 1, newArticles);
					rowTypes[rowIdx++] = 3;
				}
			}
		}

		// just refresh boxes with current data
		promoBox.clearPages();
		// Pages take the box's laid-out width; before the first layout pass this measured width is
		// 0.
		promoBox.setPageWidth(promoBox.getMeasuredWidth());
		for (int i = 0; i < promoArticles.size(); i++)
		{
			Article article = promoArticles.get(i);

			RelativeLayout promoBoxPage = (RelativeLayout) inflater.inflate(R.layout.promobox_page, promoBox.getMainPanel(), false);
			promoBoxPage.setLayoutParams(new AbsListView.LayoutParams(promoBox.getMeasuredWidth(), AbsListView.LayoutParams.MATCH_PARENT));
			((TextView) promoBoxPage.findViewById(R.id.promobox_page_text)).setText(article.getTitle());
			// The image keeps a 690:310 aspect over the screen width less four dp_5 margins. With
			// a 1080 px screen and dp_5 at 15 px: (1080 - 60) * 310 / 690 = 458 px.
			int promoHeight = (int) (ActivityUtils.getScreenWidth(context) - context.getResources().getDimension(R.dimen.dp_5) * 4);
			promoHeight = promoHeight * 310 / 690;
			ImageView imageView = (ImageView) promoBoxPage.findViewById(R.id.promobox_page_image);
			imageView.getLayoutParams().height = promoHeight;
			App.getMemoryCache().display(article.getImageUrl(), imageView, 1, context);

			// selection used when the page is clicked
			ArticleSelection articleSelection = new ArticleSelection();
			articleSelection.setSelection(i, promoArticles);
			promoBoxPage.findViewById(R.id.promobox_page_touch).setTag(articleSelection);

			promoBox.addPage(promoBoxPage);
		}
		promoBox.rebuildDots();

		// Galleries only get items while a refresh is pending; otherwise their items are set to
		// null.
		if (ContentManager.isRefreshPending())
		{
			photoGalleryView.setItems(photoGalleries);
			photoGalleryView.loadImages();
		}
		else
		{
			photoGalleryView.setItems(null);
		}

		if (ContentManager.isRefreshPending())
		{
			videoGalleryView.setItems(videos);
			videoGalleryView.loadImages();
		}
		else
			videoGalleryView.setItems(null);
	}

	@Override
	public int getCount()
	{
		return rowCount;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id.
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Only valid after buildRows; before it, getCount is 0, so no row is requested.
		return rowTypes[position];
	}

	@Override
	public int getViewTypeCount()
	{
		// Kind codes run from 0 to 12, so 13 types cover them all.
		return 13;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View cellView = convertView;
		// Several fixed rows return one shared view instance, so a recycled convertView for them
		// is that same object.
		switch (rowTypes[position])
		{
			case 1: // promobox
			{
				if (cellView == null)
					cellView = promoPanel;
				// The promobox, tabs and gallery rows all hide when promoArticles is empty.
				if (promoArticles.size() == 0)
					promoPanel.setVisibility(View.GONE);
				else
					promoPanel.setVisibility(View.VISIBLE);
			}
			break;
			case 0: // top tabs
			{
				if (cellView == null)
					cellView = topTabsView;
				if (promoArticles.size() == 0)
					topTabsView.setVisibility(View.GONE);
				else
					topTabsView.setVisibility(View.VISIBLE);
			}
			break;
			// Always returns the single container and ignores convertView.
			case 5: // gallery
			{
				// content is set in buildRows
				if (promoArticles.size() == 0)
					galleryContainer.setVisibility(View.GONE);
				else
					galleryContainer.setVisibility(View.VISIBLE);
				return galleryContainer;
			}
			case 6: // top banner
			{
				if (cellView == null)
				{
					// The banner WebView is only built when no recycled view is given; without a
					// banner URL an empty View fills the row.
					if (bannerImageUrl != null)
					{
						cellView = inflater.inflate(R.layout.top_banner, parent, false);
						WebView webView = (WebView) cellView.findViewById(R.id.topbanner_webview);
						webView.setBackgroundColor(Color.TRANSPARENT);
						webView.setFocusable(false);
						webView.setFocusableInTouchMode(false);
						webView.setLongClickable(false);
						// Long clicks are consumed here so the WebView's own long-press handling
						// doesn't run.
						webView.setOnLongClickListener(new View.OnLongClickListener()
						{
							@Override
							public boolean onLongClick(View v)
							{
								return true;
							}
						});
						WebSettings webSettings = webView.getSettings();
						webSettings.setSupportZoom(false);
						// JavaScript is enabled for the banner page, which is why the class
						// carries the SetJavaScriptEnabled suppression.
						webSettings.setJavaScriptEnabled(true);
						webView.loadUrl(bannerImageUrl);
						// Links followed inside the banner go to ExternalLinkClient, which hands
						// them to an outside activity.
						webView.setWebViewClient(new ExternalLinkClient());
					}
					else
						cellView = new View(parent.getContext());
				}
			}
			break;
			case 11:
			case 12:
			{
				if (cellView == null)
				{
					final Context context = parent.getContext();
					AdBannerView adBannerView;
					// Kinds 11 and 12 each keep one AdBannerView, created and set up on first use.
					// loadAd runs whenever a row of that kind arrives without a recycled view.
					if (rowTypes[position] == 11)
					{
						if (topAdBanner == null)
						{
							adBannerView = (AdBannerView) inflater.inflate(R.layout.adbanner, parent, false);
							adBannerView.setupViews(context);
							topAdBanner = adBannerView;
						}
						else
							adBannerView = topAdBanner;
					}
					else
					{
						if (bottomAdBanner == null)
						{
							adBannerView = (AdBannerView) inflater.inflate(R.layout.adbanner, parent, false);
							adBannerView.setupViews(context);
							bottomAdBanner = adBannerView;
						}
						else
							adBannerView = bottomAdBanner;
					}
					adBannerView.loadAd(context);
					cellView = adBannerView;
				}
			}
			break;
			case 2: // 2 singlearticles stacked
			{
				if (cellView == null)
				{
					cellView = inflater.inflate(R.layout.articlerow2_panel, parent, false);
					// The layout's root is a RelativeLayout; its first child holds the two
					// ArticleRow2 views at children 0 and 1.
					LinearLayout articleRowContainer = (LinearLayout) ((RelativeLayout) cellView).getChildAt(0);

					final ArticleRow2 articleRow1 = (ArticleRow2) articleRowContainer.getChildAt(0);
					articleRow1.initViews();
					articleRow1.setTag(new ArticleSelection());

					final ArticleRow2 articleRow2 = (ArticleRow2) articleRowContainer.getChildAt(1);
					articleRow2.initViews();
					articleRow2.setTag(new ArticleSelection());

					// set separator height to full height
					articleRow2.measure(0, 0);
					View separator = cellView.findViewById(R.id.articlerow2_separator);
					separator.getLayoutParams().height = (int) (articleRow2.getMeasuredHeight() - (2 * parent.getContext().getResources().getDimension(R.dimen.dp_10)));
				}

				@SuppressWarnings("unchecked")
				ArrayList<Article> articles = (ArrayList<Article>) rowItems[position];
				LinearLayout articleRowContainer = (LinearLayout) ((RelativeLayout) cellView).getChildAt(0);
				// buildRows only creates this kind for lists of at least two, so both halves get
				// bound. Each half's selection points at index 0 or 1 of the whole list.
				if (articles.size() >= 2)
				{
					final ArticleRow2 articleRow1 = (ArticleRow2) articleRowContainer.getChildAt(0);
					articleRow1.setArticle(articles.get(0));
					ArticleSelection articleSelection1 = (ArticleSelection) articleRow1.getTag();
					articleSelection1.setSelection(0, articles);

					final ArticleRow2 articleRow2 = (ArticleRow2) articleRowContainer.getChildAt(1);
					articleRow2.setArticle(articles.get(1));
					ArticleSelection articleSelection2 = (ArticleSelection) articleRow2.getTag();
					articleSelection2.setSelection(1, articles);
				}
			}
			break;
			case 3: // bigger singlearticle row
			{
				if (cellView == null)
				{
					final ArticleRow articleRow = (ArticleRow) inflater.inflate(R.layout.articlerow, parent, false);
					
					articleRow.initViews();
					articleRow.setTag(new ArticleSelection());
					
					cellView = articleRow;
				}

				// rowItems holds the selection built in buildRows. Its index and list are copied
				// into the view's own tag selection, because that tag object stays with the view
				// as it is recycled across rows.
				ArticleSelection articleSelection = (ArticleSelection) rowItems[position];
				Object nextObject = (position + 1 < rowItems.length) ? rowItems[position + 1] : null;

				final ArticleRow articleRow = (ArticleRow) cellView;
				articleRow.setArticle(articleSelection.getSelectedArticle());
				// The separator shows only when the next row is another single article. Before a
				// header, two-article row, ad or the end, rowItems holds a list or null, so the
				// separator is hidden.
				if (nextObject != null && (nextObject instanceof ArticleSelection || nextObject instanceof Article))
					articleRow.setSeparatorVisible(true);
				else
					articleRow.setSeparatorVisible(false);
				ArticleSelection articleRowSelection = (ArticleSelection) cellView.getTag();
				articleRowSelection.setSelection(articleSelection.getIndex(), articleSelection.getArticles());
			}
			break;
			case 10: // category header
			case 9: // category header
			case 8: // category header
			case 7: // category header
			{
				if (cellView == null)
					cellView = createTableHeader(rowTypes[position] - 7, parent.getContext());
			}
			break;
			default: // return empty view
				if (cellView == null)
					cellView = new View(parent.getContext());
			break;
		}
		return cellView;
	}

	private View createTableHeader(int section, Context context)
	{
		// section must be 0 to 3 to fit the colour arrays.
		final int headerFillColor = context.getResources().getColor(headerFillColors[section]);
		final int headerOutline1Color = context.getResources().getColor(headerOutline1Colors[section]);
		final int headerOutline2Color = context.getResources().getColor(headerOutline2Colors[section]);

		final View header = inflater.inflate(R.layout.table_header, null);
		header.setBackgroundColor(headerFillColor);
		header.findViewById(R.id.header_color_1).setBackgroundColor(headerFillColor);
		header.findViewById(R.id.header_color_2).setBackgroundColor(headerOutline1Color);
		header.findViewById(R.id.header_color_3).setBackgroundColor(headerFillColor);
		header.findViewById(R.id.header_color_4).setBackgroundColor(headerOutline2Color);
		header.findViewById(R.id.header_color_5).setBackgroundColor(headerOutline1Color);
		final TextView headerTitle = (TextView) header.findViewById(R.id.header_title);

		// The title is only set when a category exists for the section; otherwise the layout's own
		// text remains.
		if (section < categories.size())
			headerTitle.setText(categories.get(section).getCategoryName());

		// The tag carries the 1-based section number as a string.
		header.setTag(Integer.toString(section + 1));

		// from the fourth section on, hide the subtitle and tag the header with -1
		if (AppConfig.hasVersionName() && section >= 3)
		{
			header.findViewById(R.id.header_subtitle).setVisibility(View.GONE);
			header.setTag(Integer.toString(-1));
		}

		return header;
	}

	/**
	 * Resets all home data and downloads a new home file only when a refresh is pending and
	 * fallBack is false. It then parses the cached file at cacheDir/home in the order banner,
	 * promobox, TopNews, categories, GaleryImg, GaleryVid. Any exception, such as a missing file
	 * or a missing section whose item(0) is null, ends parsing there: later lists stay empty and
	 * no error is reported.
	 */
	public void loadHome(boolean fallBack, Context context)
	{
		bannerImageUrl = null;
		bannerArticleId = null;

		promoArticles.clear();
		topNews.clear();
		categories.clear();
		photoGalleries.clear();
		videos.clear();

		// download only if not falling back to old articles
		if (ContentManager.isRefreshPending() && !fallBack)
			App.getSettings().downloadHome(context);

		try
		{
			File homeFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "home");
			// xml document construction
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = docBuilder.parse(homeFile);

			NodeList bannerNodes = doc.getElementsByTagName("banner");
			// The banner is optional; without it, both banner fields stay null from the reset
			// above.
			if (bannerNodes.getLength() > 0)
				readBanner((Element) bannerNodes.item(0));

			readPromoArticles((Element) doc.getElementsByTagName("promobox").item(0));
			readTopNews((Element) doc.getElementsByTagName("TopNews").item(0));
			readCategories((Element) doc.getElementsByTagName("categories").item(0));
			readPhotoGalleries((Element) doc.getElementsByTagName("GaleryImg").item(0));
			readVideos((Element) doc.getElementsByTagName("GaleryVid").item(0));
		}
		catch (Exception e)
		{
		}
	}

	private void readBanner(Element element)
	{
		bannerImageUrl = element.getAttribute("src");
		bannerArticleId = element.getAttribute("article");
	}

	private void readPromoArticles(Element element)
	{
		NodeList nodeList = element.getElementsByTagName("article");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element articleNode = (Element) nodeList.item(i);
			Article article = ContentManager.parseArticle(articleNode);
			promoArticles.add(article);
		}
	}

	private void readTopNews(Element element)
	{
		NodeList nodeList = element.getElementsByTagName("article");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element articleNode = (Element) nodeList.item(i);
			Article article = ContentManager.parseArticle(articleNode);
			topNews.add(article);
		}
	}

	private void readCategories(Element element)
	{
		// getElementsByTagName matches category elements at any depth below the element, in
		// document order.
		NodeList nodeList = element.getElementsByTagName("category");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element categoryElement = (Element) nodeList.item(i);
			String categoryName = categoryElement.getAttribute("name");
			String categoryId = categoryElement.getAttribute("catid");
			CategoryArticlesAdapter category = new CategoryArticlesAdapter(categoryName, categoryId);
			category.setNewArticles(readCategoryArticles(categoryElement));
			categories.add(category);
		}
	}

	private ArrayList<Article> readCategoryArticles(Element element)
	{
		ArrayList<Article> articles = new ArrayList<Article>();
		// Collects every article element inside this category at any depth, in document order.
		NodeList nodeList = element.getElementsByTagName("article");
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Element articleNode = (Element) nodeList.item(i);
			Article article = ContentManager.parseArticle(articleNode);
			articles.add(article);
		}
		return articles;
	}

	private void readPhotoGalleries(Element element)
	{
		NodeList nodeList = element.getElementsByTagName("galery");
		for (int j = 0; j < nodeList.getLength(); j++)
		{
			Element galleryNode = (Element) nodeList.item(j);
			String id = galleryNode.getAttribute("id");
			String title = galleryNode.getAttribute("title");
			String imageUrl = galleryNode.getAttribute("image");
			// The gallery page URL is built from the API server URL and the gallery id; the title
			// and image come straight from attributes.
			String url = Api.getServerUrl() + "/app_export/difflayout/mobilapp3/galerie/" + id;
			PhotoGallery gallery = new PhotoGallery(id, title, imageUrl, url);
			photoGalleries.add(gallery);
		}
	}

	private void readVideos(Element element)
	{
		NodeList nodeList = element.getElementsByTagName("video");
		for (int j = 0; j < nodeList.getLength(); j++)
		{
			Element videoNode = (Element) nodeList.item(j);
			String id = videoNode.getAttribute("id");
			String title = videoNode.getAttribute("title");
			String imageUrl = videoNode.getAttribute("image");
			// Unlike galleries, a video takes its URL directly from the element's attribute.
			String url = videoNode.getAttribute("url");
			VideoItem video = new VideoItem(id, title, imageUrl, url);
			videos.add(video);
		}
	}

	/**
	 * 
	 * @param position category index from 0
	 * @return the category at the position, or null if there is none
	 */
	public CategoryArticlesAdapter getCategory(int position)
	{
		// Out-of-range positions, negative ones included, give null instead of throwing.
		if (position >= 0 && position < categories.size())
			return categories.get(position);
		else
			return null;
	}

	public ArrayList<Article> getPromoArticles()
	{
		return promoArticles;
	}

	public ArrayList<Article> getTopNews()
	{
		return topNews;
	}

	public ArrayList<CategoryArticlesAdapter> getCategories()
	{
		return categories;
	}

	private class ExternalLinkClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// open links from banner in a browser
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			// Returning true stops the WebView from loading the link itself once it has been
			// handed to an ACTION_VIEW intent.
			return true;
		}
	}
}
