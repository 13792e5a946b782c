/*
 * Holds one feed of posts together with its filter channels, categories and current page, plus the
 * small JSON-backed types that fill it. Post, Channel, Category2 and Notice each parse one JSON
 * object through a static fromJson. That method returns null when the object is null or a required
 * key is missing or unreadable, so callers must check for null. Posts keep their raw HTML, which
 * buildHtml wraps into a full themed page. A Feed can be passed between Android components as a
 * Parcelable, but only its id, title, page and a slim copy of each post survive the trip.
 */
package cz.dornetix.isport.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.WebView;

import cd.Api;

import cz.selratec.iSport.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Feed implements Parcelable {

    /**
     * Fixed at construction; setters exist for every other feed field but not this one.
     */
    public final int id;
    public String title;
    /**
     * Pages count from 1 by default. setPage replaces the value, and it is parcelled, unlike
     * filters and categories.
     */
    public int page = 1;
    /**
     * Expected to hold Channel objects. hasActiveFilter, findChannel and getActiveFilters cast
     * each element and would throw ClassCastException on anything else.
     */
    public ArrayList filters = new ArrayList<>();
    public ArrayList categories = new ArrayList<>();
    /**
     * Holds Post objects; isEmpty and writeToParcel read it directly.
     */
    public ArrayList posts = new ArrayList<>();

    public Feed(int id, String title) {
        this.id = id;
        this.title = title;
    }

    // Wraps the post's HTML into a styled page using the app's theme colours
    public static String buildHtml(Post post, Context context) {
        String body = Api.formatHtml(post.html, context);
        String bgColor = Api.colorHex(R.color.feed_bg, context);
        String textColor = Api.colorHex(R.color.text_body, context);
        String linkColor = Api.colorHex(R.color.text_red, context);
        // Appends 48 to the colour's hex digits. If colorHex gives six digits, CSS reads the
        // eight-digit result as colour plus alpha, which makes the tap highlight translucent.
        String highlightColor = Api.colorHex(R.color.selector_web, context) + "48";
        // The stylesheet takes link, text and background colours from the theme and zeroes the
        // body margin. It also sets 12pt sans-serif text with 160% line height and breaks long
        // words so they wrap.
        return "<html><head><style type=\"text/css\">* {-webkit-tap-highlight-color:#"
                + highlightColor
                + "}a {color:#"
                + linkColor
                + "}body {margin:0}body {margin:0;font-family:'sans-serif';font-size:12pt;line-height:160%;word-wrap:break-word;color:#"
                + textColor
                + ";}p {margin-bottom:0em}html {background-color:#"
                + bgColor
                + "}</style></head><body>"
                + body
                + "</body></html>";
    }

    public static Feed create(int id, String title) {
        // A null title becomes the empty string, so feeds built here never report a null title;
        // the constructor itself accepts null.
        if (title == null) {
            title = "";
        }
        return new Feed(id, title);
    }

    public static Feed fromCategory(Category2 category2) {
        // Takes the category's id and title; the new feed starts on page 1 with empty lists.
        return new Feed(category2.id, category2.title);
    }

    public boolean hasActiveFilter() {
        // Returns on the first channel whose filter flag is set; an empty filters list gives
        // false.
        Iterator it = this.filters.iterator();

        while(it.hasNext()) {
            Channel channel = (Channel)it.next();
            if (channel.isFilter()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan that returns the first channel with id i, or null when none matches. With
     * duplicate ids, the earliest one in the list wins.
     */
    public Channel findChannel(int i) {
        Iterator it = this.filters.iterator();

        while(it.hasNext()) {
            Channel channel = (Channel)it.next();
            if (Channel.idOf(channel) == i) {
                return channel;
            }
        }

        return null;
    }

    public ArrayList getActiveFilters() {
        // Builds a new list on each call, so changing it does not touch filters. When no channel
        // is active the result is an empty list, not null.
        ArrayList arrayList = new ArrayList();
        Iterator it = this.filters.iterator();

        while(it.hasNext()) {
            Channel channel = (Channel)it.next();
            if (channel.isFilter()) {
                arrayList.add(channel);
            }
        }

        return arrayList;
    }

    /**
     * Returns the live list rather than a copy; callers that modify it change the feed. The other
     * list getters behave the same way.
     */
    public ArrayList getCategories() {
        return this.categories;
    }

    public int getId() {
        return this.id;
    }

    public int getPage() {
        return this.page;
    }

    public ArrayList getPosts() {
        return this.posts;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isEmpty() {
        return this.posts.size() == 0;
    }

    /**
     * Stores the caller's list reference without copying it, so the caller's later changes show up
     * in the feed.
     */
    public void setFilters(ArrayList arrayList) {
        this.filters = arrayList;
    }

    public void setCategories(ArrayList arrayList) {
        this.categories = arrayList;
    }

    public void setPage(int i) {
        this.page = i;
    }

    public void setPosts(ArrayList arrayList) {
        this.posts = arrayList;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Only the id, time and HTML of each post are parcelled
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order must match Feed(Parcel) exactly, because the parcel is read back by
        // position. The post count goes first so the reader knows how many id/time/html groups
        // follow.
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeInt(this.page);
        parcel.writeInt(this.posts.size());
        Iterator it = this.posts.iterator();

        while(it.hasNext()) {
            Post post = (Post)it.next();
            parcel.writeInt(post.id);
            parcel.writeLong(post.time);
            parcel.writeString(post.html);
        }

    }

    /**
     * One feed post built by fromJson or by Feed(Parcel); time and updated hold milliseconds.
     */
    public static class Post {
        public int id;
        public int commentator;
        public long time;
        public long updated;
        public boolean pinned = false;
        public String[] flags;
        public String html;
        public PhotoGallery gallery;
        public ArrayList videos;
        public WeakReference webViewRef;
        public WebView webView;

        /**
         * Compares each flag exactly and case-sensitively; a post with no flag array has no flags.
         */
        public final boolean hasFlag(String str) {
            String[] strArr = this.flags;
            if (strArr == null) {
                return false;
            }
            for (String flag : strArr) {
                if (flag.equals(str)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Requires id, html and time; updated, commentator, flag, image and video are optional.
         * Any exception discards the whole post and yields null, for example a video entry that is
         * not an object.
         */
        public static Post fromJson(JSONObject json, String feedTitle) {
            if (json == null) {
                return null;
            }
            try {
                Post post = new Post();
                post.id = json.getInt("id");
                post.html = json.getString("html");
                // Converts seconds to milliseconds, so 1500 becomes 1500000. A missing updated key
                // reads as 0 and stays 0 after the multiply.
                post.time = json.getLong("time") * 1000;
                post.updated = json.optLong("updated") * 1000;
                post.commentator = json.optInt("commentator");
                JSONArray flagArray = json.optJSONArray("flag");
                if (flagArray != null) {
                    String[] flags = new String[flagArray.length()];
                    for (int i = 0; i < flagArray.length(); i++) {
                        flags[i] = flagArray.getString(i);
                    }
                    post.flags = flags;
                }
                JSONArray imageArray = json.optJSONArray("image");
                if (imageArray != null) {
                    // The gallery gets id -1, lock 0 and a photoCount equal to the image count, so
                    // a post with 3 images yields photoCount 3.
                    PhotoGallery photoGallery = new PhotoGallery(-1, "Online: " + feedTitle + ", Post: " + post.id, imageArray.length(), 0);
                    photoGallery.addItemsFromJson(imageArray);
                    post.gallery = photoGallery;
                }
                JSONArray videoArray = json.optJSONArray("video");
                if (videoArray != null) {
                    ArrayList videos = new ArrayList();
                    for (int i = 0; i < videoArray.length(); i++) {
                        // Entries that Video.parseJson turns into null are skipped, so the videos
                        // list can be shorter than the JSON array.
                        Video video = Video.parseJson(videoArray.getJSONObject(i));
                        if (video != null) {
                            videos.add(video);
                        }
                    }
                    post.videos = videos;
                }
                return post;
            } catch (Exception unused) {
                return null;
            }
        }

        public boolean isCzech() {
            return hasFlag("cz");
        }

        public boolean isImportant() {
            return hasFlag("important");
        }
    }

    /**
     * Immutable; Feed's filter methods treat a channel whose filter flag is set as an active
     * filter.
     */
    public static class Channel {
        public final int id;
        public final String name;
        public final String icon;
        public final boolean filter;

        public Channel(int id, String name, String icon, boolean filter) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.filter = filter;
        }

        public static int idOf(Channel channel) {
            return channel.id;
        }

        /**
         * id, name and icon are required, and a missing filter key reads as false.
         */
        public static Channel fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            try {
                int id = json.getInt("id");
                String name = json.getString("name");
                String icon = json.getString("icon");
                boolean filter = json.optBoolean("filter");
                return new Channel(id, name, icon, filter);
            } catch (Exception unused) {
                return null;
            }
        }

        public int getId() {
            return this.id;
        }

        public String getIcon() {
            return this.icon;
        }

        public String getName() {
            return this.name;
        }

        public boolean isFilter() {
            return this.filter;
        }
    }

    /**
     * What FeedActivity needs to open a feed: its id and name.
     */
    public static class FeedInfo {
        public final int id;
        public final String name;

        public FeedInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Category2 {
        public final int id;
        public final String title;

        public Category2(int id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Both id and title are required; if either is missing the result is null.
         */
        public static Category2 fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            try {
                int id = json.getInt("id");
                String title = json.getString("title");
                return new Category2(id, title);
            } catch (Exception unused) {
                return null;
            }
        }
    }

    public static class Notice {
        public final String id;
        public final String text;

        public Notice(String id, String text) {
            this.id = id;
            this.text = text;
        }

        /**
         * Returns null rather than throwing, like the other parsers; this id is read as a string,
         * not an int.
         */
        public static Notice fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            try {
                String id = json.getString("id");
                String text = json.getString("text");
                return new Notice(id, text);
            } catch (Exception unused) {
                return null;
            }
        }

        public String getId() {
            return this.id;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * Reads fields in the order writeToParcel wrote them. Restored posts carry only id, time and
     * html, with every other Post field at its default. Filters and categories come back as the
     * empty lists from the field initialisers.
     */
    public Feed(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.page = parcel.readInt();
        ArrayList arrayList = new ArrayList();
        int readInt = parcel.readInt();

        for(int i = 0; i < readInt; ++i) {
            Post post = new Post();
            post.id = parcel.readInt();
            post.time = parcel.readLong();
            post.html = parcel.readString();
            arrayList.add(post);
        }

        this.posts = arrayList;
    }

    /**
     * Android calls this to rebuild a Feed, or an array of Feeds, from a parcel through
     * Feed(Parcel).
     */
    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel parcel) {
            return new Feed(parcel);
        }

        @Override
        public Feed[] newArray(int i) {
            return new Feed[i];
        }
    };

}
