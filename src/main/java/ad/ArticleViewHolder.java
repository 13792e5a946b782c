package ad;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.isport.model.Article;
import cz.selratec.iSport.R;

import ed.ItemClickListener;

import fd.ImageLoader;

/**
 * One article row of a list: the article image and its title. A tap anywhere on the row is
 * reported to the listener together with the image view.
 */
public class ArticleViewHolder extends RecyclerView.ViewHolder {

    public static ArticleViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new ArticleViewHolder(inflater.inflate(R.layout.cell_article, parent, false));
    }

    private final ImageView imageView;
    private final TextView titleView;
    private ItemClickListener listener;
    private Article article;

    public ArticleViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.image);
        titleView = (TextView) itemView.findViewById(R.id.title);
        itemView.setOnClickListener(this::onRowClick);
    }

    public ArticleViewHolder withListener(ItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public void bind(Article article) {
        this.article = article;
        titleView.setText(article.getTitle());
        // a recycled row must not keep the previous article's picture while the new one loads
        imageView.setImageDrawable(null);
        final String img = article.getImg();
        if (!TextUtils.isEmpty(img)) {
            ImageLoader.load(img).into(imageView);
        }
    }

    private void onRowClick(View view) {
        if (listener != null && article != null) {
            listener.onItemClick(article, imageView);
        }
    }
}
