package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * HTML box of a category page: the server path its content comes from and the height it takes in
 * dp. Api.renderBox turns it into the page shown by WebBoxView.
 */
public class WebBox implements Parcelable {
    public final String path;
    public final int heightDp;

    public WebBox(String path, int heightDp) {
        this.path = path;
        this.heightDp = heightDp;
    }

    public String getPath() {
        return path;
    }

    public int getHeightDp() {
        return heightDp;
    }

    /**
     * Same source and height; false for null.
     */
    public boolean isSameAs(WebBox other) {
        return other != null && TextUtils.equals(path, other.path) && heightDp == other.heightDp;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(heightDp);
    }

    public WebBox(Parcel in) {
        path = in.readString();
        heightDp = in.readInt();
    }

    public static final Parcelable.Creator<WebBox> CREATOR = new Parcelable.Creator<WebBox>() {
        public WebBox createFromParcel(Parcel in) {
            return new WebBox(in);
        }

        public WebBox[] newArray(int size) {
            return new WebBox[size];
        }
    };
}
