/*
 * Parcelable holder of a single link string, so the box can travel in Intents and bundles.
 */
package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Betting-odds box of a category page: the link it opens.
 */
public class BetBox implements Parcelable {
    public final String url;

    public BetBox(String url) {
        this.url = url;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public BetBox(Parcel in) {
        // Reads the one string that writeToParcel wrote, so a null url comes back as null.
        url = in.readString();
    }

    public static final Parcelable.Creator<BetBox> CREATOR = new Parcelable.Creator<BetBox>() {
        public BetBox createFromParcel(Parcel in) {
            return new BetBox(in);
        }

        public BetBox[] newArray(int size) {
            return new BetBox[size];
        }
    };
}
