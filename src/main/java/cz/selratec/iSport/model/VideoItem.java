/*
 * Holds one video's id, title, cover image and address for the home page's video strip; only the
 * title and image can be read.
 */
package cz.selratec.iSport.model;

/**
 * A video of the home page's video strip.
 */
public class VideoItem {
	private String id;
	private String title;
	private String imageUrl;
	private String url;

	public VideoItem(String id, String title, String imageUrl, String url) {
		this.id = id;
		this.title = title;
		this.imageUrl = imageUrl;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
