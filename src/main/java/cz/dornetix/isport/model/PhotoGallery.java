/*
 * Holds a photo gallery: its id, title, declared photo count, lock value and a list of GalleryItem
 * entries. fromJson builds a gallery from a JSON object, and updateFromJson later refreshes counts
 * and items from a newer one. The items are replaced only after the new ones have parsed.
 * photoCount comes from the JSON and can differ from getItemCount, which counts the loaded items.
 * The gallery travels between components as a Parcelable, with its items written as a typed list.
 */
package cz.dornetix.isport.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGallery implements Parcelable {
    /**
     * Final, so the list is only cleared and refilled, never swapped; getItems hands out this same
     * live list.
     */
    public final ArrayList items = new ArrayList();
    public final int id;
    public final String title;
    public int photoCount;
    public int lock;

    /**
     * id, photos and items are required, and lock defaults to 0. Any failure returns null instead
     * of a partly built gallery.
     */
    public static PhotoGallery fromJson(JSONObject json, String title) {
        if (json == null) {
            return null;
        }
        try {
            int id = json.getInt("id");
            int photos = json.getInt("photos");
            int lock = json.optInt("lock");
            PhotoGallery photoGallery = new PhotoGallery(id, title, photos, lock);
            photoGallery.addItemsFromJson(json.getJSONArray("items"));
            return photoGallery;
        } catch (Exception unused) {
            return null;
        }
    }

    public void addItem(GalleryItem galleryItem) {
        this.items.add(galleryItem);
    }

    public void addSimpleItem(String thumb, String image, String text) {
        addItem(new GalleryItem(thumb, image, text, 0, 0));
    }

    public void addItemWithSize(String thumb, String image, String text, int width, int height) {
        addItem(new GalleryItem(thumb, image, text, width, height));
    }

    // Returns the number of items added
    public int addItemsFromJson(JSONArray array) throws JSONException {
        // Missing fields become empty strings or 0 through the opt getters, and a null array adds
        // nothing. If an element is not an object, the JSONException escapes and any items added
        // before it stay in the list.
        int count = 0;
        if (array == null) {
            return 0;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            addItemWithSize(json.optString("thumb"), json.optString("img"), json.optString("text"), json.optInt("w"), json.optInt("h"));
            count++;
        }
        return count;
    }

    public int getId() {
        return this.id;
    }

    public String getIdText() {
        return Integer.toString(this.id);
    }

    public GalleryItem getItem(int position) {
        // Any out-of-range position, including every position on an empty gallery, gives null
        // rather than throwing.
        if (position < 0 || position >= this.items.size()) {
            return null;
        }
        return (GalleryItem) this.items.get(position);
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
    public int updateFromJson(JSONObject json) {
        try {
            // Parsing into a fresh empty copy first means a bad or missing items array throws
            // before this gallery changes. Counts and items are therefore updated together or not
            // at all.
            PhotoGallery parsed = copy();
            parsed.addItemsFromJson(json.getJSONArray("items"));
            // A missing photos or lock key resets that value to 0.
            this.photoCount = json.optInt("photos");
            this.lock = json.optInt("lock");
            this.items.clear();
            this.items.addAll(parsed.items);
            return 0;
        } catch (Exception unused) {
            return -4;
        }
    }

    public boolean isLocked() {
        return this.lock > 0;
    }

    /**
     * Copies the id, title, count and lock only; the copy starts with no items.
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
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeInt(this.photoCount);
        parcel.writeInt(this.lock);
        parcel.writeTypedList(this.items);
    }

    public PhotoGallery(int id, String title, int photoCount, int lock) {
        this.id = id;
        this.title = title;
        this.photoCount = photoCount;
        this.lock = lock;
    }

    public PhotoGallery(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.photoCount = parcel.readInt();
        this.lock = parcel.readInt();
        // Fills the list the field initialiser already created. The read order must match
        // writeToParcel.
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
