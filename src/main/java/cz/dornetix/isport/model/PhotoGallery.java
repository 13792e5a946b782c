package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * items holds GalleryItem and is final, so updates clear and refill it instead of replacing it.
 * photoCount comes from the source and need not equal the item count.
 */
public class PhotoGallery implements Parcelable {
    public final ArrayList items = new ArrayList();
    public final int id;
    public final String title;
    public int photoCount;
    public int lock;

    /**
     * id, photos and items are required, and any failure gives null. lock is 0 when absent, and
     * the title comes from the caller.
     */
    public static PhotoGallery fromJson(JSONObject jSONObject, String str) {
        if (jSONObject == null) {
            return null;
        }
        try {
            int i = jSONObject.getInt("id");
            int i2 = jSONObject.getInt("photos");
            int optInt = jSONObject.optInt("lock");
            PhotoGallery photoGallery = new PhotoGallery(i, str, i2, optInt);
            photoGallery.addItemsFromJson(jSONObject.getJSONArray("items"));
            return photoGallery;
        } catch (Exception unused) {
            return null;
        }
    }

    public void addItem(GalleryItem galleryItem) {
        this.items.add(galleryItem);
    }

    public void addSimpleItem(String str, String str2, String str3) {
        addItem(new GalleryItem(str, str2, str3, 0, 0));
    }

    public void addItemWithSize(String str, String str2, String str3, int i, int i2) {
        addItem(new GalleryItem(str, str2, str3, i, i2));
    }

    // Returns the number of items added
    public int addItemsFromJson(JSONArray jSONArray) throws JSONException {
        // A null array adds nothing and returns 0.
        int i = 0;
        if (jSONArray == null) {
            return 0;
        }
        for (int i2 = 0; i2 < jSONArray.length(); i2++) {
            JSONObject jSONObject = jSONArray.getJSONObject(i2);
            // Missing keys become empty strings and 0 sizes. An element that is not an object
            // throws, and the items added before it stay in place.
            addItemWithSize(jSONObject.optString("thumb"), jSONObject.optString("img"), jSONObject.optString("text"), jSONObject.optInt("w"), jSONObject.optInt("h"));
            i++;
        }
        return i;
    }

    public int getId() {
        return this.id;
    }

    public String getIdText() {
        return Integer.toString(this.id);
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    public GalleryItem getItem(int i) {
        if (i < 0 || i >= this.items.size()) {
            return null;
        }
        return (GalleryItem) this.items.get(i);
    }

    public ArrayList getItems() {
        return this.items;
    }

    public int getItemCount() {
        return this.items.size();
    }

    public int getLock() {
        return this.lock;
    }

    public int getPhotoCount() {
        return this.photoCount;
    }

    public String getTitle() {
        return this.title;
    }

    // Returns 0 on success, -4 if the JSON could not be read (the gallery is then left as it was)
    public int updateFromJson(JSONObject jSONObject) {
        try {
            PhotoGallery parsed = copy();
            parsed.addItemsFromJson(jSONObject.getJSONArray("items"));
            this.photoCount = jSONObject.optInt("photos");
            this.lock = jSONObject.optInt("lock");
            this.items.clear();
            this.items.addAll(parsed.items);
            return 0;
        } catch (Exception unused) {
            return -4;
        }
    }

    /**
     * Only a positive lock counts, so 0 and negative values mean unlocked.
     */
    public boolean isLocked() {
        return this.lock > 0;
    }

    /**
     * Copies only id, title, photo count and lock, so the copy starts with no items.
     */
    public PhotoGallery copy() {
        return new PhotoGallery(this.id, this.title, this.photoCount, this.lock);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Field order must match PhotoGallery(Parcel).
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeInt(this.photoCount);
        parcel.writeInt(this.lock);
        parcel.writeTypedList(this.items);
    }

    public PhotoGallery(int i, String str, int i2, int i3) {
        this.id = i;
        this.title = str;
        this.photoCount = i2;
        this.lock = i3;
    }

    public PhotoGallery(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.photoCount = parcel.readInt();
        this.lock = parcel.readInt();
        // Reads into the existing final list, which is why items is not assigned here.
        parcel.readTypedList(this.items, GalleryItem.CREATOR);
    }

    public static final Creator<PhotoGallery> CREATOR = new Creator<PhotoGallery>() {
        @Override
        public PhotoGallery createFromParcel(Parcel parcel) {
            return new PhotoGallery(parcel);
        }

        @Override
        public PhotoGallery[] newArray(int i) {
            return new PhotoGallery[i];
        }
    };
}
