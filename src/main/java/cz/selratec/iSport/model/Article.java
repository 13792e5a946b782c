/*
 * Holds one news article: its text, image URLs, author, type and an optional photo gallery and
 * video lists, and it can be passed between components as a Parcelable. Values come from the
 * constructor or from setters, and getDisplayTitle picks the headline when there is one and the
 * title otherwise. The parcel constructor reads fields in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package cz.selratec.iSport.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class Article implements Parcelable {
	/**
	 * Byte codes stored in the type field.
	 */
	public static byte TYPE_STANDARD = 0;
	public static byte TYPE_VIDEO = 1; 
	public static byte TYPE_GALLERY = 2;
	
	private String articleId;
	private String title;
	private String headline;
	private PhotoGallery photoGallery;
	private String date;
	private String perex;
	private String subtitle = null;
	private String imageUrl;
	private String secondaryImageUrl;
	private String author;
	private byte type;
	
	private ArrayList<String> videoUrls;
	private ArrayList<String> videoThumbUrls;
	
	/**
	 * Carried alongside the text date string, and both travel through the parcel.
	 */
	private long timestamp;
	
	public Article(String articleId) {
		this.articleId = articleId;
	}
	
	public Article(String articleId, String title, String headline, String perex, String date, String imageUrl, byte type, long timestamp) {
		this.articleId = articleId;
		this.title = title;
		this.headline = headline;
		this.perex = perex;
		this.date = date;
		this.imageUrl = imageUrl;
		this.type = type;
		this.timestamp = timestamp;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public String getArticleId() {
		return articleId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getPerex() {
		return perex;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public byte getType() {
		return type;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setPhotoGallery(PhotoGallery photoGallery) {
		this.photoGallery = photoGallery;
	}
	
	public boolean hasPhotoGallery() {
		return this.photoGallery != null;
	}
	
	public PhotoGallery getPhotoGallery() {
		return photoGallery;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	/**
	 * Both lists are kept as given and paired by index; hasVideos looks only at videoUrls.
	 */
	public void setVideos(ArrayList<String> videoUrls, ArrayList<String> videoThumbUrls) {
		this.videoUrls = videoUrls;
		this.videoThumbUrls = videoThumbUrls;
	}
	
	public boolean hasVideos() {
		return videoUrls != null && videoUrls.size() > 0;
	}
	
	public ArrayList<String> getVideoUrls() {
		return videoUrls;
	}
	
	public ArrayList<String> getVideoThumbUrls() {
		return videoThumbUrls;
	}	
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setPerex(String perex) {
		this.perex = perex;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setImageUrl(String url) {
		this.imageUrl = url;
	}
	
	public void setHeadline(String headline) {
		this.headline = headline;
	}
	
	/**
	 * A null or empty headline falls back to the title, so headline "" with title "Derby" gives
	 * "Derby".
	 */
	public String getDisplayTitle() {
		return TextUtils.isEmpty(headline) ? title : headline;
	}
	
	public void setSecondaryImageUrl(String imageUrl) {
		this.secondaryImageUrl = imageUrl;
	}
	
	public String getSecondaryImageUrl() {
		return secondaryImageUrl;
	}
	
	/* Implementace Parcelable */

	public static final Parcelable.Creator<Article> CREATOR = new Creator<Article>() {
		@Override
		public Article createFromParcel(Parcel source) {
			return new Article(source);
		}
        @Override
        public Article[] newArray(int size) {
                return new Article[size];
        }
	};
	
	/**
	 * Reads the strings, then the timestamp, then the type, matching writeToParcel; subtitle,
	 * photoGallery and the video lists are not in the parcel, so a copy rebuilt here has them
	 * null.
	 */
	protected Article(Parcel in) {
		articleId = in.readString();
		title = in.readString();
		headline = in.readString();
		date = in.readString();
		perex = in.readString();
		imageUrl = in.readString();
        secondaryImageUrl = in.readString();
		author = in.readString();
		timestamp = in.readLong();
		type = in.readByte();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(articleId);
		out.writeString(title);
		out.writeString(headline);
		out.writeString(date);
		out.writeString(perex);
		out.writeString(imageUrl);
		out.writeString(secondaryImageUrl);
		out.writeString(author);
		out.writeLong(timestamp);
		out.writeByte(type);
	}	
}
