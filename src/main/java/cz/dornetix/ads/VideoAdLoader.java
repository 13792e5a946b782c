/*
 * Keeps a list of video ads parsed from an XML feed and hands them out one at a time in a
 * repeating cycle. A background task downloads the feed into the cache file "video_ads", parses it
 * and swaps in the new list. Access to ads, index and finished is guarded by the loader's own
 * monitor, which both the synchronized methods and the task's swap lock. verifyAdUrl requests one
 * of an ad's tracking URLs in the background.
 */
package cz.dornetix.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VideoAdLoader {
	
	/**
	 * Replaced as a whole by the load task rather than changed in place.
	 */
	private ArrayList<VideoAd> ads = new ArrayList<VideoAd>();
	private int index = 0;
	/**
	 * True once a full pass through the list has been handed out or the list is empty.
	 * loadAdsIfNeeded uses it to start a reload.
	 */
	private boolean finished = false;
	/**
	 * Static, so each new loader overwrites the URL that all loaders' tasks download from.
	 */
	private static String adUrl;
	
	public VideoAdLoader(String adUrl) {
		VideoAdLoader.adUrl = adUrl;
	}
	
	/**
	 * Example with 3 ads: at index 2 the third ad is returned, index becomes 3, so it wraps to 0
	 * and finished turns true. An empty list returns null and also sets finished.
	 */
	public synchronized VideoAd nextAd() {
		VideoAd ad;
		if (ads.size() > 0 && index >= 0 && index < ads.size()) {
			ad = ads.get(index);
			index++;
			if (index >= ads.size()) {
				index = 0;
				finished = true;
			}
			else {
				finished = false;
			}
		} else {
			ad = null;
			finished = true;
		}
		return ad;
	}
	
	/**
	 * Starts a download only after a pass has finished. finished stays true until the task's parse
	 * succeeds.
	 */
	public synchronized void loadAdsIfNeeded(Context ctx) {
		if (finished) {
			loadAds(true, ctx);
		}
	}
	
	/**
	 * With shouldDownload false, only the already cached file is parsed.
	 */
	public void loadAds(boolean shouldDownload, Context ctx) {
		AsyncTask<Void, Void, Integer> task = new VideoAdLoadTask(shouldDownload, ctx);
		// From Honeycomb on, the thread-pool executor lets tasks run in parallel. Older versions
		// use plain execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		} else {
			task.execute();
		}
	}
	
	
	private class VideoAdLoadTask extends AsyncTask<Void, Void, Integer> {
		
		private boolean shouldDownload;
		private Context context;
		
		public VideoAdLoadTask(boolean shouldDownload, Context ctx) {
			this.shouldDownload = shouldDownload;
			this.context = ctx;
		}
		
		protected Integer doInBackground(Void... params) {
			int returnCode;
			File file = new File(context.getCacheDir().getAbsolutePath() + File.separator + "video_ads");
			returnCode = 0;
			// The download code is kept, but parsing still runs on whatever file is cached. If no
			// file exists, parsing throws and the code becomes -4.
			if (shouldDownload) {
				returnCode = HttpClient.downloadFile(adUrl, file, context);
			}
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// The ad feed needs no external entities.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (ParserConfigurationException e) {
					// Parser does not support these features.
				}
				// The features above are only requested, and a parser that rejects them still
				// builds documents.
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document parsed = builder.parse(file);
				NodeList adNodes = parsed.getElementsByTagName("Ad");
				ArrayList<VideoAd> newAds = new ArrayList<VideoAd>();
				for (int i = 0; i < adNodes.getLength(); i++) {
					Element element = (Element) adNodes.item(i);
					String mediaUrl = null;
					String clickUrl = null;
					String impressionUrl = null;
					String clickTrackingUrl = null;
					String startUrl = null;
					String completeUrl = null;
					String closeUrl = null;
					// Impression/URL, ClickTrackingAg and ClickThrough/URL are required. If any
					// one is missing in any Ad, the whole load fails with -4 and the previous list
					// stays.
					impressionUrl = ((Element)element.getElementsByTagName("Impression").item(0)).getElementsByTagName("URL").item(0).getTextContent();
					clickTrackingUrl = element.getElementsByTagName("ClickTrackingAg").item(0).getTextContent();
					clickUrl = ((Element)element.getElementsByTagName("ClickThrough").item(0)).getElementsByTagName("URL").item(0).getTextContent();
					NodeList mediaNodes = element.getElementsByTagName("MediaFile");
					// Takes the URL of the first MediaFile whose id is "2". If there is none,
					// mediaUrl stays null.
					for (int j = 0; j < mediaNodes.getLength(); j++) {
						Element media = (Element) mediaNodes.item(j);
						String id = media.getAttribute("id");
						if (id != null && id.equals("2")) {
							mediaUrl = media.getElementsByTagName("URL").item(0).getTextContent();
							break;
						}
					}
					NodeList trackingNodes = element.getElementsByTagName("Tracking");
					// If several Tracking elements share an event, the last one's URL wins.
					for (int j = 0; j < trackingNodes.getLength(); j++) {
						Element tracking = (Element) trackingNodes.item(j);
						String event = tracking.getAttribute("event");
						if (event != null && event.equals("start")) {
							startUrl = tracking.getElementsByTagName("URL").item(0).getTextContent();
						}
						if (event != null && event.equals("complete")) {
							completeUrl = tracking.getElementsByTagName("URL").item(0).getTextContent();
						}
						if (event != null && event.equals("close")) {
							closeUrl = tracking.getElementsByTagName("URL").item(0).getTextContent();
						}
					}
					VideoAd ad = new VideoAd(mediaUrl, clickUrl, impressionUrl, clickTrackingUrl, startUrl, completeUrl, closeUrl);
					newAds.add(ad);
				}
				// The list is swapped under the same lock as nextAd, which restarts from the first
				// ad with finished cleared.
				synchronized (VideoAdLoader.this) {
					ads = newAds;
					index = 0;
					finished = false;
				}
			}
			catch(Exception e) {
				// -4 replaces any download code and matches the parsing-failed message in
				// HttpClient.getErrorMessage.
				returnCode = -4; // parsing failed
			}
			return returnCode;
		}
		
	}
	
	/**
	 * whichOne selects the URL: 0 start, 1 complete, 2 close, 3 impression, 4 click tracking. Any
	 * other value leaves it null, and the probe then fails inside its try and yields false.
	 */
	public void verifyAdUrl(VideoAd ad, int whichOne) {
		String urlToVerify = null;
		switch (whichOne) {
			case 0:
				urlToVerify = ad.getStartUrl(); break;
			case 1:
				urlToVerify = ad.getCompleteUrl(); break;
			case 2:
				urlToVerify = ad.getCloseUrl(); break;
			case 3:
				urlToVerify = ad.getImpressionUrl(); break;
			case 4:
				urlToVerify = ad.getClickTrackingUrl(); break;
		}
		AsyncTask<Void, Void, Boolean> probeTask = new UrlProbeTask(urlToVerify);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			probeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
		} else {
			probeTask.execute();
		}
	}
	
	private class UrlProbeTask extends AsyncTask<Void, Void, Boolean> {
		
		private String url;
		
		public UrlProbeTask(String url) {
			this.url = url;
		}
		
		/**
		 * True only for status 200. Another status, such as 204, or any exception gives false.
		 */
		protected Boolean doInBackground(Void... params) {
			Boolean returnCode;
			try { 
				HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
				httpURLConnection.connect();
				int code = httpURLConnection.getResponseCode();
				httpURLConnection.disconnect();
				if (code == HttpURLConnection.HTTP_OK) {
					returnCode = true;
				}
				else {
					returnCode = false;
				}
			} catch (Exception e) {
				returnCode = false;
			}
			return returnCode;
		}
		
	}
	
	/**
	 * Inner class, so each instance is tied to an enclosing VideoAdLoader. Any of its URLs may be
	 * null if the feed lacked that element.
	 */
	public class VideoAd {
		
		private String mediaUrl;
		private String clickUrl;
		private String impressionUrl;
		private String clickTrackingUrl;
		private String startUrl;
		private String completeUrl;
		private String closeUrl;
		
		
		/**
		 * The first parameter is stored as mediaUrl.
		 */
		public VideoAd(String url, String clickUrl, String impressionUrl, String clickTrackingUrl, String startUrl, String completeUrl, String closeUrl) {
			this.mediaUrl = url;
			this.clickUrl = clickUrl;
			this.impressionUrl = impressionUrl;
			this.clickTrackingUrl = clickTrackingUrl;
			this.startUrl = startUrl;
			this.completeUrl = completeUrl;
			this.closeUrl = closeUrl;
		}
		
		public String getMediaUrl() {
			return mediaUrl;
		}
		
		public String getClickUrl() {
			return clickUrl;
		}
		
		public String getImpressionUrl() {
			return impressionUrl;
		}
		
		public String getClickTrackingUrl() {
			return clickTrackingUrl;
		}
		
		public String getStartUrl() {
			return startUrl;
		}
		
		public String getCompleteUrl() {
			return completeUrl;
		}
		
		public String getCloseUrl() {
			return closeUrl;
		}
		
	}
	
}
