/*
 * Holds the fields of a video ad item so they can be passed between Android components in a
 * Parcel. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them. CREATOR lets Android rebuild single instances and typed arrays from a parcel.
 */
package cz.dornetix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class VideoAd implements Parcelable {

    public long timeOffset;
    /**
     * The only constructor overwrites this default with the value read from the parcel.
     */
    public long displayDuration = 7_000;

    public String id;
    public String url;
    public String imageUrl;
    public String videoUrl;
    public String posterUrl;
    public String clickUrl;
    public String trackingUrl;
    public String description;
    public String category;
    public String source;
    public String language;
    /**
     * A raw list that writeToParcel writes as a string list, so it must hold only Strings.
     */
    public ArrayList tags = new ArrayList();

    /**
     * Reads must match writeToParcel in order and type; moving or adding a field on one side
     * shifts every later value.
     */
    public VideoAd(Parcel in) {
        id = in.readString();
        url = in.readString();
        imageUrl = in.readString();
        videoUrl = in.readString();
        posterUrl = in.readString();
        clickUrl = in.readString();
        trackingUrl = in.readString();
        description = in.readString();
        category = in.readString();
        source = in.readString();
        language = in.readString();
        timeOffset = in.readLong();
        displayDuration = in.readLong();
        // Throws NullPointerException if the parcel stored a null tags list.
        this.tags = Objects.requireNonNull(in.createStringArrayList());
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public long getDisplayDuration() {
        return displayDuration;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        // Zero, because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeString(videoUrl);
        dest.writeString(posterUrl);
        dest.writeString(clickUrl);
        dest.writeString(trackingUrl);
        dest.writeString(description);
        dest.writeString(category);
        dest.writeString(source);
        dest.writeString(language);
        dest.writeLong(timeOffset);
        dest.writeLong(displayDuration);
        dest.writeStringList(this.tags);
    }

    /**
     * Parcelable requires this field to rebuild objects and arrays.
     */
    public static final Creator<VideoAd> CREATOR = new Creator<VideoAd>() {
        @Override
        public VideoAd createFromParcel(Parcel in) {
            return new VideoAd(in);
        }

        @Override
        public VideoAd[] newArray(int size) {
            return new VideoAd[size];
        }
    };
}
