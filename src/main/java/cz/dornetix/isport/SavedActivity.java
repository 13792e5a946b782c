/*
 * Shows the user's saved articles in a list that is reloaded on every resume by a background task
 * holding only a weak reference to the activity. The task shows the progress bar and fetches
 * articles into its own list off the main thread. It then hands that list to the adapter, which
 * keeps it and edits it in place. Swiping an item left removes it from the list and from storage
 * through Api, with a snackbar that can undo both steps. A long press on the toolbar title opens a
 * dialog that takes a numeric article id and opens that article directly.
 */
package cz.dornetix.isport;

import ad.ArticleViewHolder;
import holders.ViewHolders;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cd.Analytics;
import cd.ArticleFormat;
import cd.Api;
import cd.EventTracker;

import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.isport.model.Article;
import cz.selratec.iSport.R;

import ed.ItemClickListener;
import ed.SwipeHelperCallback;

import fd.ActivityUtils;
import fd.AsyncLoadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import yc.BaseActivity;

/**
 * Activity s ulozenymi clanky.
 */
public class SavedActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private View emptyView;
    private ProgressBar progressBar;
    /**
     * Holds the current article list; row clicks and swipes are routed back to it.
     */
    private SavedArticlesAdapter adapter;
    
    /**
     * Task started in onResume and kept so onDestroy can cancel it; the task clears this field
     * itself as soon as it starts.
     */
    private LoadSavedTask loadTask;

    @Override
    public void onInsetsChanged(int top, int bottom) {
        super.onInsetsChanged(top, bottom);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_4);
        // Keeps a margin above the first item and below the last one, adding the bottom system
        // inset so the last item can scroll clear of it.
        recyclerView.setPadding(0, margin, 0, bottom + margin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saved);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // inset detection
        View root = findViewById(R.id.activity_saved);
        setupInsets(root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        emptyView = findViewById(R.id.empty);
        // Hidden until a load finishes with zero articles.
        emptyView.setVisibility(View.GONE);

        adapter = new SavedArticlesAdapter();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // No drag directions and left swipe only; the adapter receives onSwiped with the swiped
        // position.
        SwipeHelperCallback callback = new SwipeHelperCallback(0, ItemTouchHelper.LEFT);
        callback.setSwipeListener(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        View title = findViewById(R.id.title);
        // Detects a long press on the title, which opens the article id dialog.
        title.setOnTouchListener(new LongPressListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a load that has not reached onPreExecute yet; after that the task has already
        // cleared loadTask, and its callbacks return early once the activity is no longer alive.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logScreen("Saved", this);
        EventTracker.trackScreen("Saved", this);
        // A fresh task on every resume, so the list is reloaded each time the screen comes back,
        // including after an opened article is closed.
        loadTask = new LoadSavedTask(this);
        loadTask.executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public static void startSavedActivity(Activity activity) {
        // Does nothing when ArticleFormat.canLaunch refuses the caller.
        if (!ArticleFormat.canLaunch(activity)) return;
        activity.startActivity(new Intent(activity, SavedActivity.class));
    }

    private class SavedArticlesAdapter extends RecyclerView.Adapter implements ItemClickListener, SwipeHelperCallback.SwipeListener {

        private ArrayList<Article> articles;

        /**
         * Keeps the given list itself rather than a copy, and shows the empty view when it has no
         * items; the list must not be null, since its size is read here.
         */
        void setArticles(ArrayList<Article> articles) {
            this.articles = articles;
            notifyDataSetChanged();
            emptyView.setVisibility(articles.size() > 0 ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // Zero until the first load finishes, because articles stays null until setArticles
            // runs.
            return articles != null ? articles.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row has type 4, which selects ArticleViewHolder in both onCreateViewHolder and
            // onBindViewHolder.
            return 4;
        }

        @Override
        public void onSwiped(final int position) {
            // Removes from the local list first, then from storage through Api, and logs
            // article_remove; the captured article and position feed the undo action below.
            final Article article = articles.get(position);
            articles.remove(position);

            // When the last item goes, the whole list is refreshed and the empty view shown;
            // otherwise only the removed row is animated out.
            if (articles.size() > 0) {
                notifyItemRemoved(position);
            } else {
                notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
            }

            Api.getInstance().removeArticle(article, SavedActivity.this);
            trackArticleSave(article, false);

            Snackbar.make(recyclerView, R.string.article_removed, Snackbar.LENGTH_LONG).setActionTextColor(ContextCompat.getColor(SavedActivity.this, R.color.primary)).setAction(R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reinserts at the original index: removing index 2 from five items leaves
                    // four, and undo puts the article back at 2. It then saves it again through
                    // Api and logs article_save.
                    articles.add(position, article);
                    notifyItemInserted(position);
                    recyclerView.scrollToPosition(position);
                    emptyView.setVisibility(View.GONE);

                    Api.getInstance().saveArticle(article, SavedActivity.this);
                    trackArticleSave(article, true);
                }
            }).show();
        }

        @Override
        public void onItemClick(Article article, ImageView photoView) {
            // Finds the row by equality in the current list; an article no longer present opens
            // nothing. Otherwise the whole list and the index go to ArticleActivity.
            int pos = articles.indexOf(article);
            if (pos >= 0) {
                ArticleActivity.openArticle(pos, articles, SavedActivity.this);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case 4:
                    ((ArticleViewHolder) holder).bind(articles.get(position));
                    break;
                default:
                    // nothing to do
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (viewType) {
                case 4:
                    // Rows report clicks back to this adapter through onItemClick.
                    return ArticleViewHolder.create(inflater, parent).withListener(this);
            }
            return ViewHolders.createEmpty(parent);
        }
    }

    /**
     * Holds the activity weakly so a pending load does not keep a finished activity alive; each
     * callback checks it again with ActivityUtils.isAlive.
     */
    private static class LoadSavedTask extends AsyncLoadTask<Void, Void, Integer> {

        /**
         * Filled on the background thread, then passed to the adapter, which keeps this same list.
         */
        private final ArrayList<Article> articles = new ArrayList<>();
        private final WeakReference<SavedActivity> activityRef;

        LoadSavedTask(SavedActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SavedActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            // The task is running now, so the activity drops its reference; the list and the empty
            // view stay hidden until the result arrives.
            activity.loadTask = null;
            activity.progressBar.setVisibility(View.VISIBLE);
            activity.emptyView.setVisibility(View.GONE);
            activity.recyclerView.setVisibility(View.GONE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            SavedActivity activity = activityRef.get();
            // -1 marks a load skipped because the activity is gone.
            if (!ActivityUtils.isAlive(activity)) return -1;
            return Api.getInstance().fetchArticles(articles);
        }

        @Override
        protected void onPostExecute(Integer r) {
            super.onPostExecute(r);
            SavedActivity activity = activityRef.get();
            if (!ActivityUtils.isAlive(activity)) return;

            // Shows the empty view if nothing was fetched, then swaps the progress bar for the
            // list.
            activity.adapter.setArticles(articles);

            activity.progressBar.setVisibility(View.GONE);
            activity.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detects a press on the title held for about 1.2 seconds. Each down schedules a check 1200 ms
     * later, and the check opens the dialog only if no up or cancel came since and the latest down
     * is at least 1150 ms old. Example: a down at 0, an up at 300 and a new down at 500 make the
     * first check at 1200 see only 700 ms and skip; the second check at 1700 sees 1200 ms and
     * opens the dialog.
     */
    private class LongPressListener implements View.OnTouchListener {

        private final Handler handler = new Handler();
        private long pressTime;
        private boolean released = true;

        private void onLongPress() {
            if (released || (System.currentTimeMillis() - pressTime) < 1150) return;
            showArticleIdDialog();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                released = false;
                pressTime = System.currentTimeMillis();
                handler.postDelayed(this::onLongPress, 1200);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                released = true;
            }
            // Consumes every event, so the up or cancel that ends the gesture is also delivered
            // here.
            return true;
        }

    }

    /**
     * Builds a numeric-only input dialog that touching outside does not close. The keyboard's Send
     * action presses the positive button, which passes the text to openArticleById.
     */
    private void showArticleIdDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View container = inflater.inflate(R.layout.edittext_promocode, null, false);
        final EditText input = (EditText) container.findViewById(R.id.dialog_promocode);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.requestFocus();
        input.setHint(R.string.article_id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.input_article_id);
        builder.setView(container);
        builder.setPositiveButton(R.string.send, (dialog, which) -> openArticleById(input, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // Asks for the keyboard as soon as the dialog appears, so the focused field can be
            // typed into at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return false;
        });
        dialog.show();
    }

    private void openArticleById(EditText editText, DialogInterface dialog, int which) {
        // Trimmed so surrounding spaces do not break parsing; empty input opens nothing.
        String typedId = editText.getText().toString().trim();
        if (TextUtils.isEmpty(typedId)) return;

        dialog.dismiss();
        try {
            // Read as a decimal number, so "017" opens 17. Input it cannot parse, such as a number
            // beyond int range, is dropped silently and the dialog is already closed.
            int articleId = Integer.parseInt(typedId);
            // Opens a single article built from the id alone, with its last date set to the
            // current time.
            Article article = new Article(articleId, 2);
            article.setLastDate(System.currentTimeMillis());
            ArticleActivity.openSingleArticle(article, this);
        } catch (Exception ignore) {
            // nop
        }
    }

    private void trackArticleSave(Article article, boolean saved) {
        // Logs the event with the article's parameters and screen set to list, as article_save or
        // article_remove.
        Bundle b = Analytics.articleParams(article);
        b.putString("screen", "list");
        Analytics.logEvent(saved ? "article_save" : "article_remove", b);
    }
}
