/*
 * Shows saved articles. onCreateView starts a background task that reads them through
 * App.getSettings().getSavedArticles. When it completes, the task attaches the adapter, fills it,
 * hides the progress bar and reveals the list. removeArticle lets other code drop an entry by its
 * article id.
 */
package cz.selratec.iSport.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cz.selratec.iSport.App;
import cz.selratec.iSport.R;
import cz.selratec.iSport.model.Article;
import cz.selratec.iSport.model.SavedArticlesAdapter;

import java.util.ArrayList;

/**
 * Fragment zobrazujici ulozene clanky.
 */
public class SavedFragment extends Fragment {
    private ListView listView;
    private SavedArticlesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_saved, container, false);

        adapter = new SavedArticlesAdapter(getActivity());
        listView = (ListView) rootView.findViewById(R.id.saved_listview);
        // Honeycomb and later run the task on the thread pool, older releases through execute().
        LoadSavedArticlesTask loadTask = new LoadSavedArticlesTask(getActivity());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }

        return rootView;
    }

    /**
     * Requires onCreateView to have run, since the adapter is created there.
     */
    public void removeArticle(Article article) {
        adapter.removeArticle(article.getArticleId());
        adapter.notifyDataSetChanged();
    }

    private class LoadSavedArticlesTask extends AsyncTask<Void, Void, Void> {
        Context context;
        ArrayList<Article> articles;

        public LoadSavedArticlesTask(Context ctx) {
            context = ctx;
        }

        protected Void doInBackground(Void... x) {
            articles = App.getSettings().getSavedArticles(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The adapter is attached only once the data is ready, so the list stays empty until
            // then.
            listView.setAdapter(adapter);
            adapter.setArticles(articles);
            adapter.notifyDataSetChanged();

            // getView returns null if the fragment's view is already gone, and the progress bar is
            // then left alone.
            View view = getView();
            if (view != null) {
                view.findViewById(R.id.savedview_progressbar).setVisibility(View.GONE);
            }
            listView.setVisibility(View.VISIBLE);

            super.onPostExecute(result);
        }
    }

}
