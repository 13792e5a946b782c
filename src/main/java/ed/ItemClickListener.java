package ed;

import android.widget.ImageView;

import cz.dornetix.isport.model.Article;

/**
 * Receives taps on an article row of ad.ArticleViewHolder. The row's image view is passed along so
 * the receiver can use it, e.g. as the shared element of the opening transition.
 */
public interface ItemClickListener {

    void onItemClick(Article article, ImageView imageView);
}
