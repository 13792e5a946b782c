/*
 * Builds the home screen: a top-level list of category rows plus four per-category pull-to-refresh
 * lists, switched by a ViewFlipper whose child 0 is the homepage list and whose child n is the
 * list for category n-1. Pulling the homepage list runs HomepageRefreshTask, which loads home data
 * into the shared HomeAdapter and then attaches category adapters and tab names. Pulling a
 * category list, or pressing its tab, runs CategoryLoadTask for that index. The offline and online
 * methods switch the top bar flipper, enable or disable pulling on every list, and start or cancel
 * a sync through App.getSettings(). The adapter field and the view arrays are shared with the
 * background tasks, whose onPostExecute runs on the UI thread.
 */
package cz.selratec.iSport.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.widget.ViewFlipper;
import cz.selratec.iSport.App;
import cz.dornetix.isport.MainActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.AppConfig;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.billing.ProModeManager;
import cz.selratec.iSport.model.Article;
import cz.selratec.iSport.model.CategoryArticlesAdapter;
import cz.selratec.iSport.model.HomeAdapter;
import cz.selratec.iSport.ui.AdBannerView;
import cz.selratec.ui.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import fd.ActivityUtils;

public class HomepageFragment extends Fragment {
	
	private PullToRefreshListView homepageListView;
	/**
	 * Shared by both tasks and the offline sync; it holds the per-category adapters, looked up by
	 * index with getCategory, and the code treats a null result from that lookup as a missing
	 * category.
	 */
	private HomeAdapter categories = new HomeAdapter();
	private ViewFlipper viewFlipper;
	/**
	 * Sized from categoryListViewIds (four entries) and filled in onCreateView in the same order,
	 * so index i is category i and flipper child i+1.
	 */
	private PullToRefreshListView[] categoryListViews = new PullToRefreshListView[categoryListViewIds.length];
	AdBannerView adBanner; //App Ads reklama pridana na main page pod top bar
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_homepage, container, false);
		
		viewFlipper = (ViewFlipper) v.findViewById(R.id.homepage_viewflipper);
		homepageListView = (PullToRefreshListView) v.findViewById(R.id.homepage_listview);
		// Each pull starts a new task; on API 11+ it goes to the thread pool so it does not queue
		// behind other AsyncTasks on the default serial executor.
		homepageListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshListView listView) {
				HomepageRefreshTask task = new HomepageRefreshTask(getActivity());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
			}
		});
		categories.createViews(getActivity());
		categories.buildRows(getActivity());
		homepageListView.setAdapter(categories);
		
		for (int i = 0; i < categoryListViewIds.length; i++) {
			PullToRefreshListView listView = (PullToRefreshListView) v.findViewById(categoryListViewIds[i]);
			categoryListViews[i] = listView;
			// Copied to a final local so the anonymous listener can capture this list's position,
			// which becomes the category index passed to CategoryLoadTask.
			final int index = i;
			listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshListView listView) {
					CategoryLoadTask task = new CategoryLoadTask(index, getActivity());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}					
				}
			});

		}

		if (AppConfig.hasVersionName()) {
			RelativeLayout topBarPanel = (RelativeLayout) v.findViewById(R.id.topbar_main_ad_panel);
			//App Ads - jen pro Androidy < 5.0 (API level 21) nebo kdyz je nainstalovane WebView package
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || ActivityUtils.isAppInstalled("com.google.android.webview", getActivity())) {
				adBanner = (AdBannerView) getActivity().getLayoutInflater().inflate(R.layout.adbanner, topBarPanel, false);
				adBanner.setupViews(getContext());
				adBanner.loadAd(getContext());
				topBarPanel.addView(adBanner);
			}
		}
		
		// The pattern gives day and month without leading zeros; both texts use the device locale
		// and are set only here, so they do not change while this view lives.
		String date = new SimpleDateFormat("d. M. yyyy", Locale.getDefault()).format(new Date());
		TextView dateTextView = (TextView) v.findViewById(R.id.textview_today_date);
		dateTextView.setText(date);

		String dayOfWeek = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date());
		TextView dayOfWeekTextView = (TextView) v.findViewById(R.id.textview_day_name);
		dayOfWeekTextView.setText(dayOfWeek);

		// Both paths start a homepage refresh; a restored state also passes the saved tab index to
		// topTabPressed.
		if (savedInstanceState != null) {
			refresh();
			int tab = savedInstanceState.getInt("tab", 0);
			topTabPressed(tab);
		} else {
			refresh();
		}

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("tab", 0);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Index i is category i; the same order is used by categoryProgressPanelIds and both tab-name
	 * arrays, which must all have the same length because loops index them together.
	 */
	private static final int[] categoryListViewIds = {
		R.id.category_1_listview,
		R.id.category_2_listview,
		R.id.category_3_listview,
		R.id.category_4_listview
	};

	/**
	 * Each tab has two name TextViews (suffix 0 and 1), and updateTopTabs writes the same text to
	 * both.
	 */
	public static final int[] topTabNameIds0 = {
		R.id.top_tab_1_name_0,
		R.id.top_tab_2_name_0,
		R.id.top_tab_3_name_0,
		R.id.top_tab_4_name_0,
	};

	public static final int[] topTabNameIds1 = {
		R.id.top_tab_1_name_1,
		R.id.top_tab_2_name_1,
		R.id.top_tab_3_name_1,
		R.id.top_tab_4_name_1,
	};

	private static final int[] categoryProgressPanelIds = {
		R.id.category_1_progressbar_panel,
		R.id.category_2_progressbar_panel,
		R.id.category_3_progressbar_panel,
		R.id.category_4_progressbar_panel
	};

	/**
	 * Writes category names into up to four tabs of the given tabs view; with fewer categories the
	 * remaining tabs keep their text, and when AppConfig.hasVersionName() is true the last tab
	 * shows AppConfig.getTabName() instead. Example: two categories set tabs 0 and 1, leave tab 2
	 * unchanged, and tab 3 is set from AppConfig only when hasVersionName() is true.
	 */
	private void updateTopTabs(View topTabsView, ArrayList<CategoryArticlesAdapter> categories) {
		// Null when an adapter has not built its tab view yet.
		if (topTabsView == null) {
			return;
		}

        for (int i = 0; i < topTabNameIds0.length; i++) {
	        if (i < categories.size()) {
				CategoryArticlesAdapter category = categories.get(i);
				((TextView) topTabsView.findViewById(topTabNameIds0[i])).setText(category.getCategoryName());
				((TextView) topTabsView.findViewById(topTabNameIds1[i])).setText(category.getCategoryName());
            }
            if (i == topTabNameIds0.length - 1 && AppConfig.hasVersionName()) {
                ((TextView) topTabsView.findViewById(topTabNameIds0[i])).setText(AppConfig.getTabName());
                ((TextView) topTabsView.findViewById(topTabNameIds1[i])).setText(AppConfig.getTabName());
            }
        }
	}

	/**
	 * Scrolls whichever list the flipper shows: child 0 is the homepage list and child n maps to
	 * categoryListViews[n-1], so child 2 scrolls the second category list.
	 */
	public void scrollToTop() {
		if (getView() != null) {
			if (viewFlipper != null) {
				if (viewFlipper.getDisplayedChild() == 0) {
					homepageListView.smoothScrollToPosition(0);
				} else {
					categoryListViews[viewFlipper.getDisplayedChild()-1].smoothScrollToPosition(0);
				}
			}
		}
	}

	/**
	 * Does nothing until onCreateView has assigned the homepage list.
	 */
	public void refresh() {
		if (homepageListView != null) {
			homepageListView.setRefreshing();
		}
	}

	/**
	 * Enters offline sync: resets the progress bar, shows top bar child 1 and disables pulling on
	 * every list so no load is started by the user during the sync, then hands the adapter and
	 * progress bar to startSync. The host activity must be a MainActivity because of the cast.
	 */
	public void showOfflineMode() {
		View v = getView();
		if (v != null) {
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.offline_progressbar);
			progressBar.setProgress(0);
			((ViewFlipper) v.findViewById(R.id.topbar_main_viewflipper)).setDisplayedChild(1);
			homepageListView.setRefreshEnabled(false);
			for (PullToRefreshListView listView : categoryListViews) {
				listView.setRefreshEnabled(false);
			}
			App.getSettings().startSync(categories, progressBar, (MainActivity) getActivity());
		}
	}

	/**
	 * completeRefresh runs even when the view is gone; the rest shows exactly one of the two
	 * connection buttons based on ContentManager.isRefreshPending(), re-enables pulling on every
	 * list and puts the homepage list into refreshing state.
	 */
	public void updateConnectionButtons() {
        App.getSettings().completeRefresh();
		View v = getView();
		if (v != null) {
			View offlineButton = v.findViewById(R.id.button_go_offline);
			View onlineButton = v.findViewById(R.id.button_go_online);
			if (ContentManager.isRefreshPending()) {
				offlineButton.setVisibility(View.VISIBLE);
				onlineButton.setVisibility(View.GONE);
			} else {
				offlineButton.setVisibility(View.GONE);
				onlineButton.setVisibility(View.VISIBLE);
			}
			homepageListView.setRefreshEnabled(true);
			for (PullToRefreshListView listView : categoryListViews) {
				listView.setRefreshEnabled(true);
			}
			homepageListView.setRefreshing();
		}
	}

	/**
	 * Expects onCreateView to have run, since homepageListView is used before the getView() check.
	 */
	public void showOnlineMode() {
        App.getSettings().cancelSync();
		homepageListView.setRefreshEnabled(true);
		for (PullToRefreshListView listView : categoryListViews) {
			listView.setRefreshEnabled(true);
		}
		View v = getView();
		if (v != null) {
			((ViewFlipper) v.findViewById(R.id.topbar_main_viewflipper)).setDisplayedChild(0);
		}
	}

	/**
	 * Handles the result of going offline; -2 means it failed.
	 */
	public void onOfflineResult(int responseAction) {
		// -2 restores the online state and re-enables pulling; any other value keeps pulling
		// disabled, sets the buttons as updateConnectionButtons does, returns the top bar to child
		// 0 and rebuilds the homepage rows.
		View v = getView();
		if (v == null) {
			return;
		}
				
		if (responseAction == -2) {
			DeviceUtils.showToast(getString(R.string.go_offline_failed), getContext());
			App.getSettings().cancelSync();
			homepageListView.setRefreshEnabled(true);
			for (PullToRefreshListView listView : categoryListViews) {
				listView.setRefreshEnabled(true);
			}
		} else {
			homepageListView.setRefreshEnabled(false);
			for (PullToRefreshListView listView : categoryListViews) {
				listView.setRefreshEnabled(false);
			}
			View view = getView();
			if (view != null) {
				View offlineButton = view.findViewById(R.id.button_go_offline);
				View onlineButton = view.findViewById(R.id.button_go_online);
				if (ContentManager.isRefreshPending()) {
					offlineButton.setVisibility(View.VISIBLE);
					onlineButton.setVisibility(View.GONE);
				} else {
					offlineButton.setVisibility(View.GONE);
					onlineButton.setVisibility(View.VISIBLE);
				}
				((ViewFlipper) view.findViewById(R.id.topbar_main_viewflipper)).setDisplayedChild(0);
				categories.buildRows(getContext());
				categories.notifyDataSetChanged();
			}
		}				
	}
	
	/**
	 * Tab 0 shows the homepage list; tab n shows flipper child n for category n-1. A category
	 * reloads when it has no articles, was never loaded (time 0), or was loaded over an hour ago:
	 * loaded 61 minutes ago reloads, 59 minutes ago does not unless empty. If getCategory returns
	 * null nothing changes, not even the flipper.
	 */
	public void topTabPressed(int tab) {
		View v = getView();
		if (v == null) {
			return;
		}
		
		if (tab > 0) {
			CategoryArticlesAdapter category = categories.getCategory(tab - 1);
			if (category != null) {
				boolean needReload = category.getArticles().size() == 0;
				long lastLoadedTime = category.getLastLoadedTime();
				if (lastLoadedTime == 0 || lastLoadedTime + DateUtils.HOUR_IN_MILLIS < System.currentTimeMillis()) {
					needReload = true;
				}
				if (needReload) {
					// Old articles are cleared and the progress panel shown so the stale list is
					// not visible while loading; CategoryLoadTask hides the panel when it
					// finishes.
					category.clearArticles();
					category.notifyDataSetChanged();
					v.findViewById(categoryProgressPanelIds[tab - 1]).setVisibility(View.VISIBLE);
					CategoryLoadTask task = new CategoryLoadTask(tab - 1, v.getContext());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						task.execute();
					}
					// The time is recorded when the load starts, not when it ends, so the one-hour
					// window counts from the request.
					category.setLastLoadedTime(System.currentTimeMillis());
				}
				viewFlipper.setDisplayedChild(tab);
                App.sendScreenView("Category: "+category.getCategoryName());
				ProModeManager.startServiceWithValues("TRACKING_IDENTIFIER_PLACEHOLDER", "category=" + category.getCategoryName(), this.getContext());
			}
		} else {
			viewFlipper.setDisplayedChild(tab);
            App.sendScreenView("HomePage");
			ProModeManager.startServiceWithValue("TRACKING_IDENTIFIER_PLACEHOLDER", this.getContext());
		}
	}

	/**
	 * Loads one category's articles off the UI thread into loadedArticles and applies them to that
	 * category's adapter; the Integer result is an error code that ContentManager.getErrorMessage
	 * turns into a message.
	 */
	private class CategoryLoadTask extends AsyncTask<Void, Void, Integer> {

		private int categoryIndex;
		private Context context;
		ArrayList<Article> loadedArticles = new ArrayList<Article>();

		public CategoryLoadTask(int categoryIndex, Context context) {
			super();
			this.categoryIndex = categoryIndex;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// Pulling is disabled on this list while it loads; onPostExecute re-enables it only
			// when ContentManager.isRefreshPending() is true.
			categoryListViews[categoryIndex].setRefreshEnabled(false);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			CategoryArticlesAdapter category = categories.getCategory(categoryIndex);
			return App.getSettings().fetchCategory(category, loadedArticles, context);
		}

		@Override
		protected void onPostExecute(Integer error) {
			CategoryArticlesAdapter category = categories.getCategory(categoryIndex);
			PullToRefreshListView listView = categoryListViews[categoryIndex];

			// Adapter and scroll listener are attached on every load, so a category list that
			// HomepageRefreshTask has not set up yet still gets its adapter here.
			listView.setAdapter(category);
			listView.setOnScrollListener(category);
			if (ContentManager.isRefreshPending()) {
				listView.setRefreshEnabled(true);
			}
			if (category != null) {
				category.setupTopTabs(getContext(), categoryIndex);
				updateTopTabs(category.getTopTabsView(), categories.getCategories());
				// An empty result leaves the adapter's current articles in place instead of
				// replacing them.
				if (loadedArticles.size() > 0) {
					category.setArticles(loadedArticles);
				}
				category.notifyDataSetChanged();
			}

			listView.onRefreshComplete();
			// Hiding the progress panel and showing the error toast need the fragment's view, so
			// both are skipped once the view is destroyed.
			if (getView() != null) {
				View progressPanel = HomepageFragment.this.getView().findViewById(categoryProgressPanelIds[categoryIndex]);
				progressPanel.setVisibility(View.GONE);
				
				// A null message means there is no error to report.
				String errorMsg = ContentManager.getErrorMessage(error, context);
				if (errorMsg != null) {
					Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(error);
		}

	}

	/**
	 * Reloads the homepage data into the shared HomeAdapter, then gives an adapter to any category
	 * list that has none yet.
	 */
	private class HomepageRefreshTask extends AsyncTask<Void, Void, Void> {

		private Context context;

		public HomepageRefreshTask(Context ctx) {
			super();
			context = ctx;
		}

		@Override
		protected void onPreExecute() {
			// Without a network it only warns; the background load still runs.
			if (!ActivityUtils.isNetworkAvailable(context)) {
				Toast.makeText(getContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			}
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread with false as the first argument; the adapter is rebuilt and
			// notified only afterwards in onPostExecute.
			categories.loadHome(false, context);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			for (int index = 0; index < categoryListViews.length; index++) {
				PullToRefreshListView listView = categoryListViews[index];
				// Only lists without an adapter are set up, so each category list gets its adapter
				// here at most once; later loads go through CategoryLoadTask.
				if (listView.getAdapter() == null) {
					CategoryArticlesAdapter category = categories.getCategory(index);
					if (category != null) {
						category.setupTopTabs(context, index);
						updateTopTabs(category.getTopTabsView(), categories.getCategories());
						listView.setAdapter(categories.getCategory(index));
					}
				}
			}
			// Homepage tab names are set after the category ones, then rows are rebuilt and the
			// pull indicator is reset.
			updateTopTabs(categories.getTopTabsView(), categories.getCategories());
			categories.buildRows(context);
			categories.notifyDataSetChanged();
			homepageListView.onRefreshComplete();
			super.onPostExecute(result);
		}
		
	}

}
