/*
 * Models one downloadable issue with its metadata, reading position and download progress.
 * attachProgressBar tags a CirclePercentProgressbar with the issue id and keeps a weak link to it.
 * setProgress later stores the value and redraws the bar on the main thread if the bar still
 * carries this issue's id. Only metadata and reading state are parcelled, while progress, active
 * state and the bar link stay behind. NewestFirstComparator sorts issues by date, latest first.
 */
package cz.dornetix.isport.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import cz.dornetix.isport.ui.CirclePercentProgressbar;

import java.lang.ref.WeakReference;
import java.util.Comparator;

public class Issue implements Parcelable {
    public long lastRead;
    public final String id;
    public String title;
    public String subtitle;
    public String url;
    public String imageUrl;
    public long date;
    public boolean downloaded;
    public int pageCount;
    public int currentPage;
    public int progress;
    public boolean active;
    /**
     * Weak, so holding an Issue does not keep the bar reachable; get() returns null once the bar
     * has been collected.
     */
    public WeakReference progressRef;

    /**
     * setProgress only calls this from a Runnable posted to the main looper.
     */
    public static void updateProgressView(CirclePercentProgressbar circlePercentProgressbar, int percent, boolean animate) {
        circlePercentProgressbar.setProgressPercent(percent, animate);
    }

    public static long getDate(Issue issue) {
        return issue.date;
    }

    public long getLastRead() {
        return this.lastRead;
    }

    public String getTitle() {
        return this.title;
    }

    public String getId() {
        return this.id;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public int getProgress() {
        return this.progress;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public long getDate() {
        return this.date;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isDownloaded() {
        return this.downloaded;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setLastRead(long j) {
        this.lastRead = j;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setDownloaded(boolean z) {
        this.downloaded = z;
    }

    public void setActive(boolean z) {
        this.active = z;
    }

    public void setCurrentPage(int i) {
        this.currentPage = i;
    }

    public void setPageCount(int i) {
        this.pageCount = i;
    }

    // Updates the attached progress bar on the main thread, but only if it still shows this issue
    public void setProgress(int percent, boolean animate) {
        // The value is stored even when no bar is attached, or when the bar has been collected or
        // now shows another issue.
        this.progress = percent;
        WeakReference weakReference = this.progressRef;
        if (weakReference != null) {
            final CirclePercentProgressbar circlePercentProgressbar = (CirclePercentProgressbar) weakReference.get();
            if (circlePercentProgressbar != null) {
                final Object tag = circlePercentProgressbar.getTag();
                if (tag != null) {
                    String taggedId = (String) tag;
                    // attachProgressBar retags a bar whenever another issue claims it. This check
                    // stops a stale issue from drawing into a bar that now carries a different id.
                    if (this.id.equals(taggedId)) {
                        // Posting to the main looper lets this be called from any thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Issue.updateProgressView(circlePercentProgressbar, percent, animate);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Call this before setProgress so that updates reach the bar. It replaces any earlier bar
     * reference and overwrites the bar's tag.
     */
    public void attachProgressBar(CirclePercentProgressbar circlePercentProgressbar) {
        circlePercentProgressbar.setTag(this.id);
        this.progressRef = new WeakReference(circlePercentProgressbar);
    }

    public Issue(String id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match Issue(Parcel); downloaded is written as a byte, 1 for true and 0 for
        // false.
        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.subtitle);
        parcel.writeString(this.url);
        parcel.writeString(this.imageUrl);
        parcel.writeLong(this.date);
        parcel.writeByte(this.downloaded ? (byte) 1 : 0);
        parcel.writeLong(this.lastRead);
        parcel.writeInt(this.pageCount);
        parcel.writeInt(this.currentPage);
    }

    /**
     * progress, active and progressRef are not in the parcel. A rebuilt issue therefore has
     * progress 0, is inactive and has no bar until attachProgressBar runs again.
     */
    public Issue(Parcel parcel) {
        this.id = parcel.readString();
        this.title = parcel.readString();
        this.subtitle = parcel.readString();
        this.url = parcel.readString();
        this.imageUrl = parcel.readString();
        this.date = parcel.readLong();
        this.downloaded = parcel.readByte() != 0;
        this.lastRead = parcel.readLong();
        this.pageCount = parcel.readInt();
        this.currentPage = parcel.readInt();
    }

    public static final Creator<Issue> CREATOR = new Creator<Issue>() {
        @Override
        public Issue createFromParcel(Parcel parcel) {
            return new Issue(parcel);
        }

        @Override
        public Issue[] newArray(int i) {
            return new Issue[i];
        }
    };

    public Issue(String id, String title, String subtitle, String url, String imageUrl, long date) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.imageUrl = imageUrl;
        this.date = date;
    }

    public void setImageUrl(String str) {
        this.imageUrl = str;
    }

    public void setDate(long j) {
        this.date = j;
    }

    // Orders issues by date, newest first
    public static class NewestFirstComparator implements Comparator<Issue> {
        public int compareNewestFirst(Issue issue, Issue issue2) {
            // The arguments are swapped so that larger dates sort first. With dates 100 and 200,
            // compare(older, newer) returns Long.compare(200, 100) = 1, which places the older
            // issue after.
            return Long.compare(Issue.getDate(issue2), Issue.getDate(issue));
        }

        @Override
        public int compare(Issue issue, Issue issue2) {
            return compareNewestFirst(issue, issue2);
        }
    }
}
