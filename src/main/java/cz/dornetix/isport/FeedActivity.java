/*
 * Shows one feed's posts as a paged, filterable list, with a video panel and links that open
 * articles, matches, galleries and videos. A FeedLoader works in the background: it optionally
 * refreshes the feed, loads the feed's current page for the selected flag and commentator, and
 * hands the result to applyFeedPage on the UI thread. A reload replaces the list and a load-more
 * appends to it. The feed's page counter, the items list and the single feedLoader field are
 * shared by the activity, its adapter and the loader. Only one loader is kept at a time, and it is
 * set back to null when its result arrives.
 */
package cz.dornetix.isport;

import holders.FeedItemHolder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bd.CommentItem;

import cd.Analytics;
import cd.Api;
import cd.ArticleFormat;
import cd.EventTracker;
import cd.SubscriptionUtils;

import com.google.android.material.appbar.AppBarLayout;

import cz.dornetix.isport.model.Article;
import cz.dornetix.isport.model.Feed;
import cz.dornetix.isport.model.PhotoGallery;
import cz.dornetix.isport.model.Video;
import cz.dornetix.isport.ui.ItemSelector;
import cz.selratec.iSport.R;

import adapters.BaseFeedAdapter;

import loader.VideoUrlLoader;

import fd.ActivityUtils;
import fd.AsyncLoadTask;

import id.PlayerPanel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import yc.BaseActivity;

import zc.SelectionDialogs;

public class FeedActivity extends BaseActivity implements ItemSelector.SelectorListener {

	public RecyclerView recyclerView;
	public FeedAdapter adapter;
	public SwipeRefreshLayout swipeRefresh;
	public ProgressBar progressBar;
	public ItemSelector flagSelector;
	public ItemSelector commentatorSelector;
	public View emptyView;
	public View emptyFilterView;
	public PlayerPanel videoPanel;
	public Feed feed;
	/**
	 * Posts currently listed, in order. An initial load replaces this list with the loader's list.
	 * A load-more appends to it, and it is also used to skip duplicate ids.
	 */
	public ArrayList<Feed.Post> items = new ArrayList<>();
	/**
	 * Becomes true only after an initial load succeeds. Until then, each visibility change retries
	 * loadFeed.
	 */
	public boolean initialLoaded = false;
	public Feed.Notice selectedFlag;
	public Feed.Channel selectedCommentator;
	/**
	 * The single pending loader, or null when idle. It is set by loadFeed and onLoadMore, and
	 * cleared by applyFeedPage and onDestroy, so new loads are allowed again once a result
	 * arrives.
	 */
	public FeedLoader feedLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

		setupInsets(findViewById(R.id.activity_feed));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		setupActionBar(actionBar);

		videoPanel = PlayerPanel.create(
				findViewById(R.id.content_panel),
				(ViewGroup) findViewById(R.id.video_panel),
				this
		);

		// find other views
		flagSelector = (ItemSelector) findViewById(R.id.selector_flag);
		commentatorSelector = (ItemSelector) findViewById(R.id.selector_commentator);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		emptyView = findViewById(R.id.empty);
		emptyFilterView = findViewById(R.id.empty_filter);
		// The error view stays hidden until an initial load fails. Pull-to-refresh stays off until
		// the first result arrives.
		emptyView.setVisibility(View.GONE);
		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		swipeRefresh.setColorSchemeResources(R.color.primary);
		swipeRefresh.setEnabled(false);
		swipeRefresh.setOnRefreshListener(() -> loadFeed());

		adapter = new FeedAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);

		// setup selectors
		flagSelector.setup(getString(R.string.feed_flag), this);
		commentatorSelector.setup(getString(R.string.feed_commentator), this);
		emptyFilterView.setVisibility(View.GONE);

		// obtain feed from args
		Intent intent = getIntent();
		// A parcelled Feed is taken first. Otherwise a Feed is built from the id and name extras
		// that launch puts in. With no parcel and an id of zero or less, feed stays null and the
		// activity finishes.
		feed = intent.getParcelableExtra("fed");
		if(feed == null) { // only id and title were passed
			int feedId = intent.getIntExtra("fid", 0);
			String feedTitle = intent.getStringExtra("fnm");
			if(feedId > 0) {
				feed = Feed.create(feedId, feedTitle);
			}
		}

		if(savedInstanceState != null) { // if restoring
			// A Feed saved under the same key replaces the one from the intent.
			Feed restored = savedInstanceState.getParcelable("fed");
			if(restored != null) {
				feed = restored;
			}
		}

		if(feed != null) {
			recyclerView.setVisibility(View.GONE);
			showTitle(feed.getTitle());
			// A selector that already has a choice keeps its enabled state. Otherwise it is
			// enabled only when the feed offers something to choose.
			if(!commentatorSelector.isSelected())
				commentatorSelector.setEnabled(feed.hasActiveFilter());
			if(!flagSelector.isSelected())
				flagSelector.setEnabled(feed.getCategories().size() > 0);
			loadFeed();
		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(feedLoader != null) {
			// The loader also holds the activity only weakly and checks that it is alive, so a
			// late result is dropped.
			feedLoader.cancel(true);
			feedLoader = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.logScreen("OnlineFeed", this);
		EventTracker.trackScreen("OnlineFeed", this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void showTitle(String title) {
		((TextView) findViewById(R.id.title)).setText(title);
	}

	/**
	 * Only one FeedLoader runs at a time. A pending load-more, or a reload for other filters, is
	 * cancelled so that its page is not shown; while a reload for the same filters is pending,
	 * further requests are dropped. It always restarts at page 1 with checkCache true, so its
	 * result replaces the list rather than appending.
	 */
	private void loadFeed() {
		// Filters are compared by reference, so choosing an equal but different object still
		// counts as a change.
		if(feedLoader != null && (!feedLoader.checkCache || feedLoader.flag != selectedFlag || feedLoader.commentator != selectedCommentator)) {
			feedLoader.cancel(true);
			feedLoader = null;
		}
		if(feedLoader == null) {
			// The page must be reset before the loader starts, because the loader reads
			// feed.getPage() in the background. On success, rebuildItems moves it on to 2.
			feed.setPage(1);
			feedLoader = new FeedLoader(feed, selectedFlag, selectedCommentator, this, true);
			feedLoader.executeOnExecutor(AsyncLoadTask.EXECUTOR);
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// The video panel gets the first chance to consume back, for example to close itself.
		if(!videoPanel.handleBack())
			super.onBackPressed();
	}

	public static void launch(Feed.FeedInfo feedInfo, Activity activity) {
		// The activity starts only when ArticleFormat.canLaunch allows it. Only the id and name
		// are passed, so onCreate builds the Feed itself.
		if(ArticleFormat.canLaunch(activity)) {
			Intent intent = new Intent(activity, FeedActivity.class);
			intent.putExtra("fid", feedInfo.id);
			intent.putExtra("fnm", feedInfo.name);
			activity.startActivity(intent);
		}
	}

	@Override
	public void onSelectorClicked(ItemSelector selector) {
		// Both checks are independent. A selector that is neither of the two does nothing.
		if(selector.equals(flagSelector))
			showFlagDialog();
		if(selector.equals(commentatorSelector))
			showCommentatorDialog();
	}

	@Override
	public void onSelectorCleared(ItemSelector selector) {
		if(selector.equals(flagSelector))
			selectedFlag = null;
		if(selector.equals(commentatorSelector))
			selectedCommentator = null;

		// Same reset as reloadWith: hide the list, show progress, and return to the top before
		// reloading with the remaining filter.
		recyclerView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		emptyFilterView.setVisibility(View.GONE);
		LinearLayoutManager layoutMgr = (LinearLayoutManager) recyclerView.getLayoutManager();
		if(layoutMgr != null)
			layoutMgr.scrollToPosition(0);
		loadFeed();
	}

	public final void showFlagDialog() {
		if(feed != null) {
			SelectionDialogs.newFlagDialog(getString(R.string.select_flag), feed.getCategories(), this::onFlagPicked).show(getSupportFragmentManager(), "fr_slct");
		}
	}

	public final void onFlagPicked(int itemPos) {
		// The category at the picked position is cast to Feed.Notice. It is then stored as the
		// flag filter and compared by reference in loadFeed.
		Feed.Notice flag = (Feed.Notice) feed.getCategories().get(itemPos);
		flagSelector.setSelectedItem(flag.getText());
		reloadWith(flag, selectedCommentator);
	}

	public final void showCommentatorDialog() {
		if(feed != null) {
			final ArrayList<Feed.Channel> channels = feed.getActiveFilters();
			// The list is captured once, so the picked position indexes the same list the dialog
			// showed.
			SelectionDialogs.newCommentatorDialog(getString(R.string.select_commentator), channels, pos -> onCommentatorPicked(channels, pos)).show(getSupportFragmentManager(), "fr_slct");
		}
	}

	public final void onCommentatorPicked(final ArrayList<Feed.Channel> channels, int itemPos) {
		final Feed.Channel commentator = channels.get(itemPos);
		commentatorSelector.setSelectedItem(commentator.getName());
		reloadWith(selectedFlag, commentator);
	}

	public final void reloadWith(final Feed.Notice flag, final Feed.Channel commentator) {
		selectedFlag = flag;
		selectedCommentator = commentator;
		recyclerView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		emptyFilterView.setVisibility(View.GONE);
		LinearLayoutManager layoutMgr = (LinearLayoutManager) recyclerView.getLayoutManager();
		if(layoutMgr != null)
			layoutMgr.scrollToPosition(0);
		loadFeed();
	}

	public final void applyFeedPage(final ArrayList<Feed.Post> items, boolean initial, int errorCode) {
		// Any result, including an error, frees the slot so the next loadFeed or onLoadMore can
		// start.
		feedLoader = null;
		if(feed != null) {
			showTitle(feed.getTitle());
			if (!commentatorSelector.isSelected()) {
				commentatorSelector.setEnabled(feed.hasActiveFilter());
			}
			if (!flagSelector.isSelected()) {
				flagSelector.setEnabled(feed.getCategories().size() > 0);
			}
		}
		if(errorCode == 0) {
			if(initial) initialLoaded = true;
			progressBar.setVisibility(View.GONE);
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(true);
			emptyView.setVisibility(View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			adapter.applyItems(items, initial);
		} else {
			progressBar.setVisibility(View.GONE);
			swipeRefresh.setRefreshing(false);
			swipeRefresh.setEnabled(true);
			// A failed initial load shows the error view. The list keeps whatever visibility it
			// had, which is hidden after a filter change.
			if(initial) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				// A failed load-more keeps the list; its loader row offers a retry.
				adapter.hasError = true;
				// The last entry is the trailing loader row while hasMore holds, so only that row
				// is redrawn.
				adapter.notifyItemChanged(adapter.getItemCount() - 1);
			}
		}
	}

	@Override
	public void onInsetsChanged(int top, int bot) {
		super.onInsetsChanged(top, bot);
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// The bottom padding is 32dp plus the bottom inset. For example, at density 2.75 that
		// gives 88px, and with a 48px inset the padding is 136px.
		int extraBottom = (int)(32 * metrics.density);
		AppBarLayout appBar = findViewById(R.id.appbar_layout);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) appBar.getLayoutParams();
		params.topMargin = top;
		int margin6 = getResources().getDimensionPixelSize(R.dimen.margin_6);
		recyclerView.setPadding(0, margin6, 0, extraBottom + bot);
	}

	@Override
	public void onVisibilityChanged(boolean isVisible) {
		super.onVisibilityChanged(isVisible);
		// A load is retried only until one initial load has succeeded. loadFeed ignores the call
		// while a reload with the same filters is pending.
		if(!initialLoaded) {
			loadFeed();
		}
	}

	// ----------------------------------------------------------------------------
	public class FeedAdapter extends BaseFeedAdapter implements FeedItemHolder.FeedItemCallback {

		/**
		 * Rows for the list: type 31 holds a post, and TYPE_LOADER is the trailing load-more row.
		 * Other view types are created by BaseFeedAdapter.
		 */
		public ArrayList<CommentItem> entries = new ArrayList<>();

		@Override
		public int getItemCount() {
			return entries.size();
		}

		@Override
		public int getItemViewType(int position) {
			return entries.get(position).type;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if(viewType == 31) {
				return FeedItemHolder.create(inflater, parent)
						.setPlayerPanel(videoPanel)
						.setCallback(this);
			} else {
				return super.onCreateViewHolder(parent, viewType);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			int type = getItemViewType(position);
			CommentItem item = entries.get(position);
			// Only post rows are bound here.
			if(type == 31) {
				((FeedItemHolder) vh).bind((Feed.Post) item.data, feed);
			}
		}

		@Override
		public void onLinkClicked(String url, Feed.Post post) {
			if(url.contains("news.example/clanek/")) {
				// The id is taken from the second path segment after /clanek/. For example,
				// ".../clanek/fotbal/812345/nazev" gives "812345". If no slash follows that
				// segment, the article path is skipped.
				int pos = url.indexOf("/clanek/");
				pos = url.indexOf("/", pos + 8) + 1;
				int intLinkEnd = url.indexOf("/", pos);
				if(intLinkEnd > 0) {
					String articleId = url.substring(pos, intLinkEnd);
					try {
						// Integer.decode throws on a non-numeric segment. The catch then lets the
						// link fall through to the match and generic handling below.
						int id = Integer.decode(articleId);
						if(id > 0) {
							int site = 1;
							// The article's site value is 2 when the host contains the live
							// subdomain, and 1 otherwise.
							if(url.contains("live.news.example")) site = 2;
							Article article = new Article(id, site);
							ArticleActivity.openSingleArticle(article, FeedActivity.this);
							return;
						}
					} catch(Exception e) {
						// just do nothing
					}
				}
			}
			if(url.contains("online-prenosy?match=") || url.contains("online-prenos?match=")) {
				// Everything after "match=" becomes the id. For example,
				// "online-prenosy?match=4567" gives "4567".
				String matchId = url.substring(url.indexOf("match=") + 6);
				WebViewActivity.launchMatch(matchId, null, FeedActivity.this);
			} else {
				// A deep link is tried first. A plain URL is opened only when
				// ArticleFormat.openDeepLink returns false.
				if(!ArticleFormat.openDeepLink(url, FeedActivity.this)) {
					ArticleFormat.openUrl(url, FeedActivity.this);
				}
			}
		}

		@Override
		public void onItemAction(Feed.Post post, FeedItemHolder fih) {

		}

		@Override
		public void onGalleryClicked(PhotoGallery gallery, int position, Feed.Post item) {
			PhotoGalleryActivity.startGalleryAt(gallery, position, FeedActivity.this);
		}

		@Override
		public void onVideoClicked(Video v, Feed.Post post) {
			// start video activity
			if(v.isPaid() && !SubscriptionUtils.isSubscribed(FeedActivity.this)) {
				PurchaseActivity.start(FeedActivity.this);
			} else if(v.hasFiles()) {
				VideoPlayerActivity.openVideo(v, FeedActivity.this);
			} else {
				// Without files, VideoUrlLoader fetches the video's URLs in the background.
				new VideoUrlLoader(v, FeedActivity.this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
			}
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
			super.onViewAttachedToWindow(viewHolder);
			// Attach, detach and recycle events are forwarded so post holders can start or stop
			// their own work.
			if(viewHolder instanceof FeedItemHolder) {
				((FeedItemHolder) viewHolder).onAttached();
			}
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
			super.onViewDetachedFromWindow(viewHolder);
			if(viewHolder instanceof FeedItemHolder) {
				((FeedItemHolder) viewHolder).onDetached();
			}
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			super.onViewRecycled(holder);
			if(holder instanceof FeedItemHolder) {
				((FeedItemHolder) holder).onRecycled();
			}
		}

		@Override
		public void onLoadMore() {
			super.onLoadMore();
			// Load-more never interrupts a running loader, whereas loadFeed cancels a pending
			// load-more. The next page comes from the feed's current page, and checkCache false
			// skips the refresh, so the result is appended.
			if(feedLoader == null) {
				feedLoader = new FeedLoader(
						FeedActivity.this.feed,
						FeedActivity.this.selectedFlag,
						FeedActivity.this.selectedCommentator,
						FeedActivity.this,
						false
				);
				feedLoader.executeOnExecutor(AsyncLoadTask.EXECUTOR);
			}
		}

		public void applyItems(ArrayList<Feed.Post> newItems, boolean first) {
			if (first) {
				items = newItems;
				hasMore = newItems.size() > 0;
				// rebuildItems recomputes hasMore and rebuilds every row from items.
				rebuildItems();
				if (entries.isEmpty()) {
					emptyFilterView.setVisibility(View.VISIBLE);
				} else {
					emptyFilterView.setVisibility(View.GONE);
				}
				return;
			}

			ArrayList<CommentItem> addItems = new ArrayList<>();
			// Posts already listed, matched by id, are skipped. This matters when a page overlaps
			// one that has already been shown.
			for(Feed.Post p : newItems) {
				boolean add = true;
				for(Feed.Post ap : items) {
					if(p.id == ap.id) {
						add = false;
						break;
					}
				}
				if(add) {
					items.add(p);
					addItems.add(new CommentItem(31, p));
				}
			}
			int index = entries.size();
			// Scans from the end for the loader row, so new posts go in just above it. If no
			// loader row is found, the insert position is 0.
			while(--index >= 0) {
				if(entries.get(index).type == TYPE_LOADER) break;
			}
			if(index < 0) index = 0;
			entries.addAll(index, addItems);
			// For example, entries [p1, p2, L] with two new posts gives index 2, and the entries
			// become [p1, p2, n1, n2, L].
			notifyItemRangeInserted(index, addItems.size());
			hasMore = addItems.size() > 0; // enable/disable load-more
			hasError = false; // also toggle-off error
			if(!hasMore) {
				// An empty page ends paging: the row just after the inserted posts, which is the
				// loader row, is removed.
				entries.remove(index + addItems.size());
				notifyItemRemoved(index + addItems.size());
			}
			if(hasMore) {
				// The page advances only when a page actually added posts, so a later load-more
				// asks for the following page.
				feed.setPage(feed.getPage() + 1); // move to next page
			}
		}

		public void rebuildItems() {
			ArrayList<CommentItem> newItems = new ArrayList<>();
			for(Feed.Post p : items) {
				newItems.add(new CommentItem(31, p));
			}
			// Page 1 was just loaded, so the next load-more asks for page 2.
			feed.setPage(2);
			// Paging needs more than one post. A feed with a single post gets no loader row and
			// never loads more.
			hasMore = items.size() > 1;
			hasError = false;
			if(newItems.size() > 0 && hasMore) { // more than one item: add load-more row
				newItems.add(new CommentItem(TYPE_LOADER)); // add trailing loader
			}
			entries = newItems;
			notifyDataSetChanged();
			// Pull-to-refresh is turned off when the list is empty.
			swipeRefresh.setEnabled(newItems.size() > 0);
		}
	}

	/**
	 * The filters are fixed at creation so that loadFeed can tell whether a pending loader still
	 * matches the current selection. checkCache marks a reload: it refreshes the feed first and
	 * replaces the list.
	 */
	public static class FeedLoader extends AsyncLoadTask<Void, Void, Integer> {

		public final WeakReference<FeedActivity> activityRef;
		public final Feed feed;
		public final Feed.Notice flag;
		public final Feed.Channel commentator;
		public final ArrayList<Feed.Post> items = new ArrayList<>();
		public final boolean checkCache;

		public FeedLoader(Feed feed, final Feed.Notice flag, final Feed.Channel commentator, FeedActivity activity, boolean cacheCheck) {
			activityRef = new WeakReference<>(activity);
			this.feed = feed;
			this.flag = flag;
			this.commentator = commentator;
			checkCache = cacheCheck;
		}

		@Override
		public Integer doInBackground(Void... v) {
			FeedActivity act = activityRef.get();
			if(ActivityUtils.isAlive(act)) {
				// A nonzero refresh error is returned as is, and no page is loaded. A load-more
				// skips the refresh entirely.
				int error = checkCache ? Api.getInstance().refreshFeed(feed) : 0;
				if(error == 0) {
					return Api.getInstance().loadFeedPage(feed, feed.getPage(), items, flag, commentator);
				} else {
					return error;
				}
			} else {
				// The activity is gone, so -1 is returned and no request is made.
				return -1;
			}
		}

		@Override
		public void onPostExecute(Integer errorCode) {
			super.onPostExecute(errorCode);
			FeedActivity act = activityRef.get();
			if(ActivityUtils.isAlive(act)) {
				// checkCache is passed as the initial flag, so a reload's list replaces items and
				// a load-more's list is merged into it.
				act.applyFeedPage(items, checkCache, errorCode);
			}
		}
	}
}
