/*
 * An immutable photo gallery entry: thumbnail and full image addresses, caption, and pixel width
 * and height. PhotoGallery's addSimpleItem passes 0 for both sizes.
 */
package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GalleryItem implements Parcelable {

    /**
     * PhotoGallery's readTypedList uses this to rebuild each item through GalleryItem(Parcel).
     */
    public static final Creator<GalleryItem> CREATOR = new Creator<GalleryItem>() {
        @Override
        public GalleryItem createFromParcel(Parcel parcel) {
            return new GalleryItem(parcel);
        }

        @Override
        public GalleryItem[] newArray(int i) {
            return new GalleryItem[i];
        }
    };
    public final String image;
    public final String text;
    public final String thumb;
    public final int height;
    public final int width;

    public GalleryItem(String thumb, String image, String text, int width, int height) {
        this.thumb = thumb;
        this.image = image;
        this.text = text;
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getHeight() {
        return this.height;
    }

    public String getImage() {
        return this.image;
    }

    public String getText() {
        return this.text;
    }

    public String getThumb() {
        return this.thumb;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes thumb, image, text, width and height in that order. GalleryItem(Parcel) reads
        // them back in the same order, so the two must change together.
        parcel.writeString(this.thumb);
        parcel.writeString(this.image);
        parcel.writeString(this.text);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
    }

    public GalleryItem(Parcel parcel) {
        this.thumb = parcel.readString();
        this.image = parcel.readString();
        this.text = parcel.readString();
        this.width = parcel.readInt();
        this.height = parcel.readInt();
    }
}
