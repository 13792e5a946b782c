package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.selratec.iSport.R;

/**
 * Paged list adapter with a trailing loader row (view type 1001). The row asks for the next page
 * through onLoadMore when it is attached to the window, since subclasses bind their own rows and
 * do not call this class's bind. With hasError set the row shows a retry text instead.
 */
public abstract class BaseFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_LOADER = 1001;

    /** More pages may exist; the loader row asks for the next one only while this is true. */
    public boolean hasMore = false;
    /** The last page load failed; the loader row then waits for a tap instead of loading. */
    public boolean hasError = false;
    /** A page load is running; the loader row does not ask for another one meanwhile. */
    public boolean loadingMore = false;

    public BaseFeedAdapter() {
        super();
    }

    /**
     * Called when the loader row comes into view or its retry text is tapped. Subclasses start
     * loading the next page and call super first.
     */
    public void onLoadMore() {
        hasError = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_loader, parent, false);
        return new LoaderHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoaderHolder) {
            ((LoaderHolder) holder).showState();
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof LoaderHolder) {
            LoaderHolder loader = (LoaderHolder) holder;
            loader.showState();
            if (hasMore && !hasError && !loadingMore) {
                onLoadMore();
            }
        }
    }

    /**
     * The "load more" row: a spinner while loading, a retry text after a failed load.
     */
    public class LoaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public final ProgressBar progressBar;
        public final TextView retryText;

        public LoaderHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.loader_progress);
            retryText = itemView.findViewById(R.id.loader_retry);
            retryText.setOnClickListener(this);
        }

        public void showState() {
            progressBar.setVisibility(hasError ? View.GONE : View.VISIBLE);
            retryText.setVisibility(hasError ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (!loadingMore) {
                onLoadMore();
                showState();
            }
        }
    }
}
