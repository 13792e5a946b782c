/*
 * Card that lists the posts of one Feed category in a vertical RecyclerView that does not scroll
 * on its own, with a header, title and empty panel. bindFeed chooses the feed. loadFeed runs
 * LoadFeedTask on a background executor, which refreshes the feed and loads its page, and then
 * applyFeed rebuilds the adapter items and switches between the content and empty panels. The
 * loading flag allows only one load at a time. refresh reloads an empty feed or one older than
 * five minutes, and otherwise only refreshes the visible holders. Clicks on the header, button and
 * selector all reach FeedListener.
 */
package cz.dornetix.isport.ui;

import holders.FeedItemHolder;
import holders.ViewHolders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.CommentItem;

import cd.Api;

import cz.dornetix.isport.model.Feed;
import cz.selratec.iSport.R;

import fd.AsyncLoadTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FeedView extends RelativeLayout implements View.OnClickListener
{
    public final ItemAdapter adapter = new ItemAdapter();
    public RecyclerView recyclerView;
    public Feed feed;
    public boolean loading = false;
    public View contentPanel;
    public View emptyPanel;
    public TextView titleView;
    public FeedListener listener;
    /**
     * Set only when a non-empty feed is applied, so at 0 the age check in refresh always calls for
     * a reload.
     */
    public long lastLoadTime = 0;

    public interface FeedListener
    {
        void onFeedClicked();
    }

    /**
     * Creates a new Feed only when the category id differs, so rebinding the same category keeps
     * its posts. The header colour is applied only on such a switch. Nothing is loaded here.
     */
    public void bindFeed(Feed.Category2 category, int headerColor)
    {
        if(feed == null || category.id != feed.getId())
        {
            feed = Feed.fromCategory(category);
            titleView.setText(feed.getTitle());
            View header = findViewById(R.id.header);
            header.setBackgroundColor(headerColor);
        }
    }

    public boolean hasFeed()
    {
        return this.feed != null;
    }

    /**
     * Holds the view weakly, so a load still running doesn't keep a discarded view alive; with the
     * view gone, the background step returns -1.
     */
    public static class LoadFeedTask extends AsyncLoadTask<Void, Void, Integer>
    {
        public final Feed feed;
        public final WeakReference<FeedView> viewRef;

        public LoadFeedTask(Feed feed, FeedView view)
        {
            this.feed = feed;
            this.viewRef = new WeakReference<FeedView>(view);
        }

        @Override
        public Integer doInBackground(Void... voids)
        {
            FeedView view = viewRef.get();
            if(view == null)
            {
                return -1;
            }
            ArrayList<Feed.Post> posts = new ArrayList<Feed.Post>();
            // Posts are fetched only when refreshFeed returns 0. onPostExecute applies the feed
            // whatever the result, so a failure shows the posts the feed already had, or the empty
            // panel.
            int result = Api.getInstance().refreshFeed(feed);
            if(result == 0)
            {
                result = Api.getInstance().loadFeedPage(feed, feed.getPage(), posts, null, null);
                if(result == 0)
                {
                    feed.setPosts(posts);
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            FeedView view = viewRef.get();
            // Compares by identity, so a feed replaced by bindFeed during the load counts as
            // different even with equal content.
            if(view != null && view.feed == feed)
            {
                view.applyFeed(feed);
            }
            else if(view != null)
            {
                // bindFeed switched the view to another feed meanwhile: that one is loaded now.
                view.loading = false;
                view.loadFeed();
            }
        }
    }

    /**
     * Each post is wrapped in a CommentItem of view type 31; any other type gets an empty holder.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public ArrayList<CommentItem> items = new ArrayList<CommentItem>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if(type == 31)
            {
                return FeedItemHolder.create(inflater, parent);
            }
            return ViewHolders.createEmpty(parent);
        }

        /**
         * Forwards attach, detach and recycle events to feed holders.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder)
        {
            super.onViewAttachedToWindow(holder);
            if(holder instanceof FeedItemHolder)
            {
                ((FeedItemHolder)holder).onAttached();
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
        {
            super.onViewDetachedFromWindow(holder);
            if(holder instanceof FeedItemHolder)
            {
                ((FeedItemHolder)holder).onDetached();
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder)
        {
            super.onViewRecycled(holder);
            if(holder instanceof FeedItemHolder)
            {
                ((FeedItemHolder)holder).onRecycled();
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            return items.get(position).type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            int type = getItemViewType(position);
            CommentItem item = items.get(position);
            // With no feed, the holder is left unbound.
            if(type == 31 && feed != null)
            {
                FeedItemHolder feedHolder = (FeedItemHolder)holder;
                feedHolder.bind((Feed.Post)item.data, feed);
            }
        }

        /**
         * Rebuilds the whole list from the feed's posts and redraws every row; an absent feed
         * gives an empty list.
         */
        public void updateItems()
        {
            ArrayList<CommentItem> ret = new ArrayList<CommentItem>();
            if(feed != null)
            {
                final ArrayList<Feed.Post> posts = feed.getPosts();
                for(int i = 0; i < posts.size(); i++)
                {
                    Feed.Post post = posts.get(i);
                    ret.add(new CommentItem(31, post));
                }
            }

            items = ret;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        /**
         * findViewHolderForAdapterPosition gives null for positions not laid out, so only holders
         * on screen get refreshed.
         */
        public void refreshVisibleHolders()
        {
            for(int i = 0; i < items.size(); i++)
            {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if(holder instanceof FeedItemHolder)
                {
                    ((FeedItemHolder)holder).refresh();
                }
            }
        }
    }

    public FeedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Clearing loading lets the next loadFeed start. A null or empty feed shows the empty panel
     * and leaves lastLoadTime unchanged.
     */
    public final void applyFeed(Feed feed)
    {
        this.feed = feed;
        adapter.updateItems();
        this.loading = false;

        if(feed != null && !feed.isEmpty())
        {
            titleView.setText(feed.getTitle());
            contentPanel.setVisibility(VISIBLE);
            emptyPanel.setVisibility(GONE);
            lastLoadTime = System.currentTimeMillis();
        }
        else
        {
            contentPanel.setVisibility(GONE);
            emptyPanel.setVisibility(VISIBLE);
        }
    }

    public void refreshItems()
    {
        adapter.refreshVisibleHolders();
    }

    /**
     * Does nothing while a load runs or before a feed is bound; the flag is cleared in applyFeed
     * or in the task's switched-feed branch.
     */
    public void loadFeed()
    {
        if(loading || feed == null)
        {
            return;
        }
        loading = true;
        new LoadFeedTask(feed, this).executeOnExecutor(AsyncLoadTask.EXECUTOR);
    }

    public void refresh()
    {
        if(feed == null)
        {
            return;
        }
        // 5 * 60 * 1000 is 300000 ms: a feed loaded 301 s ago reloads, while one loaded 299 s ago
        // only refreshes its holders.
        final long elapsed = System.currentTimeMillis() - lastLoadTime;
        if(feed.isEmpty() || elapsed > 5 * 60 * 1000)
        {
            loadFeed();
        }
        else
        {
            if(feed != null)
            {
                refreshItems();
            }
        }
    }

    /**
     * Inflates without attaching, so the caller adds the view to a parent.
     */
    public static FeedView inflate(Context context, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return (FeedView)inflater.inflate(R.layout.feed_view, parent, false);
    }

    public void setListener(FeedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        if(listener != null)
        {
            listener.onFeedClicked();
        }
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);
        contentPanel = findViewById(R.id.content);
        emptyPanel = findViewById(R.id.empty);
        titleView = findViewById(R.id.title);
        // Hidden until applyFeed finds an empty feed.
        emptyPanel.setVisibility(GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off, so the list scrolls along with its parent instead of on its
        // own.
        this.recyclerView.setNestedScrollingEnabled(false);
        this.recyclerView.setAdapter(adapter);

        View header = findViewById(R.id.header);
        header.setOnClickListener(this);
        View button = findViewById(R.id.button);
        button.setOnClickListener(this);
        View selector = findViewById(R.id.selector);
        selector.setOnClickListener(this);
    }
}
