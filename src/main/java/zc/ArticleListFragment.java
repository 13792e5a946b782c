package zc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ad.ArticleViewHolder;

import cd.Api;

import cz.dornetix.isport.ArticleActivity;
import cz.dornetix.isport.model.Article;
import cz.selratec.iSport.R;

import ed.ItemClickListener;

import fd.AsyncLoadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Article list page shared by HomeFragment and CategoryFragment: pull to refresh reloads the first
 * page, scrolling near the end loads the next one, a tap opens the article. The list is kept in
 * the fragment, so a page the pager detached shows it again without loading.
 */
abstract class ArticleListFragment extends Fragment implements ItemClickListener {

    /** Rows left below the last visible one when the next page is requested. */
    private static final int LOAD_AHEAD = 5;

    private final ArrayList<Article> articles = new ArrayList<>();
    private int nextPage = 0;
    private boolean hasMore = true;
    private LoadTask loadTask;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView messageView;
    private final ArticleAdapter adapter = new ArticleAdapter();

    /**
     * Category whose articles this page lists; 0 is the home page, -1 not known yet.
     */
    abstract int getListCategoryId();

    /**
     * Called on the main thread after the first page was loaded again by a refresh.
     */
    void onRefreshed() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_articles, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        messageView = (TextView) view.findViewById(R.id.message);

        swipeRefresh.setColorSchemeResources(R.color.primary);
        swipeRefresh.setOnRefreshListener(this::onPullToRefresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                maybeLoadMore();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh.setRefreshing(loadTask != null && articles.isEmpty());
        if (articles.isEmpty()) {
            startLoad(0, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        swipeRefresh = null;
        recyclerView = null;
        messageView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Reloads the first page; the list stays on screen until the new one arrives.
     */
    public void refresh() {
        startLoad(0, true);
    }

    /**
     * Returns false when the list was already at the top (or has no view), true when it scrolled.
     */
    boolean scrollListToTop(boolean animate) {
        if (recyclerView == null || !recyclerView.canScrollVertically(-1)) {
            return false;
        }
        if (animate) {
            recyclerView.smoothScrollToPosition(0);
        } else {
            recyclerView.scrollToPosition(0);
        }
        return true;
    }

    /**
     * Drops the list and loads the first page of the current category again.
     */
    void reload() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        articles.clear();
        nextPage = 0;
        hasMore = true;
        adapter.notifyDataSetChanged();
        if (swipeRefresh != null) {
            startLoad(0, false);
        }
    }

    @Override
    public void onItemClick(Article article, ImageView imageView) {
        final int index = articles.indexOf(article);
        final FragmentActivity activity = getActivity();
        if (index >= 0 && activity != null) {
            ArticleActivity.openArticle(index, articles, activity);
        }
    }

    private void onPullToRefresh() {
        startLoad(0, true);
    }

    private void maybeLoadMore() {
        if (loadTask != null || !hasMore || articles.isEmpty() || recyclerView == null) {
            return;
        }
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null && layoutManager.findLastVisibleItemPosition() >= articles.size() - LOAD_AHEAD) {
            startLoad(nextPage, false);
        }
    }

    /**
     * Page 0 replaces the list when it arrives; later pages are appended. A running load is
     * cancelled only by a new first-page load.
     */
    private void startLoad(int page, boolean refresh) {
        final int categoryId = getListCategoryId();
        if (categoryId < 0) {
            return;
        }
        if (loadTask != null) {
            if (page != 0) {
                return;
            }
            loadTask.cancel(true);
        }
        if (swipeRefresh != null && page == 0) {
            swipeRefresh.setRefreshing(true);
        }
        loadTask = new LoadTask(this, categoryId, page, refresh);
        loadTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    private void onLoaded(LoadTask task, int code) {
        loadTask = null;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (code == 0) {
            if (task.page == 0) {
                articles.clear();
            }
            // an article already listed (the list moved between two pages) is not shown twice
            for (Article article : task.out) {
                if (!isListed(article.getArticleId())) {
                    articles.add(article);
                }
            }
            hasMore = !task.out.isEmpty();
            nextPage = task.page + 1;
            adapter.notifyDataSetChanged();
            if (task.refresh) {
                onRefreshed();
            }
        } else if (!articles.isEmpty() && getContext() != null) {
            Toast.makeText(getContext(), Api.getErrorMessage(code, getContext()), Toast.LENGTH_SHORT).show();
        }
        if (messageView != null) {
            if (articles.isEmpty()) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(code == 0 ? getString(R.string.articles_empty) : Api.getErrorMessage(code, getContext()));
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    private boolean isListed(int articleId) {
        for (Article article : articles) {
            if (article.getArticleId() == articleId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads one page of articles off the main thread. Holds the fragment weakly, so a closed page
     * is not kept in memory.
     */
    private static class LoadTask extends AsyncLoadTask<Void, Void, Integer> {

        private final WeakReference<ArticleListFragment> fragmentRef;
        private final int categoryId;
        private final int page;
        private final boolean refresh;
        private final ArrayList<Article> out = new ArrayList<>();

        LoadTask(ArticleListFragment fragment, int categoryId, int page, boolean refresh) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.categoryId = categoryId;
            this.page = page;
            this.refresh = refresh;
        }

        @Override
        public Integer doInBackground(Void... params) {
            // a refresh of the home page also brings the category list up to date
            if (refresh && categoryId == 0) {
                Api.getInstance().loadCategories();
            }
            return Api.getInstance().loadArticles(categoryId, page, out);
        }

        @Override
        public void onPostExecute(Integer code) {
            super.onPostExecute(code);
            final ArticleListFragment fragment = fragmentRef.get();
            if (fragment != null && !isCancelled()) {
                fragment.onLoaded(this, code);
            }
        }
    }

    /**
     * One ArticleViewHolder row per loaded article.
     */
    private class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

        @NonNull
        @Override
        public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return ArticleViewHolder.create(LayoutInflater.from(parent.getContext()), parent).withListener(ArticleListFragment.this);
        }

        @Override
        public void onBindViewHolder(@NonNull ArticleViewHolder holder, int position) {
            holder.bind(articles.get(position));
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }
    }
}
