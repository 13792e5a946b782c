/*
 * Binds one feed post to a list row and keeps the row in step with the list's recycling. bind
 * stores the post, sets the time label through refresh, and fills the commentator, label and
 * language views. It then loads the post's HTML into the web view only when the post id or update
 * time differs from what the view already holds, and rebuilds the photo and video thumbnails.
 * onAttached and onDetached resume and pause the web view as the row enters and leaves the screen.
 * onRecycled blanks the page and resets the shown id so the next bind always reloads.
 */
package holders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.isport.model.Feed;
import cz.dornetix.isport.model.GalleryItem;
import cz.dornetix.isport.model.PhotoGallery;
import cz.dornetix.isport.model.Video;
import cz.selratec.iSport.R;

import fd.ImageLoader;

import id.PlayerPanel;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One post of an online feed: time, commentator, flags, the post's HTML in a web view, then its
 * photos and videos. Link, photo and video taps and a long press go to the FeedItemCallback; the
 * PlayerPanel, when set, takes the web view's full-screen video.
 */
public class FeedItemHolder extends RecyclerView.ViewHolder {

    /** Photos shown under a post; the rest are reached through the gallery. */
    private static final int MAX_THUMBS = 3;

    public interface FeedItemCallback {
        void onLinkClicked(String url, Feed.Post post);
        void onItemAction(Feed.Post post, FeedItemHolder holder);
        void onGalleryClicked(PhotoGallery gallery, int position, Feed.Post post);
        void onVideoClicked(Video video, Feed.Post post);
    }

    private final TextView timeText;
    private final TextView commentatorText;
    private final ImageView commentatorIcon;
    private final TextView labelText;
    private final TextView czText;
    private final WebView webView;
    private final LinearLayout galleryPanel;
    private final LinearLayout videoPanel;

    /**
     * May stay null; every tap and long-press handler checks it before calling, so taps before
     * setCallback are ignored.
     */
    private FeedItemCallback callback;
    /**
     * Null before the first bind and after onRecycled; refresh and the handlers return early in
     * that case.
     */
    private Feed.Post post;
    private Feed feed;
    /** Id and update time of the post whose HTML the web view holds; -1 when it holds none. */
    private int shownPostId = -1;
    /**
     * Reset together with shownPostId so a recycled holder never matches the next post by
     * accident.
     */
    private long shownUpdated = 0;

    @SuppressLint("SetJavaScriptEnabled")
    public FeedItemHolder(View itemView) {
        super(itemView);
        timeText = itemView.findViewById(R.id.feed_item_time);
        commentatorText = itemView.findViewById(R.id.feed_item_commentator);
        commentatorIcon = itemView.findViewById(R.id.feed_item_commentator_icon);
        labelText = itemView.findViewById(R.id.feed_item_label);
        czText = itemView.findViewById(R.id.feed_item_cz);
        webView = itemView.findViewById(R.id.feed_item_webview);
        galleryPanel = itemView.findViewById(R.id.feed_item_gallery);
        videoPanel = itemView.findViewById(R.id.feed_item_videos);

        WebSettings settings = webView.getSettings();
        // Posts embed players and social posts that need scripts.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links never navigate inside the post; the callback decides where they go.
                if (callback != null && post != null) {
                    callback.onLinkClicked(url, post);
                }
                // Returning true cancels the navigation even when there is no callback, so the
                // page inside the row is never replaced by the link.
                return true;
            }
        });
        // The long press is registered on the whole row, not only on the web view.
        itemView.setOnLongClickListener(this::onLongClick);
    }

    public static FeedItemHolder create(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new FeedItemHolder(inflater.inflate(R.layout.feed_item, parent, false));
    }

    public FeedItemHolder setPlayerPanel(PlayerPanel panel) {
        // The panel is a WebChromeClient, so full-screen requests from embedded video in this web
        // view reach it; returning this allows chaining with setCallback.
        webView.setWebChromeClient(panel);
        return this;
    }

    public FeedItemHolder setCallback(FeedItemCallback callback) {
        this.callback = callback;
        return this;
    }

    public void bind(Feed.Post post, Feed feed) {
        // post must be set before refresh, which returns early while it is null.
        this.post = post;
        this.feed = feed;
        Context context = itemView.getContext();

        refresh();

        // With no feed, or no channel for the commentator, both commentator views are hidden.
        Feed.Channel channel = feed != null ? feed.findChannel(post.commentator) : null;
        if (channel != null) {
            commentatorText.setText(channel.getName());
            commentatorText.setVisibility(View.VISIBLE);
            // Clearing the icon first keeps a reused row from showing the previous post's icon
            // while the new one loads.
            commentatorIcon.setImageDrawable(null);
            if (channel.getIcon() != null && channel.getIcon().length() > 0) {
                commentatorIcon.setVisibility(View.VISIBLE);
                ImageLoader.load(channel.getIcon()).into(commentatorIcon);
            } else {
                commentatorIcon.setVisibility(View.GONE);
            }
        } else {
            commentatorText.setVisibility(View.GONE);
            commentatorIcon.setVisibility(View.GONE);
        }

        // Pinned wins over important: a post that is both shows only the pinned label.
        if (post.pinned) {
            labelText.setText(R.string.feed_pinned);
            labelText.setVisibility(View.VISIBLE);
        } else if (post.isImportant()) {
            labelText.setText(R.string.feed_important);
            labelText.setVisibility(View.VISIBLE);
        } else {
            labelText.setVisibility(View.GONE);
        }
        czText.setVisibility(post.isCzech() ? View.VISIBLE : View.GONE);

        // The same post, unchanged, is not loaded again (a rebind after a refresh keeps the page).
        if (shownPostId != post.id || shownUpdated != post.updated) {
            // With a null base URL, the HTML from Feed.buildHtml is loaded as data rather than
            // fetched.
            webView.loadDataWithBaseURL(null, Feed.buildHtml(post, context), "text/html", "utf-8", null);
            shownPostId = post.id;
            shownUpdated = post.updated;
        }
        // Set on every bind, including when the page is not reloaded, so the post always points at
        // the web view currently showing it without keeping that view alive.
        post.webViewRef = new WeakReference<>(webView);

        bindGallery(post);
        bindVideos(post);
    }

    private void bindGallery(Feed.Post post) {
        // The panel is emptied first because a reused holder still carries the previous post's
        // thumbnails.
        galleryPanel.removeAllViews();
        final PhotoGallery gallery = post.gallery;
        if (gallery == null || gallery.getItemCount() == 0) {
            galleryPanel.setVisibility(View.GONE);
            return;
        }
        galleryPanel.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        // At most MAX_THUMBS are built: five photos give three thumbnails, two photos give two.
        int count = Math.min(gallery.getItemCount(), MAX_THUMBS);
        for (int i = 0; i < count; i++) {
            GalleryItem item = gallery.getItem(i);
            ImageView thumb = (ImageView) inflater.inflate(R.layout.feed_item_photo, galleryPanel, false);
            // The thumbnail URL is preferred; the full image is used when the thumbnail is null or
            // empty. If both are null nothing is loaded and the freshly inflated view stays as the
            // layout defines it.
            String url = item.getThumb() != null && item.getThumb().length() > 0 ? item.getThumb() : item.getImage();
            if (url != null) {
                ImageLoader.load(url).into(thumb);
            }
            thumb.setContentDescription(item.getText());
            final int position = i;
            thumb.setOnClickListener(v -> {
                if (callback != null) {
                    // Passes position, the photo's index in the gallery, so the callback can open
                    // the gallery at the photo that was tapped.
                    callback.onGalleryClicked(gallery, position, this.post);
                }
            });
            galleryPanel.addView(thumb);
        }
    }

    private void bindVideos(Feed.Post post) {
        videoPanel.removeAllViews();
        if (post.videos == null || post.videos.isEmpty()) {
            videoPanel.setVisibility(View.GONE);
            return;
        }
        videoPanel.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
        for (Object o : post.videos) {
            // Each element of post.videos is cast to Video; any other element type throws
            // ClassCastException.
            final Video video = (Video) o;
            View row = inflater.inflate(R.layout.feed_item_video, videoPanel, false);
            ImageView image = row.findViewById(R.id.feed_video_image);
            TextView title = row.findViewById(R.id.feed_video_title);
            title.setText(video.getTitle());
            // Without an image URL the inflated row's image view is left as the layout defines it.
            if (video.getImage() != null && video.getImage().length() > 0) {
                ImageLoader.load(video.getImage()).into(image);
            }
            row.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onVideoClicked(video, this.post);
                }
            });
            videoPanel.addView(row);
        }
    }

    /**
     * Updates what changes with time without reloading the post: the relative time label.
     */
    public void refresh() {
        if (post == null) return;
        Context context = itemView.getContext();
        String time = formatTime(post.time, context);
        // Only a post updated after it was first posted gets the combined text of both formatted
        // times.
        if (post.updated > post.time) {
            time = context.getString(R.string.feed_time_updated, time, formatTime(post.updated, context));
        }
        timeText.setText(time);
    }

    public void onAttached() {
        // Resuming restarts what onDetached paused; refresh follows because the relative time may
        // be stale after the row was off screen.
        webView.onResume();
        refresh();
    }

    public void onDetached() {
        webView.onPause();
    }

    /**
     * The holder goes back to the pool: the page and pictures are dropped, so the next bind loads
     * its own.
     */
    public void onRecycled() {
        // The load is stopped before blanking so an unfinished page cannot land after the reset.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        shownPostId = -1;
        shownUpdated = 0;
        // The post's reference is cleared only if it still points at this web view; if another
        // holder has since bound the same post, its reference stays.
        if (post != null && post.webViewRef != null && post.webViewRef.get() == webView) {
            post.webViewRef = null;
        }
        galleryPanel.removeAllViews();
        videoPanel.removeAllViews();
        post = null;
        feed = null;
    }

    /**
     * Returns true to consume the long press only when a callback and a post exist; otherwise
     * false lets the press go on unhandled.
     */
    private boolean onLongClick(View v) {
        if (callback != null && post != null) {
            callback.onItemAction(post, this);
            return true;
        }
        return false;
    }

    /**
     * "právě teď" under a minute, "před N min" under an hour, the clock time today and the date
     * with the time on other days.
     */
    private static String formatTime(long time, Context context) {
        long now = System.currentTimeMillis();
        // Integer division truncates toward zero: 90 s ago gives 1 minute, and 30 s in the future
        // gives 0, so it also shows as now. 90 s in the future gives -1 and falls through to the
        // clock time.
        long minutes = (now - time) / DateUtils.MINUTE_IN_MILLIS;
        if (minutes >= 0 && minutes < 1) {
            return context.getString(R.string.feed_time_now);
        }
        if (minutes >= 1 && minutes < 60) {
            return context.getString(R.string.feed_time_minutes, (int) minutes);
        }
        // Times an hour or more old, and times more than a minute ahead, reach the calendar check.
        Calendar today = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        // Same day means the same year and day of the year in the device's default time zone.
        boolean sameDay = today.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
        String pattern = sameDay ? "H:mm" : "d. M. H:mm";
        // The Czech locale is fixed regardless of the device setting; a time today shows as e.g.
        // 14:05, one on another day adds day and month before the time.
        return new SimpleDateFormat(pattern, new Locale("cs", "CZ")).format(then.getTime());
    }
}
