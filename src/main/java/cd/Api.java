package cd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import attachment.AttachmentInfo;

import bd.CategoryStore;
import bd.Comment;
import bd.Discussion;

import cz.dornetix.ads.HttpClient;
import cz.dornetix.isport.App;
import cz.dornetix.isport.MainActivity;
import cz.dornetix.isport.model.Article;
import cz.dornetix.isport.model.BetBox;
import cz.dornetix.isport.model.Category;
import cz.dornetix.isport.model.Feed;
import cz.dornetix.isport.model.Issue;
import cz.dornetix.isport.model.LiveMatch;
import cz.dornetix.isport.model.PhotoGallery;
import cz.dornetix.isport.model.Video;
import cz.dornetix.isport.model.WebBox;
import cz.dornetix.login.LoginManager;
import cz.selratec.iSport.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data layer of the app: categories, article lists and details, saved articles, discussions,
 * feeds, issues, live matches and the offline download, all read from the content server at
 * getServerUrl. Answers of GET requests are kept in the local database so that lists and
 * articles fetched before (or by the offline download) can be shown without a connection.
 */
public class Api {

    /** Articles asked for per list page. */
    public static final int PAGE_SIZE = 20;
    /** Feed posts asked for per page. */
    public static final int FEED_PAGE_SIZE = 20;
    /** Issues asked for by the first load of the issue list. */
    public static final int ISSUE_PAGE_SIZE = 14;
    /** reportComment result when the user has already reported the comment. */
    public static final int ERROR_ALREADY_REPORTED = -106;

    private static Api instance;

    private final CategoryStore categoryStore = new CategoryStore();
    private Database database;
    private DownloadTask downloadTask;
    private final HashMap<String, Issue> issues = new HashMap<>();
    private final HashSet<String> downloadingIssues = new HashSet<>();
    private final ArrayList<LiveMatch> liveMatches = new ArrayList<>();
    private final HashMap<Integer, JSONObject> galleries = new HashMap<>();

    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /**
     * Base URL of the content server, from the system property isport.server.
     */
    public static String getServerUrl() {
        return System.getProperty("isport.server", "http://127.0.0.1:8080");
    }

    // ---------------------------------------------------------------------------------------------
    // errors

    /**
     * Text for an error code: above 0 an HTTP status, -3 no connection, -4 unreadable data, 0
     * gives null.
     */
    public static String getErrorMessage(int code, Context context) {
        return HttpClient.getErrorMessage(code, context);
    }

    /**
     * Tells the user about a failed article fetch; 0 and -1 (screen gone) show nothing.
     */
    public static void handleFetchResult(int result, Context context) {
        if (result != 0 && result != -1 && context != null) {
            Toast.makeText(context, getErrorMessage(result, context), Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // categories and article lists

    public CategoryStore getCategoryStore() {
        return categoryStore;
    }

    /**
     * Fills the category store from GET /categories. Returns 0 or an HttpClient-style error code.
     */
    public int loadCategories() {
        final Object[] result = new Object[1];
        int code = get("/categories", result);
        if (code != 0) {
            return code;
        }
        try {
            final JSONArray array = ((JSONObject) result[0]).getJSONArray("categories");
            final ArrayList<Category> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                final Category category = new Category(json.getInt("id"), json.getString("name"),
                        json.optInt("sort", i), json.optInt("level"), json.optInt("priority"),
                        json.optBoolean("visible", true));
                final JSONObject box = json.optJSONObject("webbox");
                if (box != null) {
                    category.setWebBox(new WebBox(box.getString("path"), box.optInt("height", 250)));
                }
                final JSONObject bet = json.optJSONObject("betbox");
                if (bet != null) {
                    category.setBetBox(new BetBox(bet.getString("url")));
                }
                list.add(category);
            }
            categoryStore.setCategories(list);
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Appends one page of a category's articles (GET /articles/{categoryId}?page=&count=) to out.
     * Category 0 is the home page. Returns 0 or an error code.
     */
    public int loadArticles(int categoryId, int page, ArrayList<Article> out) {
        final Object[] result = new Object[1];
        int code = get(articlesPath(categoryId, page), result);
        if (code != 0) {
            return code;
        }
        try {
            parseArticles(((JSONObject) result[0]).getJSONArray("articles"), out);
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    private static String articlesPath(int categoryId, int page) {
        return "/articles/" + categoryId + "?page=" + page + "&count=" + PAGE_SIZE;
    }

    private static void parseArticles(JSONArray array, ArrayList<Article> out) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            final Article article = Article.fromJson(array.getJSONObject(i));
            if (article != null) {
                out.add(article);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // article detail

    /**
     * Loads the detail of an article (GET /article/{id}) into it. Without a connection a saved
     * copy of the article is used. force skips nothing here (the detail is always asked for), it
     * only decides whether an already loaded content may stay when the server can't be reached.
     */
    public int fetchArticle(Article article, boolean force, Context context) {
        final Object[] result = new Object[1];
        int code = get("/article/" + article.getArticleId(), result);
        if (code == 0) {
            try {
                applyDetail(article, (JSONObject) result[0]);
                return 0;
            } catch (Exception e) {
                return -4;
            }
        }
        if (!force && article.getContent() != null) {
            return code;
        }
        final File file = savedFile(context, article.getArticleId());
        if (file.exists() && Article.loadFromFile(article, file)) {
            return 0;
        }
        return code;
    }

    /**
     * Detail keys: content, summary (author names), author (author photo URL), extra, videourl,
     * discussion (discussion id), comments (comment count), video (main video id), videos[], gallery{}, related[],
     * subarticles[], feed{id,title}, attachment{title,subtitle,url,img,live}, premium.
     */
    private static void applyDetail(Article a, JSONObject json) throws Exception {
        a.setContent(json.optString("content"));
        if (json.has("title")) {
            a.setTitle(json.getString("title"));
        }
        if (json.has("perex")) {
            a.setPerex(json.getString("perex"));
        }
        if (json.has("summary")) {
            a.setSummary(json.getString("summary"));
        }
        a.setAuthor(json.optString("author"));
        a.setExtraInfo(json.optString("extra"));
        a.setVideoUrl(json.optString("videourl"));
        a.setDiscussionId(json.optInt("discussion"));
        a.setCommentCount(json.optInt("comments"));
        a.setMainVideoId(json.optInt("video"));
        a.setPremium(json.optBoolean("premium"));
        final JSONArray videos = json.optJSONArray("videos");
        if (videos != null) {
            final ArrayList<Video> list = new ArrayList<>();
            for (int i = 0; i < videos.length(); i++) {
                final Video video = Video.parseJson(videos.getJSONObject(i));
                if (video != null) {
                    list.add(video);
                }
            }
            a.setVideos(list);
        }
        final JSONObject gallery = json.optJSONObject("gallery");
        if (gallery != null) {
            a.setGallery(PhotoGallery.fromJson(gallery, a.getTitle()));
        }
        final JSONArray related = json.optJSONArray("related");
        if (related != null) {
            final ArrayList<Article> list = new ArrayList<>();
            parseArticles(related, list);
            a.setRelatedArticles(list);
        }
        final JSONArray sub = json.optJSONArray("subarticles");
        if (sub != null) {
            final ArrayList<Article> list = new ArrayList<>();
            parseArticles(sub, list);
            a.setSubArticles(list);
        }
        a.setFeed(Feed.Category2.fromJson(json.optJSONObject("feed")));
        final JSONObject att = json.optJSONObject("attachment");
        if (att != null) {
            a.setAttachment(new AttachmentInfo(att.optString("title"), att.optString("subtitle"),
                    att.optString("url"), att.optString("img"), att.optBoolean("live")));
        } else {
            a.setAttachment(null);
        }
    }

    /**
     * The article page shown in the web view: the content with the app's text colours.
     */
    public String renderHtml(Article article, Context context) {
        final String content = formatHtml(article.getContent(), context);
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style type=\"text/css\">a {color:#" + colorHex(R.color.text_red, context)
                + "}body {margin:0;font-family:'sans-serif';font-size:12pt;line-height:160%;word-wrap:break-word;color:#"
                + colorHex(R.color.text_body, context)
                + "}img {max-width:100%;height:auto}</style></head><body>"
                + content + "</body></html>";
    }

    /**
     * Title and link, as put into the share intent.
     */
    public static String getShareText(Article article) {
        if (TextUtils.isEmpty(article.getLink())) {
            return article.getTitle();
        }
        return article.getTitle() + "\n" + article.getLink();
    }

    /**
     * Null becomes an empty string; links and sources starting with "/" are made absolute against
     * the content server.
     */
    public static String formatHtml(String html, Context context) {
        if (html == null) {
            return "";
        }
        return html.replace("src=\"/", "src=\"" + getServerUrl() + "/")
                .replace("href=\"/", "href=\"" + getServerUrl() + "/");
    }

    /**
     * A colour resource as six hex digits RRGGBB, without "#".
     */
    public static String colorHex(int colorRes, Context context) {
        return String.format("%06X", ContextCompat.getColor(context, colorRes) & 0xffffff);
    }

    // ---------------------------------------------------------------------------------------------
    // saved articles

    public boolean isSaved(Article article) {
        final Database db = getDatabase();
        if (db == null) {
            return false;
        }
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM saved WHERE id = ?",
                new String[]{Integer.toString(article.getArticleId())})) {
            return c.moveToFirst();
        }
    }

    /**
     * Keeps the list fields in the database and the full article (as loaded) in a file, so that it
     * can be read offline.
     */
    public void saveArticle(Article article, Context context) {
        final Database db = getDatabase();
        if (db == null) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("id", article.getArticleId());
        values.put("title", article.getTitle());
        values.put("perex", article.getPerex());
        values.put("img", article.getImg());
        values.put("catname", article.getCategoryName());
        values.put("catcolor", article.getCategoryColor());
        values.put("layout", article.getLayout());
        values.put("flags", article.getFlags());
        values.put("photos", article.getPhotoCount());
        values.put("date", article.getDate());
        values.put("lastdate", article.getLastDate());
        values.put("updated", article.getUpdated());
        values.put("link", article.getLink());
        values.put("saved", System.currentTimeMillis());
        db.getWritableDatabase().insertWithOnConflict("saved", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (article.getContent() != null) {
            final File file = savedFile(context, article.getArticleId());
            file.getParentFile().mkdirs();
            Article.saveToFile(fileCopy(article), file);
        }
    }

    /**
     * A list row without its body takes the stored one before it is deleted, so that saving the
     * same article again (Undo) keeps it for offline reading.
     */
    public void removeArticle(Article article, Context context) {
        final Database db = getDatabase();
        if (db != null) {
            db.getWritableDatabase().delete("saved", "id = ?", new String[]{Integer.toString(article.getArticleId())});
        }
        final File file = savedFile(context, article.getArticleId());
        if (article.getContent() == null && file.exists()) {
            Article.loadFromFile(article, file);
        }
        file.delete();
    }

    /**
     * Appends the saved articles, newest saved first. Returns 0, or -2 without a database.
     */
    public int fetchArticles(ArrayList<Article> out) {
        final Database db = getDatabase();
        if (db == null) {
            return -2;
        }
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT id, title, perex, img, catname, catcolor, layout, "
                + "photos, flags, date, lastdate, updated, link FROM saved ORDER BY saved DESC", null)) {
            while (c.moveToNext()) {
                out.add(new Article(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), c.getLong(9), c.getLong(10),
                        c.getLong(11), c.getString(12)));
            }
        }
        return 0;
    }

    private static File savedFile(Context context, int articleId) {
        return new File(new File(context.getFilesDir(), "saved"), Integer.toString(articleId));
    }

    /**
     * Article.saveToFile can't write null strings; the copy has empty ones instead.
     */
    private static Article fileCopy(Article a) {
        final Article copy = new Article(a.getArticleId(), nz(a.getTitle()), nz(a.getPerex()), nz(a.getImg()),
                nz(a.getCategoryName()), a.getCategoryColor(), a.getLayout(), a.getPhotoCount(), a.getFlags(),
                a.getDate(), a.getLastDate(), a.getUpdated(), a.getLink());
        copy.setAuthor(nz(a.getAuthor()));
        copy.setSummary(nz(a.getSummary()));
        copy.setVideoUrl(nz(a.getVideoUrl()));
        copy.setExtraInfo(nz(a.getExtraInfo()));
        copy.setMainVideoId(a.getMainVideoId());
        copy.setDiscussionId(a.getDiscussionId());
        copy.setCommentCount(a.getCommentCount());
        copy.setContent(a.getContent());
        copy.setGallery(a.getGallery());
        copy.setVideos(a.getVideos());
        copy.setSubArticles(a.getSubArticles());
        copy.setRelatedArticles(a.getRelatedArticles());
        copy.setFeed(a.getFeed());
        copy.setAttachment(a.getAttachment());
        return copy;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------------------------------------
    // offline download

    /**
     * The running offline download, or null.
     */
    public synchronized DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public synchronized boolean isDownloading() {
        return downloadTask != null;
    }

    /**
     * Starts downloading the home page and every category with their articles for offline
     * reading; progress goes to the MainActivity given.
     */
    public synchronized void startDownload(Activity activity) {
        if (downloadTask == null) {
            downloadTask = new DownloadTask();
            if (activity instanceof MainActivity) {
                downloadTask.attach((MainActivity) activity);
            }
            downloadTask.start();
        }
    }

    public synchronized void stopDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    private synchronized void downloadFinished(DownloadTask task) {
        if (downloadTask == task) {
            downloadTask = null;
        }
    }

    /**
     * Background download of the first list page of the home page and of each category, and of
     * every article on them. The answers land in the request cache. It reports to the attached
     * MainActivity: progress in percent, a refresh of each finished tab, and the end.
     */
    public class DownloadTask extends Thread {
        private WeakReference<MainActivity> activityRef = new WeakReference<>(null);
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean paused;
        private volatile boolean cancelled;

        public void attach(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Pauses (the activity goes to the background) or resumes the download; the activity is
         * attached again for the progress.
         */
        public synchronized void setPaused(Activity activity, boolean paused) {
            if (activity instanceof MainActivity) {
                attach((MainActivity) activity);
            }
            this.paused = paused;
            notifyAll();
        }

        synchronized void cancel() {
            cancelled = true;
            notifyAll();
        }

        private synchronized boolean waitWhilePaused() {
            while (paused && !cancelled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return !cancelled;
        }

        @Override
        public void run() {
            report(activity -> activity.updateOfflineProgress());
            final ArrayList<Integer> targets = new ArrayList<>();
            targets.add(0);
            // The same categories, in the same order, as the tabs after the home tab.
            for (Category category : categoryStore.getCategories()) {
                if (category.getVisible()) {
                    targets.add(category.getCategoryId());
                }
            }
            for (int i = 0; i < targets.size() && waitWhilePaused(); i++) {
                final ArrayList<Article> articles = new ArrayList<>();
                if (loadArticles(targets.get(i), 0, articles) == 0) {
                    for (Article article : articles) {
                        if (!waitWhilePaused()) {
                            break;
                        }
                        get("/article/" + article.getArticleId(), new Object[1]);
                    }
                }
                if (cancelled) {
                    break;
                }
                final int position = i;
                final int percent = (i + 1) * 100 / targets.size();
                report(activity -> {
                    activity.setOfflineProgress(percent, true);
                    if (position == 0) {
                        activity.refreshHomeFragment();
                    } else {
                        activity.refreshFragment(position);
                    }
                });
            }
            downloadFinished(this);
            report(activity -> activity.updateOfflineProgress());
        }

        private void report(final Report report) {
            handler.post(() -> {
                final MainActivity activity = activityRef.get();
                if (activity != null && !activity.isFinishing()) {
                    report.to(activity);
                }
            });
        }
    }

    private interface Report {
        void to(MainActivity activity);
    }

    // ---------------------------------------------------------------------------------------------
    // discussion

    /**
     * Loads the comments of a discussion (GET /discussion/{id}) with the votes
     * (/discussion/{id}/votes), replies placed under their parents.
     */
    public int loadDiscussion(Discussion discussion) {
        final Object[] result = new Object[1];
        int code = get("/discussion/" + discussion.getId(), result);
        if (code != 0) {
            return code;
        }
        try {
            final JSONArray array = ((JSONObject) result[0]).getJSONArray("comments");
            final ArrayList<Comment> all = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                all.add(Comment.fromJson(array.getJSONObject(i)));
            }
            final JSONArray votes = getList("/discussion/" + discussion.getId() + "/votes");
            final String userId = LoginManager.getUserId();
            for (int i = 0; i < votes.length(); i++) {
                final JSONObject vote = votes.getJSONObject(i);
                for (Comment comment : all) {
                    if (comment.id == vote.optInt("comment")) {
                        comment.votes += vote.optInt("vote");
                        if (userId != null && userId.equals(vote.optString("userid"))) {
                            comment.userVote = vote.optInt("vote");
                        }
                    }
                }
            }
            final ArrayList<Comment> ordered = new ArrayList<>();
            addThread(all, 0, 0, ordered);
            discussion.getComments().clear();
            discussion.getComments().addAll(ordered);
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Appends the replies to parentId, each followed by its own replies, oldest first. Levels
     * stop at 2.
     */
    private static void addThread(ArrayList<Comment> all, int parentId, int level, ArrayList<Comment> out) {
        for (Comment comment : all) {
            if (comment.parentId == parentId && comment.id != parentId) {
                comment.level = Math.min(level, 2);
                out.add(comment);
                addThread(all, comment.id, level + 1, out);
            }
        }
    }

    /**
     * Posts a new comment of the signed-in user; parentId 0 for a top-level one.
     */
    public int sendComment(int discussionId, int parentId, String text) {
        try {
            final JSONObject body = new JSONObject();
            body.put("parent", parentId);
            body.put("text", text);
            body.put("author", LoginManager.getUserName());
            body.put("userid", LoginManager.getUserId());
            body.put("time", System.currentTimeMillis() / 1000L);
            return post("/discussion/" + discussionId, body, new Object[1]);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Replaces the text of the user's comment.
     */
    public int editComment(int discussionId, int commentId, String text) {
        try {
            final JSONObject body = new JSONObject();
            body.put("id", commentId);
            body.put("text", text);
            return post("/discussion/" + discussionId, body, new Object[1]);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Sets the user's vote on a comment: 1 gives it, 0 takes it back; one vote per user and comment.
     */
    public int rateComment(int discussionId, int commentId, int vote) {
        try {
            final String path = "/discussion/" + discussionId + "/votes";
            final String id = commentId + ":" + LoginManager.getUserId();
            final JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("comment", commentId);
            body.put("userid", LoginManager.getUserId());
            body.put("vote", vote);
            return post(path, body, new Object[1]);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Reports a comment with the user's reason; ERROR_ALREADY_REPORTED when this user has already
     * reported it.
     */
    public int reportComment(int discussionId, int commentId, String text) {
        try {
            final String path = "/discussion/" + discussionId + "/reports";
            final String id = commentId + ":" + LoginManager.getUserId();
            final JSONArray reports = getList(path);
            for (int i = 0; i < reports.length(); i++) {
                if (id.equals(reports.getJSONObject(i).optString("id"))) {
                    return ERROR_ALREADY_REPORTED;
                }
            }
            final JSONObject body = new JSONObject();
            body.put("id", id);
            body.put("comment", commentId);
            body.put("userid", LoginManager.getUserId());
            body.put("text", text);
            return post(path, body, new Object[1]);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * The array a path serves (directly or under a known key); empty when there is none yet.
     */
    private static JSONArray getList(String path) throws Exception {
        final Object[] result = new Object[1];
        final int code = call(new Request.Builder().url(getServerUrl() + path).build(), result);
        if (code == 404) {
            return new JSONArray();
        }
        if (code != 0) {
            throw new IOException("HTTP " + code);
        }
        if (result[0] instanceof JSONArray) {
            return (JSONArray) result[0];
        }
        final JSONObject json = (JSONObject) result[0];
        final JSONArray names = json.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            final JSONArray array = json.optJSONArray(names.getString(i));
            if (array != null) {
                return array;
            }
        }
        return new JSONArray();
    }

    // ---------------------------------------------------------------------------------------------
    // live feeds

    /**
     * Reads the feed's title, commentators (filters) and flags (GET /feed/{id}/info).
     */
    public int refreshFeed(Feed feed) {
        final Object[] result = new Object[1];
        int code = get("/feed/" + feed.getId() + "/info", result);
        if (code != 0) {
            return code;
        }
        try {
            final JSONObject json = (JSONObject) result[0];
            if (json.has("title")) {
                feed.setTitle(json.getString("title"));
            }
            final ArrayList<Feed.Channel> channels = new ArrayList<>();
            final JSONArray commentators = json.optJSONArray("commentators");
            for (int i = 0; commentators != null && i < commentators.length(); i++) {
                final Feed.Channel channel = Feed.Channel.fromJson(commentators.optJSONObject(i));
                if (channel != null) {
                    channels.add(channel);
                }
            }
            feed.setFilters(channels);
            final ArrayList<Feed.Notice> notices = new ArrayList<>();
            final JSONArray flags = json.optJSONArray("flags");
            for (int i = 0; flags != null && i < flags.length(); i++) {
                final Feed.Notice notice = Feed.Notice.fromJson(flags.optJSONObject(i));
                if (notice != null) {
                    notices.add(notice);
                }
            }
            feed.setCategories(notices);
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Appends a page (from 1) of the feed's posts (GET /feed/{id}?page=&count=[&flag=][&commentator=],
     * page from 0 on the server); with a flag or commentator the server pages the posts that have
     * them.
     */
    public int loadFeedPage(Feed feed, int page, ArrayList<Feed.Post> out, Feed.Notice flag, Feed.Channel commentator) {
        final Object[] result = new Object[1];
        int code = get("/feed/" + feed.getId() + "?page=" + Math.max(0, page - 1) + "&count=" + FEED_PAGE_SIZE
                + (flag != null ? "&flag=" + Uri.encode(flag.getId()) : "")
                + (commentator != null ? "&commentator=" + commentator.getId() : ""), result);
        if (code != 0) {
            return code;
        }
        try {
            final JSONArray posts = ((JSONObject) result[0]).getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                final Feed.Post post = Feed.Post.fromJson(posts.optJSONObject(i), feed.getTitle());
                if (post != null) {
                    out.add(post);
                }
            }
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // issues (e-paper)

    public synchronized Issue findIssue(String id) {
        return issues.get(id);
    }

    /**
     * The first issues of the list (GET /issues?offset=0&count=). refresh drops the issues known
     * before.
     */
    public int loadIssues(boolean refresh, ArrayList<Issue> out, Context context) {
        if (refresh) {
            synchronized (this) {
                issues.clear();
            }
        }
        return loadMoreIssues(0, ISSUE_PAGE_SIZE, out, context);
    }

    /**
     * Appends count issues from offset (GET /issues?offset=&count=); downloaded ones are marked.
     */
    public int loadMoreIssues(int offset, int count, ArrayList<Issue> out, Context context) {
        final Object[] result = new Object[1];
        int code = get("/issues?offset=" + offset + "&count=" + count, result);
        if (code != 0) {
            return code;
        }
        try {
            final JSONArray array = ((JSONObject) result[0]).getJSONArray("issues");
            for (int i = 0; i < array.length(); i++) {
                final Issue parsed = parseIssue(array.getJSONObject(i));
                final File info = new File(issueDir(context, parsed.getId()), "info.json");
                if (info.exists()) {
                    final JSONObject saved = new JSONObject(HttpClient.readFile(info));
                    parsed.setDownloaded(true);
                    parsed.setCurrentPage(saved.optInt("page"));
                    parsed.setLastRead(saved.optLong("lastread"));
                }
                synchronized (this) {
                    final Issue known = issues.get(parsed.getId());
                    if (known != null) {
                        out.add(known);
                    } else {
                        issues.put(parsed.getId(), parsed);
                        out.add(parsed);
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Issue keys: id, title, subtitle, url, img, date (seconds), pages.
     */
    private static Issue parseIssue(JSONObject json) throws Exception {
        final Issue issue = new Issue(json.getString("id"));
        issue.setTitle(json.optString("title"));
        issue.subtitle = json.optString("subtitle");
        issue.url = json.optString("url");
        issue.imageUrl = json.optString("img");
        issue.date = json.optLong("date") * 1000L;
        issue.setPageCount(json.optInt("pages"));
        return issue;
    }

    /**
     * The downloaded issues, last read first.
     */
    public ArrayList<Issue> loadSavedIssues(Context context) {
        final ArrayList<Issue> list = new ArrayList<>();
        final File[] dirs = new File(context.getFilesDir(), "iss").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                final File info = new File(dir, "info.json");
                if (!info.exists()) {
                    continue;
                }
                try {
                    final JSONObject json = new JSONObject(HttpClient.readFile(info));
                    final Issue issue = parseIssue(json);
                    issue.setDownloaded(true);
                    issue.setCurrentPage(json.optInt("page"));
                    issue.setLastRead(json.optLong("lastread"));
                    list.add(issue);
                } catch (Exception ignored) {
                }
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.getLastRead(), a.getLastRead()));
        return list;
    }

    public synchronized void setDownloading(Issue issue, boolean downloading) {
        if (downloading) {
            downloadingIssues.add(issue.getId());
        } else {
            downloadingIssues.remove(issue.getId());
        }
    }

    /**
     * Downloads the pages of an issue (GET /issue/{id} gives "pages", the page image URLs) into
     * files/iss/{id}/{page index}, each gzip-compressed, and marks the issue downloaded.
     */
    public int downloadIssue(Issue issue, Context context) {
        final Object[] result = new Object[1];
        int code = get("/issue/" + issue.getId(), result);
        if (code != 0) {
            return code;
        }
        try {
            final JSONObject json = (JSONObject) result[0];
            final JSONArray pages = json.getJSONArray("pages");
            final File dir = issueDir(context, issue.getId());
            dir.mkdirs();
            for (int i = 0; i < pages.length(); i++) {
                synchronized (this) {
                    if (!downloadingIssues.contains(issue.getId())) {
                        return -2;
                    }
                }
                final Request request = new Request.Builder().url(pages.getString(i)).build();
                try (Response response = HttpClient.getClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        return response.code();
                    }
                    try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, Integer.toString(i))))) {
                        out.write(response.body().bytes());
                    }
                } catch (IOException e) {
                    return -3;
                }
                issue.setProgress((i + 1) * 100 / pages.length(), true);
            }
            issue.setPageCount(pages.length());
            issue.setDownloaded(true);
            writeIssueInfo(issue, context);
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Removes the downloaded pages of an issue.
     */
    public void deleteIssue(Issue issue) {
        final Context context = App.getContext();
        if (context != null) {
            deleteRecursive(issueDir(context, issue.getId()));
        }
        issue.setDownloaded(false);
    }

    /**
     * The reader opened the issue: remembered as read now.
     */
    public void openIssue(Issue issue, Context context) {
        issue.setLastRead(System.currentTimeMillis());
        writeIssueInfo(issue, context);
    }

    /**
     * The reader closed the issue: its current page is kept for the next opening.
     */
    public void closeIssue(Issue issue, Context context) {
        writeIssueInfo(issue, context);
        final Issue known = findIssue(issue.getId());
        if (known != null && known != issue) {
            known.setCurrentPage(issue.getCurrentPage());
            known.setLastRead(issue.getLastRead());
        }
    }

    private static void writeIssueInfo(Issue issue, Context context) {
        final File dir = issueDir(context, issue.getId());
        if (!dir.isDirectory()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(dir, "info.json"))) {
            final JSONObject json = new JSONObject();
            json.put("id", issue.getId());
            json.put("title", issue.getTitle());
            json.put("subtitle", issue.getSubtitle());
            json.put("url", issue.getUrl());
            json.put("img", issue.getImageUrl());
            json.put("date", issue.getDate() / 1000L);
            json.put("pages", issue.getPageCount());
            json.put("page", issue.getCurrentPage());
            json.put("lastread", issue.getLastRead());
            out.write(json.toString().getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
    }

    private static File issueDir(Context context, String id) {
        return new File(new File(context.getFilesDir(), "iss"), id);
    }

    private static void deleteRecursive(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    // ---------------------------------------------------------------------------------------------
    // live matches

    /**
     * Replaces the list with the live matches (GET /live). Without refresh the matches already
     * loaded are given again.
     */
    public int loadLiveMatches(ArrayList<LiveMatch> out, boolean refresh, Context context) {
        synchronized (this) {
            if (!refresh && !liveMatches.isEmpty()) {
                out.clear();
                out.addAll(liveMatches);
                return 0;
            }
        }
        final Object[] result = new Object[1];
        int code = get("/live", result);
        if (code != 0) {
            return code;
        }
        try {
            final JSONArray array = ((JSONObject) result[0]).getJSONArray("matches");
            final ArrayList<LiveMatch> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject m = array.getJSONObject(i);
                // The list rows show the team names from homeTeam/awayTeam and the match
                // title only as the row's description.
                list.add(new LiveMatch(m.getString("id"), m.optInt("sport"), new Date(m.optLong("time") * 1000L),
                        m.optInt("status"), m.optBoolean("live"), m.optString("tournament"), m.optString("title"),
                        m.optString("home"), m.optString("away"), m.optString("homelogo"),
                        m.optString("awaylogo"), m.optString("homegoals"), m.optString("awaygoals"),
                        m.optString("note"), m.optString("venue"), m.optString("competition")));
                list.get(i).postponed = m.optBoolean("postponed");
            }
            synchronized (this) {
                liveMatches.clear();
                liveMatches.addAll(list);
            }
            out.clear();
            out.addAll(list);
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Tells the server that this device wants (or no longer wants) a reminder of the match
     * (POST /live/reminders).
     */
    public int setMatchReminder(String matchId, boolean notify, Context context) {
        try {
            final JSONObject body = new JSONObject();
            body.put("id", matchId);
            body.put("notify", notify);
            body.put("token", OnboardingTracker.getPushToken(context));
            return post("/live/reminders", body, new Object[1]);
        } catch (Exception e) {
            return -2;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // galleries and boxes

    /**
     * Makes sure the gallery has all its photos: loads them (GET /gallery/{id}?user=) unless it
     * already has them or they were loaded before. A locked gallery is always asked for: the
     * server's answer for the signed-in user's subscription tells whether it stays locked.
     */
    public int cacheGallery(PhotoGallery gallery) {
        if (!gallery.isLocked() && gallery.getItemCount() > 0 && gallery.getItemCount() >= gallery.getPhotoCount()) {
            return 0;
        }
        JSONObject json;
        synchronized (this) {
            json = galleries.get(gallery.getId());
        }
        if (json == null || gallery.isLocked()) {
            final Object[] result = new Object[1];
            int code = get("/gallery/" + gallery.getId()
                    + (LoginManager.isLoggedIn() ? "?user=" + Uri.encode(LoginManager.getUserId()) : ""), result);
            if (code != 0) {
                return code;
            }
            json = (JSONObject) result[0];
            synchronized (this) {
                galleries.put(gallery.getId(), json);
            }
        }
        return gallery.updateFromJson(json);
    }

    /**
     * The HTML page of a web box (GET {box path}, key "html"); empty when it can't be had.
     */
    public String renderBox(WebBox box) {
        final Object[] result = new Object[1];
        if (box == null || get(box.getPath(), result) != 0 || !(result[0] instanceof JSONObject)) {
            return "";
        }
        return ((JSONObject) result[0]).optString("html");
    }

    // ---------------------------------------------------------------------------------------------
    // user data and database

    /**
     * Deletes what the user keeps on the device: downloaded issues and saved articles.
     */
    public void clearUserData(Context context) {
        deleteRecursive(new File(context.getFilesDir(), "iss"));
        final File ext = context.getExternalFilesDir(null);
        if (ext != null) {
            deleteRecursive(new File(ext, "iss"));
        }
        deleteRecursive(new File(context.getFilesDir(), "saved"));
        final Database db = getDatabase();
        if (db != null) {
            db.getWritableDatabase().delete("saved", null, null);
        }
        synchronized (this) {
            for (Issue issue : issues.values()) {
                issue.setDownloaded(false);
            }
        }
    }

    /**
     * The app database (saved articles, request cache); null before the app has a context.
     */
    public synchronized Database getDatabase() {
        if (database == null && App.getContext() != null) {
            database = new Database(App.getContext());
        }
        return database;
    }

    /**
     * Tables: saved (saved articles) and cache (answers of GET requests by path).
     */
    public static class Database extends SQLiteOpenHelper {

        public Database(Context context) {
            super(context.getApplicationContext(), "isport.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE saved (id INTEGER PRIMARY KEY, title TEXT, perex TEXT, img TEXT, "
                    + "catname TEXT, catcolor INTEGER, layout INTEGER, flags INTEGER, photos INTEGER, "
                    + "date INTEGER, lastdate INTEGER, updated INTEGER, link TEXT, saved INTEGER)");
            db.execSQL("CREATE TABLE cache (path TEXT PRIMARY KEY, body TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Empties the request cache; saved articles stay.
         */
        public void clear() {
            getWritableDatabase().delete("cache", null, null);
        }

        void put(String path, String body) {
            final ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("body", body);
            values.put("time", System.currentTimeMillis());
            getWritableDatabase().insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }

        String find(String path) {
            try (Cursor c = getReadableDatabase().rawQuery("SELECT body FROM cache WHERE path = ?", new String[]{path})) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    /**
     * GETs a JSON object or array from the server into result[0]. Returns 0, the HTTP status, -3
     * when the server cannot be reached or -4 when the body is no JSON. Answers are kept in the
     * cache table; without a connection the kept answer is given.
     */
    static int get(String path, Object[] result) {
        final String[] body = new String[1];
        int code = call(new Request.Builder().url(getServerUrl() + path).build(), result, body);
        final Database db = getInstance().getDatabase();
        try {
            if (code == 0 && db != null) {
                db.put(path, body[0]);
            } else if (code == -3 && db != null) {
                final String cached = db.find(path);
                if (cached != null) {
                    code = parse(cached, result);
                }
            }
        } catch (Exception ignored) {
            // the cache is only a help
        }
        return code;
    }

    /**
     * POSTs a JSON object to the server; the answer, if any, lands in result[0].
     */
    static int post(String path, JSONObject body, Object[] result) {
        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
        return call(new Request.Builder().url(getServerUrl() + path).post(requestBody).build(), result);
    }

    private static int call(Request request, Object[] result) {
        return call(request, result, new String[1]);
    }

    private static int call(Request request, Object[] result, String[] body) {
        try (Response response = HttpClient.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return response.code();
            }
            body[0] = response.body().string();
        } catch (IOException e) {
            return -3;
        } catch (Exception e) {
            return -2;
        }
        return parse(body[0], result);
    }

    private static int parse(String text, Object[] result) {
        try {
            final String trimmed = text.trim();
            if (trimmed.isEmpty()) {
                result[0] = null;
            } else if (trimmed.startsWith("[")) {
                result[0] = new JSONArray(trimmed);
            } else {
                result[0] = new JSONObject(trimmed);
            }
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }
}
