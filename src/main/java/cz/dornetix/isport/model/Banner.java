/*
 * Immutable banner carrying an image URL, a click-through URL and a pixel size, built from JSON or
 * restored from a Parcel.
 */
package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Banner implements Parcelable {
    public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };
    public final String imageUrl, linkUrl;
    public final int width, height;

    public Banner(int w, int h, String img, String url) {
        width = w;
        height = h;
        imageUrl = img;
        linkUrl = url;
    }

    /**
     * A null object, or a missing "img" or "url", returns null. If either size is missing or 0,
     * both fall back to 640x259, so w=300, h=0 gives 640x259.
     */
    public static Banner fromJson(JSONObject json) {
        try {
            if (json != null) {
                String img = json.getString("img");
                String url = json.getString("url");
                int w = json.optInt("w");
                int h = json.optInt("h");
                if (w == 0 || h == 0) {
                    w = 640;
                    h = 259;
                }
                return new Banner(w, h, img, url);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: width, height, image URL, link URL.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(imageUrl);
        dest.writeString(linkUrl);
    }

    public Banner(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        imageUrl = in.readString();
        linkUrl = in.readString();
    }
}
