/*
 * Holds one news article as a mutable model and moves it between server JSON, Android Parcels and
 * a gzip-compressed binary cache file. fromJson fills only the list-level fields. The detail
 * fields (content, gallery, videos, sub and related articles, feed, attachment) are set through
 * setters and dropped again by clearContent. saveToFile and loadFromFile must write and read
 * fields in exactly the same order, and a leading version byte tells loadFromFile which later
 * fields the file holds. writeArticle and readArticle form the shorter record used for nested sub
 * and related articles, and the flags bitmask drives the has/is query methods.
 */
package cz.dornetix.isport.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import attachment.AttachmentInfo;

import cd.ArticleFormat;

import cz.dornetix.isport.App;
import cz.selratec.iSport.R;

import androidx.core.content.ContextCompat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class Article implements Parcelable {
    public final int articleId;
    public int layout;
    public String title, perex, link, summary, content, author, authorImage;
    public String img;
    public String categoryName;
    /**
     * Starts at 0xffd21e1e in the short constructor; resolveColor treats exactly that value as
     * unset and replaces it with the theme color.
     */
    public int categoryColor;
    public int photoCount;
    public int discussionId;
    /**
     * These raw lists hold Article elements; the casts in findArticleInList, saveToFile and
     * loadFromFile depend on that, as videos depends on holding Video elements.
     */
    public ArrayList subArticles;
    public ArrayList relatedArticles;
    public ArrayList videos;
    public AttachmentInfo attachment;
    public PhotoGallery gallery;
    public Feed.Category2 feed;
    public long date;
    public long lastDate;
    public long updated;
    public int commentCount;
    public String extraInfo = null;
    public boolean pinned = false;
    public boolean read = false;
    public String videoUrl;
    public int mainVideoId;
    public boolean premium = false;
    /**
     * Bitmask read by the query methods: bit 1 gallery, 2 multimedia, 4 sponsored, 8 lock.
     * fromJson fills it from the "flag" key, and both binary formats store only its low 16 bits.
     */
    public int flags;

    /**
     * readArticle uses this constructor, so img, author and categoryName start as empty strings
     * rather than null until the stream values are set.
     */
    public Article(int id, int layout) {
        articleId = id;
        this.layout = layout;
        categoryName = "";
        categoryColor = 0xffd21e1e;
        img = "";
        author = "";
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public int getArticleId() {
        return articleId;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean value) {
        read = value;
    }

    public String getArticleIdString() {
        return Integer.toString(articleId);
    }

    public Feed.Category2 getFeed() {
        return feed;
    }

    public void setFeed(Feed.Category2 value) {
        feed = value;
    }

    public AttachmentInfo getAttachment() {
        return attachment;
    }

    public void setAttachment(AttachmentInfo value) {
        attachment = value;
    }

    public boolean getPinned() {
        return pinned;
    }

    public void setPinned(boolean value) {
        pinned = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    /**
     * Joins category and title with ". ", so "News" and "Win" give "News. Win"; a null title
     * becomes the text "null".
     */
    public String getFullTitle() {
        return categoryName + ". " + title;
    }

    public String getPerex() {
        return perex;
    }

    public void setPerex(String value) {
        perex = value;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String value) {
        img = value;
    }

    public final int getMainVideoId() {
        return mainVideoId;
    }

    public void setMainVideoId(int value) {
        mainVideoId = value;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String value) {
        extraInfo = value;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int value) {
        photoCount = value;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int value) {
        layout = value;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long value) {
        date = value;
    }

    public long getLastDate() {
        return lastDate;
    }

    public void setLastDate(long value) {
        lastDate = value;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long value) {
        updated = value;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String value) {
        summary = value;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        content = value;
    }

    public int getCategoryColor() {
        return categoryColor;
    }

    /**
     * Caches on first use: if the color is still the constructor default, it is overwritten with
     * R.color.primary from the given context, and later calls return that stored value.
     */
    public int resolveColor(Context context) {
        if (categoryColor == 0xffd21e1e) {
            categoryColor = ContextCompat.getColor(context, R.color.primary);
        }
        return categoryColor;
    }

    public void setCategoryColor(int value) {
        categoryColor = value;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String value) {
        categoryName = value;
    }

    public void setDiscussionId(int arg) {
        discussionId = arg;
    }

    public int getDiscussionId() {
        return discussionId;
    }

    /**
     * Ids of zero or below mean the article has no discussion.
     */
    public boolean hasDiscussion() {
        return discussionId > 0;
    }

    public void setCommentCount(int arg) {
        commentCount = arg;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String value) {
        author = value;
    }

    public String getAuthorImage() {
        return authorImage;
    }

    public final void setAuthorImage(String value) {
        authorImage = value;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String value) {
        videoUrl = value;
    }

    public String getLink() {
        return link;
    }

    public Video getMainVideo() {
        return findVideoById(mainVideoId);
    }

    public void setPremium(boolean value) {
        premium = value;
    }

    public boolean getPremium() {
        return premium;
    }

    public boolean isLocked() {
        // Either flag bit 8 or any assigned feed marks the article as locked.
        return (flags & 8) != 0 || feed != null;
    }

    public boolean hasLoginLock() {
        // Looks for an HTML comment marker inside the loaded content, so it is false until content
        // has been set and again after clearContent.
        return content != null && content.contains("<!--cnc-login-lock-->");
    }

    public boolean hasPhotoGallery() {
        // The flag bit alone is enough, so list items can report a gallery before the gallery
        // object itself is loaded.
        return (flags & 1) != 0 || (gallery != null && gallery.getPhotoCount() > 0);
    }

    public boolean isSponsored() {
        return (flags & 4) != 0;
    }

    public boolean hasMultimedia() {
        // && binds tighter than ||, so this reads as bit 2 set, or a non-empty videos list.
        return (flags & 2) != 0 || videos != null && videos.size() > 0;
    }

    /**
     * True as soon as any video in the list reports isPaid; a null or empty list gives false.
     */
    public boolean hasLiveVideo() {
        if (videos != null) {
            for (Object video : videos) {
                if (((Video) video).isPaid()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAnyMedia() {
        // getMainVideo only finds a match once videos is loaded, so before that only videoUrl or
        // attachment can make this true.
        return !TextUtils.isEmpty(videoUrl) || getMainVideo() != null || attachment != null;
    }

    public void setVideos(ArrayList value) {
        videos = value;
    }

    public ArrayList getVideos() {
        return videos;
    }

    public void setSubArticles(ArrayList value) {
        subArticles = value;
    }

    public ArrayList getSubArticles() {
        return subArticles;
    }

    public void setRelatedArticles(ArrayList value) {
        relatedArticles = value;
    }

    public ArrayList getRelatedArticles() {
        return relatedArticles;
    }

    public void setGallery(PhotoGallery value) {
        gallery = value;
    }

    public PhotoGallery getGallery() {
        return gallery;
    }

    public Video findVideoById(int id) {
        // An id of zero or below returns null without scanning; otherwise the first video with
        // that id wins.
        if (id > 0 && videos != null) {
            for (Object video : videos) {
                if (((Video) video).getId() == id) {
                    return (Video) video;
                }
            }
        }
        return null;
    }

    public Video findVideoByText(String vidStr) {
        try {
            // Integer.decode also accepts hex and signed forms, so "0x1A" finds video 26; any text
            // that fails to parse gives null instead of throwing.
            return findVideoById(Integer.decode(vidStr));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An id of 0 or a null list returns null; otherwise the first article with the matching id is
     * returned.
     */
    public final Article findArticleInList(int id, ArrayList articles) {
        if (id != 0 && articles != null) {
            for (Object article : articles) {
                if (((Article) article).getArticleId() == id) {
                    return (Article) article;
                }
            }
        }
        return null;
    }

    public Article findRelatedArticle(String textId) {
        try {
            // Unlike findVideoByText, parseInt takes only decimal text, and a parse failure
            // returns null.
            return findArticleInList(Integer.parseInt(textId), relatedArticles);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Drops the heavy detail data while keeping the list-level fields, so the article can stay in
     * a list and later be refilled by loadFromFile or setters.
     */
    public void clearContent() {
        content = null;
        gallery = null;
        videos = null;
        subArticles = null;
        relatedArticles = null;
        attachment = null;
    }

    /**
     * Only "id" and "title" are required: getInt or getString throws when they are missing, and
     * the whole call then returns null. Every other key falls back to the optX defaults.
     */
    public static Article fromJson(JSONObject json) {
        try {
            int id = json.getInt("id");
            String title = json.getString("title");
            String perex = json.optString("perex");
            // The JSON times are in seconds and the model keeps milliseconds, so a value of 90
            // becomes 90000.
            long date = json.optLong("date") * 1000L;
            long lastDate = json.optLong("lastdate") * 1000L;
            long updated = json.optLong("updated") * 1000L;
            String catName = json.optString("catname");
            int photos = json.optInt("photos");
            int flags = json.optInt("flag");
            String link = json.optString("link");
            String catColor = json.optString("catcolor");
            // A missing "magid" gives layout 2.
            int layout = json.optInt("magid", 2);
            String authorImg = json.optString("author_img");
            String img = json.optString("img");
            // The small image variant replaces img only when the app asks for small images and the
            // key is present.
            if (App.useSmallImages() && json.has("img_s")) {
                img = json.getString("img_s");
            }

            // A missing or zero date falls back to the current time, and lastDate then falls back
            // to that date, so neither stays 0.
            if (date == 0) {
                date = System.currentTimeMillis();
            }

            if (lastDate == 0) {
                lastDate = date;
            }

            Article a = new Article(id, title, perex, img, catName,
                    ArticleFormat.parseColor(catColor, R.color.red), layout, photos,
                    flags, date, lastDate, updated, link);
            if (!TextUtils.isEmpty(authorImg)) {
                a.setAuthorImage(authorImg);
            }
            return a;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Used by fromJson; author stays null here, unlike in the short constructor.
     */
    public Article(int id, String title, String perex, String img, String catName, int color, int layout, int photos, int flags, long date, long last, long updated, String link) {
        articleId = id;
        this.title = title;
        this.perex = perex;
        this.img = img;
        categoryName = catName;
        categoryColor = color;
        this.layout = layout;
        photoCount = photos;
        this.flags = flags;
        this.date = date;
        lastDate = last;
        this.updated = updated;
        this.link = link;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Only this subset crosses a
     * Parcel, so content, videos, gallery, feed, attachment and the article lists arrive null.
     */
    public Article(Parcel in) {
        articleId = in.readInt();
        title = in.readString();
        perex = in.readString();
        img = in.readString();
        author = in.readString();
        categoryName = in.readString();
        categoryColor = in.readInt();
        layout = in.readInt();
        flags = in.readInt();
        photoCount = in.readInt();
        date = in.readLong();
        lastDate = in.readLong();
        updated = in.readLong();
        link = in.readString();
        summary = in.readString();
        authorImage = in.readString();
        discussionId = in.readInt();
        commentCount = in.readInt();
        // Booleans travel as single bytes, 1 for true.
        pinned = in.readByte() == 1;
        read = in.readByte() == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The flags parameter hides the field, which is why the field is written as this.flags.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(articleId);
        dest.writeString(title);
        dest.writeString(perex);
        dest.writeString(img);
        dest.writeString(author);
        dest.writeString(categoryName);
        dest.writeInt(categoryColor);
        dest.writeInt(layout);
        dest.writeInt(this.flags);
        dest.writeInt(photoCount);
        dest.writeLong(date);
        dest.writeLong(lastDate);
        dest.writeLong(updated);
        dest.writeString(link);
        dest.writeString(summary);
        dest.writeString(authorImage);
        dest.writeInt(discussionId);
        dest.writeInt(commentCount);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * A date of 0 means there is nothing to show, and null is returned.
     */
    public String formatDate(Context context) {
        if (date != 0) {
            return ArticleFormat.formatDate(date, updated, context);
        }
        return null;
    }

    /**
     * Compact record for nested articles. Layout and photo count are stored as one byte and flags
     * as two, and readArticle reads them back unsigned, so only 0–255 and 0–65535 round-trip; a
     * photo count of 300 comes back as 44.
     */
    public static void writeArticle(Article a, DataOutputStream out) throws IOException {
        out.writeInt(a.getArticleId());
        out.writeByte(a.getLayout());
        out.writeShort(a.getFlags());
        out.writeByte(a.getPhotoCount());
        out.writeLong(a.getDate());
        out.writeLong(a.getLastDate());
        out.writeLong(a.getUpdated());
        out.writeUTF(a.getImg());
        out.writeUTF(a.getTitle());
        out.writeUTF(a.getPerex());
        out.writeUTF(a.getCategoryName());
        out.writeInt(a.getCategoryColor());
    }

    /**
     * Returns true only after every section is written. Any exception, such as an I/O error, ends
     * the write and returns false.
     */
    public static boolean saveToFile(Article a, File dest) {
        try (FileOutputStream file = new FileOutputStream(dest)) {
            OutputStream os = new GZIPOutputStream(file);
            DataOutputStream out = new DataOutputStream(os);

            // loadFromFile compares this byte against its thresholds to decide which of the later
            // fields it may read.
            out.writeByte(7);       // version

            out.writeUTF(a.getTitle());
            out.writeUTF(a.getPerex());
            out.writeUTF(a.getImg());
            out.writeUTF(a.getAuthor());
            out.writeUTF(a.getCategoryName());
            out.writeInt(a.getCategoryColor());
            out.writeShort(a.getLayout());
            out.writeShort(a.getFlags());
            out.writeLong(a.getDate());
            out.writeLong(a.getLastDate());
            out.writeLong(a.getUpdated());
            // The trailing vN notes mark the format version in which a field joined the layout;
            // loadFromFile skips those fields for older files.
            out.writeUTF(a.getSummary()); // v0
            out.writeInt(a.getMainVideoId());
            out.writeUTF(a.getVideoUrl()); // v3
            out.writeUTF(a.getExtraInfo()); // v5
            out.writeInt(a.getDiscussionId()); // v7
            out.writeInt(a.getCommentCount()); // v7

            // Content is stored with an int length prefix. Null is stored as length 0, which
            // loadFromFile reads back as an empty string rather than null.
            String content = a.getContent();
            if (content != null) {
                byte[] b = content.getBytes();
                out.writeInt(b.length);
                out.write(b);
            } else {
                out.writeInt(0);
            }

            PhotoGallery gallery = a.getGallery();
            // A presence byte comes first: 1 followed by the gallery record, or 0 alone.
            if (gallery != null) {
                out.writeByte(1);
                out.writeInt(gallery.getId());
                out.writeShort(gallery.getPhotoCount());
                out.writeShort(gallery.getLock());
                ArrayList items = gallery.getItems();
                int sz = items.size();
                // Item count and the per-item strings follow the gallery header, in the order
                // image, thumb, text.
                out.writeShort(sz);
                for (int i = 0; i < sz; i++) {
                    GalleryItem item = (GalleryItem) items.get(i);
                    out.writeUTF(item.getImage());
                    out.writeUTF(item.getThumb());
                    out.writeUTF(item.getText());
                }
            } else {
                out.writeByte(0);
            }

            ArrayList videos = a.getVideos();
            if (videos != null) {
                int sz = videos.size();
                // The video count is a single byte, and loadFromFile reads it back unsigned.
                out.writeByte(sz);
                for (int i = 0; i < sz; i++) {
                    // If a video cannot be written, the method returns false at once and the
                    // sections after it are never written.
                    if (!Video.writeToStream((Video) videos.get(i), out)) {
                        return false;
                    }
                }
            } else {
                out.writeByte(0);
            }

            ArrayList subArticles = a.getSubArticles();
            if (subArticles != null) {
                int sz = subArticles.size();
                out.writeByte(sz);
                for (int i = 0; i < sz; i++) {
                    writeArticle((Article) subArticles.get(i), out);
                }
            } else {
                out.writeByte(0);
            }

            ArrayList relatedArticles = a.getRelatedArticles();
            if (relatedArticles != null) {
                int sz = relatedArticles.size();
                out.writeByte(sz);
                for (int i = 0; i < sz; i++) {
                    writeArticle((Article) relatedArticles.get(i), out);
                }
            } else {
                out.writeByte(0);
            }

            // v4
            Feed.Category2 feed = a.getFeed();
            if (feed != null) {
                // The feed is written as its id and then its title, or as a lone 0 when there is
                // no feed.
                out.writeInt(feed.id);
                out.writeUTF(feed.title);
            } else {
                out.writeInt(0);
            }

            // v6
            AttachmentInfo attachment = a.getAttachment();
            if (attachment != null) {
                // Presence byte 1, then four strings and the live flag; 0 alone means no
                // attachment.
                out.writeByte(1);
                out.writeUTF(attachment.getTitle());
                out.writeUTF(attachment.getSubtitle());
                out.writeUTF(attachment.getUrl());
                out.writeUTF(attachment.getImage());
                out.writeBoolean(attachment.isLive());
            } else {
                out.writeByte(0);
            }

            // Closing out finishes the gzip stream and writes its trailer before the
            // try-with-resources closes the file.
            out.close();
            os.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Mirror of writeArticle in the same field order, with byte and short values read unsigned.
     */
    public static Article readArticle(DataInputStream in) throws IOException {
        Article art = new Article(in.readInt(), in.readUnsignedByte());
        art.setFlags(in.readUnsignedShort());
        art.setPhotoCount(in.readUnsignedByte());
        art.setDate(in.readLong());
        art.setLastDate(in.readLong());
        art.setUpdated(in.readLong());
        art.setImg(in.readUTF());
        art.setTitle(in.readUTF());
        art.setPerex(in.readUTF());
        art.setCategoryName(in.readUTF());
        art.setCategoryColor(in.readInt());
        return art;
    }

    /**
     * Fills an existing article in place. On any exception it returns false, and fields already
     * read stay changed on the article.
     */
    public static boolean loadFromFile(Article a, File source) {
        try (FileInputStream file = new FileInputStream(source)) {
            GZIPInputStream is = new GZIPInputStream(file);
            DataInputStream in = new DataInputStream(is);
            // The version byte must be read first; it controls the conditional reads below.
            int saveVersion = in.readUnsignedByte();

            a.setTitle(in.readUTF());
            a.setPerex(in.readUTF());
            a.setImg(in.readUTF());
            a.setAuthor(in.readUTF());
            a.setCategoryName(in.readUTF());
            a.setCategoryColor(in.readInt());
            a.setLayout(in.readUnsignedShort());
            a.setFlags(in.readUnsignedShort());
            a.setDate(in.readLong());
            a.setLastDate(in.readLong());
            a.setUpdated(in.readLong());
            a.setSummary(in.readUTF());
            a.setMainVideoId(in.readInt());
            // Files older than the version that added a field do not contain it, and reading it
            // anyway would shift every later value.
            if (saveVersion > 2)
                a.setVideoUrl(in.readUTF());
            if (saveVersion > 4)
                a.setExtraInfo(in.readUTF());
            if (saveVersion > 6) {
                a.setDiscussionId(in.readInt());
                a.setCommentCount(in.readInt());
            }

            // Length prefix written by saveToFile; a prefix of 0 yields an empty content string.
            int sz = in.readInt(); // content size
            byte[] bytes = new byte[sz];
            in.readFully(bytes);
            a.setContent(new String(bytes, StandardCharsets.UTF_8));

            // Gallery presence byte; the stored value 1 reads the same signed or unsigned.
            int sz2 = in.readByte();
            if (sz2 > 0) {
                int id = in.readInt();
                int photos = in.readUnsignedShort();
                int lock = in.readUnsignedShort();
                // The gallery takes the article title. Items are read in stored order image,
                // thumb, text and handed to addSimpleItem with thumb first.
                PhotoGallery gallery = new PhotoGallery(id, a.getTitle(), photos, lock);
                int num = in.readUnsignedShort();
                for (int i = 0; i < num; i++) {
                    String image = in.readUTF();
                    String thumb = in.readUTF();
                    String text = in.readUTF();
                    gallery.addSimpleItem(thumb, image, text);
                }
                a.setGallery(gallery);
            }

            sz2 = in.readUnsignedByte();
            if (sz2 > 0) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < sz2; i++) {
                    // Entries for which readFromStream returns null are skipped, so the list can
                    // be shorter than the stored count.
                    Video vid = Video.readFromStream(in);
                    if (vid != null) {
                        list.add(vid);
                    }
                }
                a.setVideos(list);
            }

            sz2 = in.readUnsignedByte();
            if (sz2 > 0) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < sz2; i++) {
                    list.add(readArticle(in));
                }
                a.setSubArticles(list);
            }

            sz2 = in.readUnsignedByte();
            if (sz2 > 0) {
                ArrayList list = new ArrayList();
                for (int i = 0; i < sz2; i++) {
                    list.add(readArticle(in));
                }
                a.setRelatedArticles(list);
            }

            // Feed id 0 means no feed, and a title follows only a positive id.
            if (saveVersion >= 4) {
                int feedId = in.readInt();
                if (feedId > 0) {
                    String title = in.readUTF();
                    a.setFeed(new Feed.Category2(feedId, title));
                }
            }

            if (saveVersion >= 6) {
                // Attachment presence byte, then title, subtitle, url, image and the live flag, as
                // saveToFile writes them.
                if (in.readUnsignedByte() > 0) {
                    String title = in.readUTF();
                    String subtitle = in.readUTF();
                    String url = in.readUTF();
                    String image = in.readUTF();
                    boolean enabled = in.readBoolean();

                    a.setAttachment(new AttachmentInfo(title, subtitle, url, image, enabled));
                }
            }

            in.close();
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each key is read as a video id through findVideoByText, and keys that match no loaded video
     * are ignored. The try sits inside the loop, so one bad entry does not stop the remaining
     * keys.
     */
    public static void applyVideoJson(Article a, JSONObject json) {
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                Video v = a.findVideoByText(key);
                if (v != null) {
                    Video.applyJson(v, json.getJSONObject(key));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
