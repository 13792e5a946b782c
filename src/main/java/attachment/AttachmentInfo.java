package attachment;

/**
 * Video or live-stream attachment shown at the top of an article (from the "attachment" object of
 * the article detail).
 */
public class AttachmentInfo {
    private final String title;
    private final String subtitle;
    private final String url;
    private final String image;
    private final boolean live;

    public AttachmentInfo(String title, String subtitle, String url, String image, boolean live) {
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.image = image;
        this.live = live;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    /**
     * True for a live stream (the player is started in live mode).
     */
    public boolean isLive() {
        return live;
    }
}
