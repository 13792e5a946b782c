/*
 * Shows saved articles in a list view. The list starts with a header row and then a row whose text
 * appears only when no articles are saved, followed by one ArticleRow per article with swipe
 * delete enabled. Article positions are shifted by two to make room for the first two rows.
 */
package cz.selratec.iSport.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.selratec.iSport.R;
import cz.selratec.iSport.ui.ArticleRow;

import java.util.ArrayList;

public class SavedArticlesAdapter extends BaseAdapter {

    /**
     * Starts empty, so the header and the empty notice can be shown before setArticles is called.
     */
    private ArrayList<Article> articles = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;

    public SavedArticlesAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the given list itself, so removeArticle also changes the caller's list. The list view
     * is not notified here.
     */
    public void setArticles(ArrayList<Article> articlesList) {
        articles = articlesList;
    }

    public void removeArticle(String id) {
        Article article;
        // Walks from the end so that removing an entry never shifts an index still to be visited.
        // Every article whose id equals id is removed.
        for(int i = articles.size() - 1; i >= 0; --i) {
            article = articles.get(i);
            if (article.getArticleId().equals(id)) {
                articles.remove(article);
            }
        }
    }

    @Override
    public int getCount() {
        // Adds two positions for the header and the empty-notice row, so an empty list still
        // yields 2.
        return articles.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return 0; //Header
        } else if (position == 1){
            return 1; //Text view
        } else {
            return 2; //Article
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The header title is set only when the header is inflated; recycled header views of type
        // 0 already carry it.
        if (position == 0) {
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.saved_header, parent, false);

                TextView title = (TextView) convertView.findViewById(R.id.header_title);
                title.setText(context.getString(R.string.saved_articles));

                TextView subtitle = (TextView) convertView.findViewById(R.id.header_subtitle);
                subtitle.setText(null);
            }
        } else if (position == 1) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.no_items_row, parent, false);
            }

            TextView textview = (TextView) convertView.findViewById(R.id.textview);

            // Visibility is set on every bind because it depends on the current list size.
            if (articles.size() == 0) {
                textview.setVisibility(View.VISIBLE);
            } else {
                textview.setVisibility(View.GONE);
            }

        } else {
            if (convertView == null) {
                // A new row gets its views set up, swipe delete switched on and an
                // ArticleSelection tag once; later binds only reuse them.
                ArticleRow articleRow = (ArticleRow) inflater.inflate(R.layout.articlerow, parent, false);
                articleRow.initViews();
                articleRow.setSwipeDeleteEnabled(true);
                ArticleSelection selection = new ArticleSelection();
                articleRow.setTag(selection);

                convertView = articleRow;
            }

            Article article = articles.get(position - 2);

            final ArticleRow articleRow = (ArticleRow) convertView;
            articleRow.setArticle(article);
            ArticleSelection selection = (ArticleSelection) articleRow.getTag();
            // On each bind, the selection receives the article's index and the whole list.
            selection.setSelection(position - 2, articles);
        }
        return convertView;
    }
}
