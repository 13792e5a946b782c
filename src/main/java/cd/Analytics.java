package cd;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cz.dornetix.isport.App;
import cz.dornetix.isport.model.Article;
import cz.dornetix.isport.model.Video;

/**
 * Analytics facade (screens, content views, events, io.onthe reading events). Firebase Analytics
 * and the io.onthe SDK are not served here: everything goes to the log under the tag "Analytics".
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void logEvent(String name, Bundle params) {
        Log.i(TAG, "event " + name + (params != null ? " " + toText(params) : "")
                + " screen=" + App.getCurrentScreen());
    }

    /**
     * An event with the signed-in user's id.
     */
    public static void trackEvent(String name, String userId) {
        Bundle b = new Bundle();
        b.putString("user_id", userId);
        logEvent(name, b);
    }

    public static void logScreen(String screenName, Activity activity) {
        Log.i(TAG, "screen " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    /**
     * A content view: type ("article", "video", "gallery", ...), id and title.
     */
    public static void logContent(String type, String id, String title) {
        Bundle b = new Bundle();
        b.putString("content_type", type);
        b.putString("item_id", id);
        b.putString("item_name", title);
        logEvent("select_content", b);
    }

    public static void trackClick(String type, String id, String label) {
        Bundle b = new Bundle();
        b.putString("content_type", type);
        b.putString("item_id", id);
        b.putString("label", label);
        logEvent("click", b);
    }

    /**
     * Event parameters describing an article.
     */
    public static Bundle articleParams(Article article) {
        Bundle b = new Bundle();
        b.putString("article_id", article.getArticleIdString());
        b.putString("title", article.getTitle());
        b.putString("category", article.getCategoryName());
        return b;
    }

    public static void logVideo(Video video, String relatedArticleId) {
        Bundle b = new Bundle();
        b.putString("video_id", video.getIdText());
        b.putString("title", video.getTitle());
        b.putString("article_id", relatedArticleId);
        logEvent("video_play", b);
    }

    public static void logWebVideo(String url, String articleId) {
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("article_id", articleId);
        logEvent("web_video_play", b);
    }

    /**
     * An io.onthe standard event (page view, read top/middle/bottom/finished) for an article.
     */
    public static void logReadProgress(Article article, String event) {
        Log.i(TAG, "io.onthe " + event + " article=" + article.getArticleIdString());
    }

    public static void logReadComplete(Article article) {
        logEvent("article_read", articleParams(article));
    }

    private static String toText(Bundle params) {
        StringBuilder sb = new StringBuilder("{");
        for (String key : params.keySet()) {
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(params.get(key));
        }
        return sb.append('}').toString();
    }
}
