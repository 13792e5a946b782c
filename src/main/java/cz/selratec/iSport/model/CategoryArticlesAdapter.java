/*
 * Supplies the rows of one category's article list: a top-tabs row first, one ArticleRow per
 * loaded article, and a "more articles" footer last, and it loads further pages as the list nears
 * its end. setupTopTabs has to run before the list draws, because it creates the inflater and tab
 * view that getView uses and it resets the paging flags. onScroll starts a LoadMoreTask when the
 * end is within two rows. The task fetches the next page of 20 off the main thread, then appends
 * it to articles and redraws. The loading and hasMore flags are shared by onScroll and the task,
 * so only one fetch runs at a time and paging stops after an empty page.
 */
package cz.selratec.iSport.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import cz.selratec.iSport.App;
import cz.dornetix.isport.MainActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.billing.ContentManager;
import cz.selratec.iSport.billing.DeviceUtils;
import cz.selratec.iSport.ui.ArticleRow;

import java.util.ArrayList;
import fd.ActivityUtils;

public class CategoryArticlesAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
	private String categoryName;
	private String categoryId;

	/**
	 * Articles delivered with the home feed, kept apart from the paged articles list; onScroll
	 * only pages while this list is non-empty.
	 */
	ArrayList<Article> newArticles = new ArrayList<Article>();
	ArrayList<Article> articles = new ArrayList<Article>();

	/**
	 * Stored and handed back to callers; nothing in this class reads it.
	 */
	private long lastLoadedTime = 0;

	private View topTabsView;
	private LayoutInflater inflater;

	/**
	 * Set while a page fetch is pending so that repeated scroll callbacks don't start a second
	 * task; hasMore turns false once a page comes back empty.
	 */
	private boolean loading;
	private boolean hasMore;

	public CategoryArticlesAdapter(String categoryName, String categoryId)
	{
		this.categoryName = categoryName;
		this.categoryId = categoryId;
	}

	public String getCategoryName()
	{
		return categoryName;
	}

	public String getCategoryId()
	{
		return categoryId;
	}

	public void setNewArticles(ArrayList<Article> items)
	{
		this.newArticles = items;
	}

	public void setArticles(ArrayList<Article> items)
	{
		this.articles = items;
	}

	public ArrayList<Article> getNewArticles()
	{
		return newArticles;
	}

	public ArrayList<Article> getArticles()
	{
		return articles;
	}

	public void clearArticles()
	{
		this.articles.clear();
	}

	/**
	 * Also rearms paging: hasMore and loading are reset even when context is null, but in that
	 * case inflater and topTabsView stay unset. The tab index is position + 1 because tab 0 is the
	 * one HomeAdapter selects.
	 */
	public void setupTopTabs(Context context, int position)
	{
		if (context != null)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			topTabsView = inflater.inflate(R.layout.top_tabs, null);
			topTabsView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(R.dimen.top_tabs_height)));
			MainActivity.setTopTabSelected(position + 1, topTabsView);
		}

		hasMore = true;
		loading = false;
	}

	public View getTopTabsView()
	{
		return topTabsView;
	}

	public long getLastLoadedTime()
	{
		return lastLoadedTime;
	}

	public void setLastLoadedTime(long lastLoadedTime)
	{
		this.lastLoadedTime = lastLoadedTime;
	}

	@Override
	public int getCount()
	{
		// There are two extra rows: index 0 is the top tabs and the last index is the footer. So
		// 10 articles give 12 rows, and article k sits at row k + 1.
		return articles.size() + 2;
	}

	@Override
	public Object getItem(int index)
	{
		return null;
	}

	@Override
	public long getItemId(int index)
	{
		return 0;
	}

	@Override
	public int getItemViewType(int index)
	{
		// The kinds match getViewTypeCount (0 tabs, 1 article, 2 footer), so a recycled view is
		// only handed back to a row of the same kind.
		if (index == 0)
			return 0;
		else if (index == getCount() - 1)
			return 2;
		else
			return 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (position == 0)
			return topTabsView;
		else if (position == getCount() - 1) // more articles
		{
			if (view == null)
				view = inflater.inflate(R.layout.more_articles, parent, false);
			// The footer shows only while articles exist, a refresh is pending and more pages may
			// follow.
			if (articles.size() > 0 && ContentManager.isRefreshPending() && hasMore)
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
		}
		else
		{
			if (view == null)
			{
				final ArticleRow articleRow = (ArticleRow) inflater.inflate(R.layout.articlerow, parent, false);

				articleRow.initViews();
				articleRow.setBackgroundResource(R.drawable.selector_article_row_category);
				articleRow.setTag(new ArticleSelection());

				view = articleRow;
			}
			// Rows past the end of the list are hidden instead of bound.
			if (position - 1 < articles.size())
			{
				view.setVisibility(View.VISIBLE);
				final Article article = articles.get(position - 1);
				ArticleRow articleRow = (ArticleRow) view;
				ArticleSelection articleSelection = (ArticleSelection) articleRow.getTag();
				articleRow.setArticle(article);
				// The wrapped window puts the current article at index 4, which is why the
				// selection index is fixed at 4.
				articleSelection.setSelection(4, getWrappedArticles(position - 1));
				// The last article has no separator below it, since the footer follows.
				if (position - 1 == articles.size() - 1)
					articleRow.setSeparatorVisible(false);
				else
					articleRow.setSeparatorVisible(true);
			}
			else
				view.setVisibility(View.GONE);
		}
		return view;
	}

	// takes the articles around the position, wrapping around the ends of the list
	private ArrayList<Article> getWrappedArticles(int position)
	{
		// Returns eight articles, from position - 4 to position + 3; the caller only calls this
		// when the list is non-empty. With 5 articles and position 1, j runs from -3 to 4 and
		// gives indexes 2,3,4,0,1,2,3,4, so index 4 of the result is article 1.
		ArrayList<Article> selectedItems = new ArrayList<Article>();
		for (int j = position - 4; j < position + 4; j++)
		{
			// Java's % keeps the sign of j, so a negative remainder is shifted back into range on
			// the next line.
			int i = j % articles.size();
			if (i < 0)
				i = articles.size() + i;
			selectedItems.add(articles.get(i));
		}
		return selectedItems;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (hasMore && !loading && newArticles != null && newArticles.size() > 0)
		{
			// Loading starts within two rows of the end: with 22 rows, first visible 15 and 5
			// visible, 20 >= 20 starts a load.
			if (firstVisibleItem + visibleItemCount >= totalItemCount - 2)
			{
				loading = true;

				LoadMoreTask task = new LoadMoreTask(view.getContext());
				// On Honeycomb and later, the thread pool executor lets this fetch run alongside
				// other AsyncTasks instead of waiting in the serial queue.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					task.execute();
			}
		}
	}

	private class LoadMoreTask extends AsyncTask<Void, Void, Integer>
	{
		Context context;
		ArrayList<Article> pageArticles = new ArrayList<Article>();

		public LoadMoreTask(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			loading = true;
			super.onPreExecute();
		}

		protected Integer doInBackground(Void... voids)
		{
			// Stays -3 when no network is available; showResult turns the code into a message.
			int code = -3;
			if (ActivityUtils.isNetworkAvailable(context))
			{
				// The page number comes from the loaded count at 20 per page: 40 articles request
				// page 3, and so do 45.
				final int page = (articles.size() / 20) + 1;

				// Fetches into pageArticles, which is only read on the main thread after this
				// returns.
				code = App.getSettings().fetchCategoryPage(CategoryArticlesAdapter.this, pageArticles, page);
			}
			return code;
		}

		protected void onPostExecute(Integer code)
		{
			showResult(code);
		}

		protected void showResult(Integer code)
		{
			// Runs on the main thread. It appends the page, stops paging after an empty page,
			// redraws, and then clears loading so onScroll may fetch again. A toast appears
			// whenever the code maps to an error message.
			if (articles != null)
				articles.addAll(pageArticles);

			if (pageArticles.size() == 0)
				hasMore = false;

			// update articles
			notifyDataSetChanged();

			// loading list finished
			loading = false;

			String errorMessage = ContentManager.getErrorMessage(code, context);
			if (errorMessage != null)
				Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
			super.onPostExecute(code);
		}
	}
}
