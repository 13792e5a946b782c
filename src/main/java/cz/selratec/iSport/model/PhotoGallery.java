/*
 * Holds one gallery's data in one of two shapes: the id-only constructor starts an article gallery
 * whose photo, description and thumbnail lists come later through setPhotos, while the
 * four-argument one makes a home-strip entry with title, cover and address and no photos. The
 * lists start empty, so getCount is 0 until setPhotos runs. The class travels through a Parcel,
 * and writeToParcel and the Parcel constructor must keep one field order.
 */
package cz.selratec.iSport.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A photo gallery: of an article (its photos with thumbnails and descriptions, set by the content
 * store) or of the home page's gallery strip (title, cover image and the gallery's address).
 */
public class PhotoGallery implements Parcelable {
	private String id;
	private String title;
	private String imageUrl;
	private String url;
	/**
	 * Field initializers run before any constructor body, so both public constructors and the
	 * Parcel constructor start with empty lists.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private ArrayList<String> descriptions = new ArrayList<String>();
	private ArrayList<String> thumbUrls = new ArrayList<String>();

	public PhotoGallery(String id) {
		this.id = id;
	}

	public PhotoGallery(String id, String title, String imageUrl, String url) {
		this.id = id;
		this.title = title;
		this.imageUrl = imageUrl;
		this.url = url;
	}

	/**
	 * Keeps the given lists themselves, replacing the empty starting ones.
	 */
	public void setPhotos(ArrayList<String> imageUrls, ArrayList<String> descriptions, ArrayList<String> thumbUrls) {
		this.imageUrls = imageUrls;
		this.descriptions = descriptions;
		this.thumbUrls = thumbUrls;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The cover image.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Counts only imageUrls; the description and thumbnail lists are not checked against it.
	 */
	public int getCount() {
		return imageUrls.size();
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public ArrayList<String> getThumbUrls() {
		return thumbUrls;
	}

	public ArrayList<String> getDescriptions() {
		return descriptions;
	}

	/* Implementace Parcelable */

	public static final Parcelable.Creator<PhotoGallery> CREATOR = new Creator<PhotoGallery>() {
		@Override
		public PhotoGallery createFromParcel(Parcel source) {
			return new PhotoGallery(source);
		}

		@Override
		public PhotoGallery[] newArray(int size) {
			return new PhotoGallery[size];
		}
	};

	protected PhotoGallery(Parcel in) {
		id = in.readString();
		title = in.readString();
		imageUrl = in.readString();
		url = in.readString();
		// readStringList fills the lists made by the field initializers, in the order
		// writeToParcel wrote them: images, descriptions, thumbnails.
		in.readStringList(imageUrls);
		in.readStringList(descriptions);
		in.readStringList(thumbUrls);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(title);
		out.writeString(imageUrl);
		out.writeString(url);
		out.writeStringList(imageUrls);
		out.writeStringList(descriptions);
		out.writeStringList(thumbUrls);
	}
}
