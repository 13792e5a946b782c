/*
 * Downloads, caches and stores offline the content of a sports news reader: articles, category
 * lists, live match lists and printed issues, all fetched through the inherited HTTP client.
 * Articles come as an HTML body plus XML metadata. The body's video embeds are rewritten, and
 * everything is written gzip-compressed to a cache file that an in-memory ArticleEntry index
 * points to; loadArticle reads it back. An entry's stamp holds its state: 0 means pending during a
 * sync, 1 means saved for offline use, and any other value is the last-use time that purging
 * compares against. SyncTask refreshes home, categories and every listed article with its images
 * in the background, then persists the indexes and clears refreshPending on success. Issues are
 * downloaded page by page into a per-issue folder, and a small info file there lets completeness
 * be checked after a restart.
 */
package cz.selratec.iSport.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ProgressBar;

import cd.Api;

import cz.dornetix.ads.HttpClient;
import cz.selratec.iSport.AlarmReceiver;
import cz.selratec.iSport.App;
import cz.dornetix.isport.MainActivity;
import cz.selratec.iSport.R;
import cz.selratec.iSport.model.Article;
import cz.selratec.iSport.model.CategoryArticlesAdapter;
import cz.selratec.iSport.model.HomeAdapter;
import cz.selratec.iSport.model.Issue;
import cz.selratec.iSport.model.Match;
import cz.selratec.iSport.model.PhotoGallery;
import logging.ErrorLogger;

import okhttp3.Response;
import okhttp3.Request;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import fd.ActivityUtils;

@SuppressLint("NewApi")
public class ContentManager extends HttpClient {
	/**
	 * Static, so every instance shares it. While true, fetchCategory downloads before parsing;
	 * otherwise it parses the file left by the last download. It starts true,
	 * SyncTask.onPostExecute clears it only when a sync returns 0, and completeRefresh sets it
	 * again.
	 */
	private static boolean refreshPending = true;
	/**
	 * Stylesheet text from downloadCss, inlined into every page built by buildArticleHtml; it
	 * stays empty until downloadCss has run.
	 */
	private String cssText = "";
	/**
	 * Index of cached article files, looked up by article id. Every read and structural change
	 * goes through articleLock, because SyncTask's background thread uses it too. saveArticleIndex
	 * persists it to the private file "art".
	 */
	private Vector<ArticleEntry> articleEntries = new Vector<ArticleEntry>();
	/**
	 * Same kind of index for galleries, guarded by galleryLock and persisted to the private file
	 * "gal".
	 */
	private Vector<GalleryEntry> galleryEntries = new Vector<GalleryEntry>();
	private final Object articleLock = new Object();
	private final Object galleryLock = new Object();
	/**
	 * Issues marked through setIssueFavorite. When ids match, fetchIssues puts these same objects
	 * into the list it returns instead of building new ones, so their in-memory state survives a
	 * list reload. The list is not synchronized.
	 */
	private ArrayList<Issue> favoriteIssues = new ArrayList<Issue>();
	/**
	 * Most recently started sync, kept only so cancelSync can stop it.
	 */
	private SyncTask syncTask;
	
	public ContentManager() {}
	
	/**
	 * Restores both indexes from private storage. Call it before looking anything up: until then
	 * every article counts as uncached, and loadArticle downloads it again.
	 */
	public void loadCaches(Context context) {
		loadArticleIndex(context);
		loadGalleryIndex(context);
	}
	
	/**
	 * A screen that showed articles goes away: the article and image indexes are kept on disk, so
	 * what was fetched stays available offline after a restart (loadCaches).
	 */
	public void detachActivity(Activity activity) {
		saveArticleIndex(activity);
		App.getMemoryCache().saveIndex(activity);
	}
	
	/**
	 * The reader opens an issue: the kept info (page count, size, last page) is read back.
	 */
	public void onIssueOpened(Issue issue, Context context) {
		loadIssueInfo(issue, context);
	}
	
	/**
	 * The reader leaves an issue: its info with the page shown is kept.
	 */
	public void onIssueClosed(Issue issue, Context context) {
		saveIssueInfo(issue, context);
	}
	
	public static boolean isRefreshPending() {
		return refreshPending;
	}
	
	/**
	 * The return value of downloadFile is ignored, and the cache file "css" is read into cssText
	 * whatever happened.
	 */
	public void downloadCss(Context context) {
		File tempFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "css");
		downloadFile(Api.getServerUrl() + "/css/newsport/mobileapp.css?ver=6", tempFile, context);
		cssText = readFile(tempFile);
	}
	
	/**
	 * Stores the home layout in the cache file "home"; the result is ignored and nothing in this
	 * class parses that file.
	 */
	public void downloadHome(Context context) {
		File tempFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "home");
		downloadFile(Api.getServerUrl() + "/app_export/difflayout/mobilapp3", tempFile, context);
	}

	/**
	 * Fills the article's fields from its cached file, fetching it first when needed. Returns 0 on
	 * success or when there was nothing to do, -2 for a null article or a read failure, and
	 * otherwise the code from fetchArticle.
	 */
	public int loadArticle(Article article, boolean force, Context context) {
		int error = 0;
		
		if (article != null) {
			// A non-null subtitle marks an article whose body is already in memory, so it is
			// skipped unless force is set.
			if (article.getSubtitle() == null || force) {
				// find and validate article entry
				ArticleEntry entry = findArticleEntry(article);
				if (entry != null) {
					// Staleness check. articleDate is the list timestamp stored when the file was
					// written. If the list now reports a later time, for example stored 1000 and
					// current 2000, the cached copy is treated as outdated and a refetch is
					// forced.
					Date date = new Date(entry.getArticleDate());
					if (new Date(article.getTimestamp()).after(date)) {
						force = true;
					}
				}
				
				// if forced, remove any old entries
				
				synchronized (articleLock) {
					// Only the index entry is dropped here. fetchArticle writes to a file named by
					// the article id, so the refetch overwrites the same file.
					if (entry != null && force) {
						articleEntries.remove(entry);
						entry = null;
					}
				}
				
				// download it if needed
				
				if (entry == null) {
					// fetchArticle adds the new entry itself, so it is looked up again. If there
					// is still none, the fetch failed and its error code is returned as is.
					int fetchError = fetchArticle(article, context);
					entry = findArticleEntry(article);
					if (entry == null)
						return fetchError;
				}
				
				// load the article from disk
				
				FileInputStream fileInputStream = null;
				// The read order must match the write sequence in fetchArticle field for field.
				// That sequence is five UTF strings, the length-prefixed body, two image URLs, a
				// gallery flag with id, count and photo triples, then a video count byte with URL
				// pairs.
				try {
					File articleFile = new File(entry.getFilePath());
					fileInputStream = new FileInputStream(articleFile);
					GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
					DataInputStream inputStream = new DataInputStream(gzipInputStream);
					
					article.setTitle(inputStream.readUTF());
					article.setHeadline(inputStream.readUTF());
					article.setPerex(inputStream.readUTF());
					article.setDate(inputStream.readUTF());
					article.setAuthor(inputStream.readUTF());
					
					// The body is stored as a raw length-prefixed byte block rather than with
					// writeUTF, because writeUTF is limited to 65535 encoded bytes.
					int subtitleLength = inputStream.readInt();
					byte[] bytes = new byte[subtitleLength];
					inputStream.readFully(bytes);
					
					article.setSubtitle(new String(bytes, "utf-8"));
					article.setImageUrl(inputStream.readUTF());
					article.setSecondaryImageUrl(inputStream.readUTF());
					
					boolean hasGallery = inputStream.readByte() > 0;
					if (hasGallery) {
						String galleryId = inputStream.readUTF();
						PhotoGallery gallery = new PhotoGallery(galleryId); 
						
						// The count was written with writeShort and is read unsigned, so a gallery
						// can hold up to 65535 photos.
						int galleryItems = inputStream.readUnsignedShort();
						
						ArrayList<String> imageUrls = new ArrayList<String>();
						ArrayList<String> thumbUrls = new ArrayList<String>();
						ArrayList<String> descriptions = new ArrayList<String>();
						for (int i = 0; i < galleryItems; i++) {
							imageUrls.add(inputStream.readUTF());
							thumbUrls.add(inputStream.readUTF());
							descriptions.add(inputStream.readUTF());
						}
						
						gallery.setPhotos(imageUrls, descriptions, thumbUrls);
						article.setPhotoGallery(gallery);
					}
					
					// A single byte holds the number of videos; zero means the article has none.
					int count = inputStream.readByte();
					if (count > 0) {
						ArrayList<String> videoUrls = new ArrayList<String>();
						ArrayList<String> videoThumbUrls = new ArrayList<String>();
						for (int i = 0; i < count; i++) {
							videoUrls.add(inputStream.readUTF());
							videoThumbUrls.add(inputStream.readUTF());
						}
						
						article.setVideos(videoUrls, videoThumbUrls);
					}
					
					inputStream.close();
					gzipInputStream.close();
				} catch (Exception e) {
					// Any failure while reading, such as a missing or truncated file, yields -2.
					// Fields already set before the failure keep their new values.
					error = -2;
					try { fileInputStream.close(); } catch (Exception ex) {}
				}
			}
		} else {
			error = -2;
		}
		
		return error;
	}
	
	/**
	 * Downloads the body and the metadata, fills the article, rewrites embedded videos, writes the
	 * cache file and registers a fresh ArticleEntry. Returns 0 on success, -3 when no network is
	 * available, the HTTP status for an unsuccessful response, and -2 for any exception, including
	 * a missing required element.
	 */
	public int fetchArticle(Article article, Context context) {
		int error = -2;
		
		try {
			String articleUrl = Api.getServerUrl() + "/app_export/difflayout/mobilapp3/clanek/" + article.getArticleId();
			String bodyUrl = Api.getServerUrl() + "/app_export/difflayout/mobilapp3body/clanek/" + article.getArticleId();
			
			// The network check comes first, so an offline call returns -3 without any request or
			// file access.
			if (!ActivityUtils.isNetworkAvailable(context)) {
				error = -3;
			} else {
				
				// load article HTML text
				
				Request bodyRequest = new Request.Builder()
					.url(bodyUrl)
					.build();
				
				Response bodyResponse = getClient()
					.newCall(bodyRequest)
					.execute();
				
				// The body is requested first and the metadata only after it succeeds, so a
				// failing body request returns its own status code.
				if (!bodyResponse.isSuccessful()) {
					error = bodyResponse.code();
				} else {
					String articleText = bodyResponse.body().string();
					
					// load XML metadata
					
					Request request = new Request.Builder()
					.url(articleUrl)
					.build();
					
					Response response = getClient()
						.newCall(request)
						.execute();
				
					if (!response.isSuccessful()) {
						error = response.code();
					} else {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						Document doc = builder.parse(response.body().byteStream());
						response.body().close();
						
						// The first "article" element is the root for every lookup below. If it is
						// missing, the next call throws and the outer catch turns that into -2.
						Element rootElement = (Element)doc.getElementsByTagName("article").item(0);
						
						// get photo gallery
						
						Element galleryElement = (Element)rootElement.getElementsByTagName("galeryimg").item(0);
						// A gallery is attached only when "galeryimg" contains at least one
						// "obrazek". The three lists stay index-aligned, one entry per photo,
						// which both the file writer and the reader rely on.
						if (galleryElement != null) { 
							NodeList photoElements = galleryElement.getElementsByTagName("obrazek");
							if (photoElements.getLength() > 0) {
								String id = galleryElement.getAttribute("id"); 
								PhotoGallery gallery = new PhotoGallery(id);
								
								ArrayList<String> imageUrls = new ArrayList<String>();
								ArrayList<String> descriptions = new ArrayList<String>();
								ArrayList<String> thumbUrls = new ArrayList<String>();
								
								for (int i = 0; i < photoElements.getLength(); i++) {
									Element photo = (Element)photoElements.item(i);
									
									String thumbInfo = photo.getAttribute("imagethumb");
									String description = photo.getAttribute("description");
									imageUrls.add(photo.getAttribute("imagetop"));
									thumbUrls.add(thumbInfo);
									descriptions.add(description);
								}
								
								gallery.setPhotos(imageUrls, descriptions, thumbUrls);
								article.setPhotoGallery(gallery);
							}
						}
						
						// get photos and videos
						
						Element videoElement = (Element)rootElement.getElementsByTagName("videoLinky").item(0);
						// Video URLs and thumbnails are collected into two parallel lists, one
						// pair per "video" element.
						if (videoElement != null) { 
							NodeList videoElements = videoElement.getElementsByTagName("video");
							if (videoElements.getLength() > 0) {
								ArrayList<String> urls = new ArrayList<String>();
								ArrayList<String> imgs = new ArrayList<String>();
								
								for (int i = 0; i < videoElements.getLength(); i++) {
									Element video = (Element)videoElements.item(i);
									
									String url = video.getAttribute("url");
									String img = video.getAttribute("img");
									urls.add(url);
									imgs.add(img);
								}
								
								article.setVideos(urls, imgs);
							}
						}
						
						// get authors
						
						Element authors = (Element)rootElement.getElementsByTagName("autori").item(0);
						// Names are joined with ", " only between items, so names A and B give "A,
						// B". Without an "autori" element the author keeps its previous value.
						if (authors != null) {
							NodeList authorElements = authors.getElementsByTagName("autor");
							String authorString = "";
							for (int i = 0; i < authorElements.getLength(); i++) {
								Element a = (Element)authorElements.item(i);
								if (a != null) {
									String name = a.getAttribute("jmeno");
									authorString += name;
									if (i < authorElements.getLength() - 1)
										authorString += ", ";
								}
							}
							article.setAuthor(authorString);
						}

						// get rest of fields
						
						Element imgElement = (Element)rootElement.getElementsByTagName("obrazek").item(0);
						// These four elements are required. If any is missing, the call throws
						// before anything is written, and the result is -2.
						String secondaryImageUrl = imgElement.getAttribute("url");
						article.setSecondaryImageUrl(secondaryImageUrl);
						
						Element titleElement = (Element)rootElement.getElementsByTagName("titulek").item(0);
						String headline = titleElement.getAttribute("text");
						article.setHeadline(headline);
						
						Element perexElement = (Element)rootElement.getElementsByTagName("perex").item(0);
						String perex = perexElement.getAttribute("text");
						article.setPerex(perex);
						
						Element dateElement = (Element)rootElement.getElementsByTagName("datum").item(0);
						String date = dateElement.getAttribute("text");
						article.setDate(date);
						
						// check for main image
						
						if (article.getImageUrl() == null || article.getImageUrl().equals(article.getSecondaryImageUrl())) {
							// This branch runs when the list gave no image or gave the same URL as
							// the secondary image; "obrazek-hp" then supplies the main image if
							// present. The step below falls back to the secondary URL, so the main
							// image is empty only when both are.
							Element mainImgElement = (Element)rootElement.getElementsByTagName("obrazek-hp").item(0);
							if (mainImgElement != null) {
								String mainImageUrl = mainImgElement.getAttribute("source");
								article.setImageUrl(mainImageUrl);
							}
						}

						if (TextUtils.isEmpty(article.getImageUrl()))
							article.setImageUrl(article.getSecondaryImageUrl());

						// render youtube videos
						
						int videoWidth = ActivityUtils.getScreenWidth(context) - (int)(context.getResources().getDimension(R.dimen.dp_5) * 2) - (int)(context.getResources().getDimension(R.dimen.article_margin) * 2);
						int videoHeight = videoWidth * 240 / 320;
						
						// Percentage offsets that centre the play overlay, which is 61 px wide in
						// the tag below. With width 1000, 6100/1000=6, so left is (100-6)/2=47%.
						// With height 750, 4300/750=5, so top is (100-5)/2=47%. Integer division
						// truncates both.
						int videoPlayX = (100 - 6100 / videoWidth) / 2;
						int videoPlayY = (100 - 4300 / videoHeight) / 2;

						// Each iframe, ending at "</iframe>" or else at the next "/>", is replaced
						// when it holds a YouTube embed URL. The replacement is a "youtube:" link
						// with the video's thumbnail and the play overlay. The id runs to the next
						// double quote and is cut to 11 characters, so "embed/abcdefghijk?rel=0\""
						// yields "abcdefghijk".
						int ofs = 0;
						while (true) {
							int iframeStart = articleText.indexOf("<iframe", ofs);
							if (iframeStart < 0)
								break;
							
							int iframeEnd = articleText.indexOf("</iframe>", iframeStart);
							int iframeCloseLength = "</iframe>".length();
							if (iframeEnd < 0) {
								iframeEnd = articleText.indexOf("/>", iframeStart);
								iframeCloseLength = "/>".length();
							}
							if (iframeEnd < 0)
								break;

							String iframeTag = articleText.substring(iframeStart, iframeEnd);
							String start = articleText.substring(0, iframeStart);
							String end = articleText.substring(iframeEnd + iframeCloseLength);
							
							// The next search starts from ofs. Iframes that are not YouTube embeds
							// are left in the text unchanged.
							ofs = iframeEnd;
							
							int yOfs = iframeTag.indexOf("www.youtube.com/embed/");
							if (yOfs >= 0) {
								int yOfsEnd = iframeTag.indexOf("\"", yOfs);
								String iframeId = iframeTag.substring(yOfs + "www.youtube.com/embed/".length(), yOfsEnd);
								if (iframeId.length() > 11)
									iframeId = iframeId.substring(0, 11);
								
								String mobileTag = "<p><a href=\"youtube:" + iframeId + "\" style=\"position:relative;display:block\"><div style=\"background-color:#333f48;width:" + videoWidth + "px;height:" + videoHeight + "px\"><img src=\"http://img.youtube.com/vi/" + iframeId + "/0.jpg\" width=\"" + videoWidth + "\" style=\"position:relative;z-index:1\"/><img src=\"file:///android_asset/play_yt.png\" width=\"61\" style=\"position:absolute;z-index:2;left:" + videoPlayX + "%;top:" + videoPlayY + "%;\"/></div></a><p>";
								
								articleText = start + mobileTag + end;
								continue;
							}
						}
						
						ofs = 0;
						while (true) {
							int objectStart = articleText.indexOf("<object", ofs);
							if (objectStart < 0)
								break;
							
							int objectEnd = articleText.indexOf("</object>", objectStart);
							String start = articleText.substring(0, objectStart);
							String end = articleText.substring(objectEnd + "</object>".length());
							
							String objectTag = articleText.substring(objectStart, objectEnd);
							
							ofs = objectEnd;

							int yOfs = objectTag.indexOf("www.youtube.com/v/");
							if (yOfs > 0) {
								int yOfsEnd = objectTag.indexOf("?", yOfs);
								if (yOfsEnd < 0)
									yOfsEnd = objectTag.indexOf("&", yOfs);
								
								String iframeId = objectTag.substring(yOfs + "www.youtube.com/v/".length(), yOfsEnd);
								if (iframeId.length() > 11)
									iframeId = iframeId.substring(0, 11);
								
								String mobileTag = "<p><a href=\"youtube:" + iframeId + "\" style=\"position:relative;display:block\"><div style=\"background-color:#333f48;width:" + videoWidth + "px;height:" + videoHeight + "px\"><img src=\"http://img.youtube.com/vi/" + iframeId + "/0.jpg\" width=\"" + videoWidth + "\" style=\"position:relative;z-index:1\"/><img src=\"file:///android_asset/play_yt.png\" width=\"61\" style=\"position:absolute;z-index:2;left:" + videoPlayX + "%;top:" + videoPlayY + "%;\"/></div></a><p>";
								
								articleText = start + mobileTag + end;
								continue;
							}
						}
							
						// The rewritten body becomes the subtitle, and the same text is what goes
						// into the cache file.
						article.setSubtitle(articleText);
						
						// save article
						
						boolean saveExt = DeviceUtils.isExternalStorageAvailable();
						// External cache is used when external storage is available, otherwise
						// internal cache. The file is named by the article id, so a refetch
						// replaces the earlier file.
						File articleDir = context.getCacheDir();
						File cacheDir = saveExt ? context.getExternalCacheDir() : articleDir;
						
						File articleFile = new File(cacheDir, article.getArticleId());
						GZIPOutputStream gzipOutputStream = new GZIPOutputStream(new FileOutputStream(articleFile));
						DataOutputStream outputStream = new DataOutputStream(gzipOutputStream);
						
						if (article.getTitle() == null)
							article.setTitle("");
						// writeUTF cannot take null, so a missing title is stored as an empty
						// string. The second slot holds getDisplayTitle, which loadArticle reads
						// back as the headline.
						outputStream.writeUTF(article.getTitle());
						outputStream.writeUTF(article.getDisplayTitle());
						outputStream.writeUTF(article.getPerex());
						outputStream.writeUTF(article.getDate());
						outputStream.writeUTF(article.getAuthor());
						// The bytes come from the platform default charset, which is UTF-8 on
						// Android and so matches the utf-8 decode in loadArticle.
						byte[] bytes = articleText.getBytes();
						outputStream.writeInt(bytes.length);
						outputStream.write(bytes);
						outputStream.writeUTF(article.getImageUrl());
						outputStream.writeUTF(article.getSecondaryImageUrl());
						
						PhotoGallery gallery = article.getPhotoGallery();
						if (gallery != null) {
							outputStream.writeByte(1);
							outputStream.writeUTF(gallery.getId());
							int count = gallery.getCount();
							// The count is written as a short; loadArticle reads it back unsigned.
							outputStream.writeShort(count);
							for (int i = 0; i < count; i++) {
								outputStream.writeUTF(gallery.getImageUrls().get(i));
								outputStream.writeUTF(gallery.getThumbUrls().get(i));
								outputStream.writeUTF(gallery.getDescriptions().get(i));
							}
						} else {
							outputStream.writeByte(0);
						}
						
						if (article.getVideoUrls() != null && article.getVideoUrls().size() != 0) {
							// The count is written as one byte; when there are no videos, a single
							// 0 byte is written instead.
							int count = article.getVideoUrls().size();
							outputStream.writeByte(count);
							for (int i = 0; i < count; i++) {
								outputStream.writeUTF(article.getVideoUrls().get(i));
								outputStream.writeUTF(article.getVideoThumbUrls().get(i));
							}
						} else {
							outputStream.writeByte(0);
						}
						
						outputStream.close();
						gzipOutputStream.close();
						
						// The entry is added only after the file is fully written and closed. Its
						// stamp is the current time, which is neither 0 nor 1, so it starts
						// neither pending nor saved. articleDate is the list timestamp that
						// loadArticle later compares against.
						synchronized (articleLock) {
							ArticleEntry entry = new ArticleEntry(article.getArticleId(), articleFile.toString(), System.currentTimeMillis(), article.getTimestamp());
							articleEntries.add(entry);
						}
						
						error = 0;
					}
				}
			}
		} catch (Exception e) {}
		
		// 0 is set only after the entry is added. Any exception leaves the value reached so far,
		// normally -2.
		return error;
	}
	
	/**
	 * Wraps the subtitle in a full page with body_size as the font size and cssText appended to
	 * the inline style.
	 */
	public String buildArticleHtml(Article article, Context context) {
		int bodySize = (int)context.getResources().getDimension(R.dimen.body_size);
		String html;
		try {
			html = "<html><head><style type=\"text/css\">" +
				"body {font-family:\"sans-serif\";font-size: " + bodySize + "pt;color:#333f48}" +
				cssText +
				"</style></head><body>" + 
				article.getSubtitle() + 
				"</body></html>";
		} catch (OutOfMemoryError e) {
			// If building the page runs out of memory, a short fixed message in red is returned
			// instead of the article body.
			html = "<html><head><style type=\"text/css\">" +
				"body {font-family:\"sans-serif\";font-size: " + bodySize + "pt;color:#ff0000}" +
				cssText +
				"</style></head><body> Nepodařilo se načíst data článku </body></html>";
		}
		
		return html;
	}

	/**
	 * Builds a list Article from the attributes of one element. Returns null after logging when
	 * lastdate does not match the pattern or flag is not a number; every caller here skips nulls.
	 */
	public static Article parseArticle(Element element) {
		Article article = null;

		try {
			String articleId = element.getAttribute("id");
			String title = element.getAttribute("title");
			String headline = element.getAttribute("art_title");
			String perex = element.getAttribute("perex");
			String date = element.getAttribute("date");
			String imageUrl = element.getAttribute("image");
			String flag = element.getAttribute("flag");
			String lastDate = element.getAttribute("lastdate");
			
			long now = System.currentTimeMillis();
			long timestamp = now;
			// Without lastdate the timestamp is the current time. That is later than any stored
			// articleDate, so loadArticle refetches such an article whenever it runs.
			if (!TextUtils.isEmpty(lastDate)) {
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date lastDateDate = dateFmt.parse(lastDate);
				timestamp = lastDateDate.getTime();
			}
			
			byte type = Article.TYPE_STANDARD;
			if (!TextUtils.isEmpty(flag)) {
				// Byte.decode accepts decimal, 0x-hex or leading-zero octal, so "2" gives 2. A
				// value outside the byte range throws and the article is dropped.
				type = Byte.decode(flag);
			}
			
			article = new Article(articleId, title, headline, perex, date, imageUrl, type, timestamp);
		} catch (Exception e) {
			ErrorLogger.getInstance().logException(e);
		}
		
		return article;
	}
	
	/**
	 * Returns -2 for a null category, otherwise the download's code, or -4 when parsing fails,
	 * which overwrites the download code. Articles parsed before a failure stay appended to the
	 * list.
	 */
	public int fetchCategory(CategoryArticlesAdapter category, ArrayList<Article> articles, Context context) {
		int error = -2;
		
		if (category != null) {
			error = 0;
			
			// Each category has its own cache file, "cat" plus its id. When no download is due,
			// the last downloaded copy is parsed instead.
			File tempFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "cat" + category.getCategoryId());
			if (refreshPending) {
				error = downloadFile(Api.getServerUrl() + "/app_export/difflayout/mobilapp3/kategorie/" + category.getCategoryId(), tempFile, context);
			}
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(tempFile);
				NodeList articleElements = doc.getElementsByTagName("article");
				for (int i = 0; i < articleElements.getLength(); i++) {
					Element articleElement = (Element)articleElements.item(i);
					Article article = parseArticle(articleElement);
					if (article != null) {
						articles.add(article);
					}
				}
			} catch (Exception e) {
				error = -4;
			}
		}
		
		return error;
	}
	
	/**
	 * Fetches one extra page straight from the server without caching it and appends the parsed
	 * articles. Returns 0, the HTTP status, or -2 for any exception, including a null category.
	 */
	public int fetchCategoryPage(CategoryArticlesAdapter category, ArrayList<Article> articles, int page) {
		int error = -2;
		
		try {
			String url = Api.getServerUrl() + "/app_export/difflayout/mobilapp3/kategorie/" + category.getCategoryId() + "?page=" + page;

			Request request = new Request.Builder()
				.url(url)
				.build();
			
			Response response = getClient()
				.newCall(request)
				.execute();
			
			if (!response.isSuccessful()) {
				error = response.code();
			} else {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(response.body().byteStream());
				response.body().close();

				NodeList articleElements = doc.getElementsByTagName("article");
				for (int i = 0; i < articleElements.getLength(); i++) {
					Element articleElement = (Element)articleElements.item(i);
					Article article = parseArticle(articleElement);
					if (article != null) {
						articles.add(article);
					}
				}
				
				error = 0;
			}
		} catch (Exception e) {}
		
		return error;
	}
	
	/**
	 * Follows the same pattern as fetchCategory with the "live" cache file. The caller decides
	 * whether to download, and -4 means the file could not be parsed.
	 */
	public int fetchLiveMatches(ArrayList<Match> matches, boolean download, Context context) {
		int error = 0;

		File tempFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "live");
		if (download) {
			error = downloadFile(Api.getServerUrl() + "/mobilapp/onlines", tempFile, context);
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(tempFile);
			NodeList matchElements = doc.getElementsByTagName("match");
			for (int i = 0; i < matchElements.getLength(); i++) {
				Element matchElement = (Element)matchElements.item(i);
				String id = matchElement.getAttribute("id");
				String date = matchElement.getAttribute("date");
				String flag = matchElement.getAttribute("status");
				String sport = matchElement.getAttribute("sport");
				String title = matchElement.getAttribute("league");
				String team1 = matchElement.getAttribute("team1");
				String team2 = matchElement.getAttribute("team2");
				String score1 = matchElement.getAttribute("score1");
				String score2 = matchElement.getAttribute("score2");
				String logo1 = matchElement.getAttribute("logo1");
				String logo2 = matchElement.getAttribute("logo2");
				String round = matchElement.getAttribute("round");
				
				// 0 = finished, 1 = live, 2 = scheduled
				int status = 0;
				// Any status other than the three known values keeps 0.
				if (flag.equals("Fin"))
					status = 0;
				if (flag.equals("Sched"))
					status = 2;
				if (flag.equals("Live"))
					status = 1;
				
				// A date that does not parse leaves the match at the current time instead of
				// dropping it.
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				long dateLong = System.currentTimeMillis();
				try {
					Date matchDate = dateFmt.parse(date);
					dateLong = matchDate.getTime();
				} catch (ParseException ex) {
				}
				
				Match match = new Match(id, dateLong, status, sport, title, team1, team2, logo1, logo2, score1, score2, round);
				matches.add(match);
				
				// Only in the sponsor configuration are five extra link and value attributes
				// attached to the match.
				if (AppConfig.isSponsorVersion()) {
					String link = matchElement.getAttribute("tipsport_link");
					String linkLive = matchElement.getAttribute("tipsport_tv_link");
					String win = matchElement.getAttribute("tipsport_vyhra");
					String draw = matchElement.getAttribute("tipsport_remiza");
					String loss = matchElement.getAttribute("tipsport_prohra");
					
					match.setTipsport(link, linkLive, win, draw, loss);
				}
			}
		} catch (Exception e) {
			error = -4;
		}
		
		return error;
	}
	
	/**
	 * Searches from the end, so the most recently added entry wins if an id appears twice. Only
	 * ordinary entries get their stamp refreshed to now, which keeps them from being purged;
	 * pending (0) and saved (1) stamps are left alone so their state is not lost.
	 */
	private ArticleEntry findArticleEntry(Article article) {
		synchronized (articleLock) {
			for (int i = articleEntries.size() - 1; i >= 0; i--) {
				ArticleEntry entry = articleEntries.get(i);
				if (entry.getId().equals(article.getArticleId())) {
					if (!entry.isPending() && !entry.isSaved()) {
						entry.setStamp(System.currentTimeMillis());
					}
					return entry;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Searches from the start. Loading (-1) and pending (0) stamps are preserved, and other stamps
	 * are refreshed to now.
	 */
	private GalleryEntry findGalleryEntry(PhotoGallery gallery) {
		synchronized (galleryLock) {
			for (int i = 0; i < galleryEntries.size(); i++) {
				GalleryEntry entry = galleryEntries.get(i);
				if (entry.getId().equals(gallery.getId())) {
					if (!entry.isPending() && !entry.isLoading()) {
						entry.setStamp(System.currentTimeMillis());
					}
					return entry;
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Rebuilds an Article for each saved entry from its file. loadArticle is called while
	 * articleLock is held and takes the same lock again, which works because Java monitors are
	 * reentrant. A fresh Article has no subtitle, so its content is read from disk.
	 */
	public ArrayList<Article> getSavedArticles(Context context) {
		ArrayList<Article> articles = new ArrayList<Article>();
		
		synchronized (articleLock) {
			for (int i = 0; i < articleEntries.size(); i++) {
				ArticleEntry entry = articleEntries.get(i);
				if (entry.isSaved()) {
					Article savedArticle = new Article(entry.getId());
					loadArticle(savedArticle, false, context);
					articles.add(savedArticle);
				}
			}
		}
		
		return articles;
	}
	
	public boolean isArticleSaved(Article article) {
		ArticleEntry entry = findArticleEntry(article);
		return entry != null && entry.isSaved();
	}
	
	/**
	 * Makes an article permanent for offline reading. It fetches the article if uncached, moves
	 * every image into the saved store, moves the file into a "sav" folder, marks the entry saved
	 * and persists both indexes. It returns false at the first failing step, and images moved
	 * before that stay moved.
	 */
	public boolean saveArticle(Article article, Context context) {
		ArticleEntry entry = findArticleEntry(article);
		if (entry == null) {
			if (fetchArticle(article, context) == 0) {
				entry = findArticleEntry(article);
			} else {
				return false;
			}
		}
		
		// The "sav" folder lives in external files when external storage is available, otherwise
		// in internal files.
		if (entry != null) {
			File internalFolder;
			if (DeviceUtils.isExternalStorageAvailable()) {
				internalFolder = new File(context.getExternalFilesDir(null) + File.separator + "sav");
			} else {
				internalFolder = new File(context.getFilesDir() + File.separator + "sav");
			}
			if (!internalFolder.exists())
				if (!internalFolder.mkdir())
					return false;
			
			try {
				if (!App.getMemoryCache().moveToSaved(article.getImageUrl(), context))
					return false;
				if (!App.getMemoryCache().moveToSaved(article.getSecondaryImageUrl(), context))
					return false;
				
				if (article.hasPhotoGallery()) {
					PhotoGallery gallery = article.getPhotoGallery();
					for (int i = 0; i < gallery.getCount(); i++) {
						String imageUrl = gallery.getImageUrls().get(i);
						String thumbUrl = gallery.getThumbUrls().get(i);
						
						if (!App.getMemoryCache().moveToSaved(imageUrl, context))
							return false;
						if (!App.getMemoryCache().moveToSaved(thumbUrl, context))
							return false;
					}
				}
				
				// Rename can fail, for example across storage volumes; the entry is updated only
				// after the rename succeeds.
				File newFile = new File(internalFolder, entry.getFileName());
				File oldFile = new File(entry.getFilePath());
				if (!oldFile.renameTo(newFile))
					return false;
				
				entry.setFilePath(newFile.getAbsolutePath());
				// Stamp 1 is the saved marker that isSaved checks. Purging and SyncTask skip
				// entries marked this way.
				entry.setStamp(1L);
				
				saveArticleIndex(context);
				
				return App.getMemoryCache().saveIndex(context);
			} catch (Exception e) {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Reverses saveArticle: images go back to the cache, the file goes back to the cache folder,
	 * and the stamp becomes the current time, so purgeOldArticles removes it five days after its
	 * last use. Indexes are persisted only when the rename succeeds, and any exception is ignored.
	 */
	public void removeArticle(Article article, Context context) {
		ArticleEntry entry = findArticleEntry(article);
		if (entry != null) {
			File internalDir = context.getCacheDir();
			File cacheDir = DeviceUtils.isExternalStorageAvailable() ? context.getExternalCacheDir() : internalDir;
			
			try {
				App.getMemoryCache().moveToCache(article.getImageUrl(), context);
				App.getMemoryCache().moveToCache(article.getSecondaryImageUrl(), context);
				
				if (article.hasPhotoGallery()) {
					PhotoGallery gallery = article.getPhotoGallery();
					for (int i = 0; i < gallery.getCount(); i++) {
						String imageUrl = gallery.getImageUrls().get(i);
						String thumbUrl = gallery.getThumbUrls().get(i);
						
						App.getMemoryCache().moveToCache(imageUrl, context);
						App.getMemoryCache().moveToCache(thumbUrl, context);
					}
				}
				
				File newFile = new File(cacheDir, entry.getFileName());
				File oldFile = new File(entry.getFilePath());
				if (oldFile.renameTo(newFile)) {
					entry.setFilePath(newFile.toString());
					entry.setStamp(System.currentTimeMillis());
					 
					saveArticleIndex(context);
					App.getMemoryCache().saveIndex(context);
				}			
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Moves a gallery's images back into the cache and its file into the cache folder, stamping
	 * the entry with the current time. Nothing happens when the gallery has no entry.
	 */
	@Deprecated
	public void saveGallery(PhotoGallery gallery, Context context) {
		GalleryEntry entry = findGalleryEntry(gallery);
		if (entry != null) {
			File internalDir = context.getCacheDir();
			File cacheDir = DeviceUtils.isExternalStorageAvailable() ? context.getExternalCacheDir() : internalDir;
			
			try {
				App.getMemoryCache().moveToCache(gallery.getImageUrl(), context);

				for (int i = 0; i < gallery.getCount(); i++) {
					String imageUrl = gallery.getImageUrls().get(i);
					String thumbUrl = gallery.getThumbUrls().get(i);
					
					App.getMemoryCache().moveToCache(imageUrl, context);
					App.getMemoryCache().moveToCache(thumbUrl, context);
				}
				
				File newFile = new File(cacheDir, entry.getFileName());
				File oldFile = new File(entry.getPath());
				if (oldFile.renameTo(newFile)) {
					entry.setPath(newFile.toString());
					entry.setStamp(System.currentTimeMillis());
					 
					saveGalleryIndex(context);
					App.getMemoryCache().saveIndex(context);
				}			
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Rebuilds the index from the private file "art". Any read error stops silently and keeps the
	 * entries read so far.
	 */
	public void loadArticleIndex(Context context) {
		synchronized (articleLock) {
			articleEntries.removeAllElements();
			
			// The stored app version selects the file format. Below 44 the file has no leading
			// format byte and no article date, so entries get articleDate 0, and any article with
			// a later timestamp is refetched on its next load.
			if (AppPrefs.getVersion(context) < 44) {
				try {
					DataInputStream inputStream = new DataInputStream(context.openFileInput("art"));
					
					inputStream.available();
					
					int entryCount = inputStream.readInt();
					for (int i = 0; i < entryCount; i++) {
						String id = inputStream.readUTF();
						String path = inputStream.readUTF();
						long stamp = inputStream.readLong();
						
						ArticleEntry entry = new ArticleEntry(id, path, stamp, 0L);
						articleEntries.add(entry);
					}
				
					inputStream.close();
				} catch (Exception e) {}
			} else {
				try {
					DataInputStream inputStream = new DataInputStream(context.openFileInput("art"));
					
					inputStream.available();
					// format version byte
					inputStream.readByte();
					
					int entryCount = inputStream.readInt();
					for (int i = 0; i < entryCount; i++) {
						String id = inputStream.readUTF();
						String path = inputStream.readUTF();
						long stamp = inputStream.readLong();
						long articleDate = inputStream.readLong();
						
						ArticleEntry entry = new ArticleEntry(id, path, stamp, articleDate);
						articleEntries.add(entry);
					}
				
					inputStream.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Writes the newer format, a format byte 0 followed by four fields per entry. The app's
	 * current versionCode is then stored, so loadArticleIndex picks the matching reader next time.
	 */
	public void saveArticleIndex(Context context) {
		synchronized (articleLock) {
			try {
				DataOutputStream outputStream = new DataOutputStream(context.openFileOutput("art", Context.MODE_PRIVATE));
				
				int entryCount = articleEntries.size();
				// loadArticleIndex reads and skips this byte in the newer format.
				outputStream.writeByte(0);
				outputStream.writeInt(entryCount);
				
				for (ArticleEntry entry : articleEntries) {
					outputStream.writeUTF(entry.getId());
					outputStream.writeUTF(entry.getFilePath());
					outputStream.writeLong(entry.getStamp());
					outputStream.writeLong(entry.getArticleDate());
				}
			
				outputStream.close();
				// loadArticleIndex reads this format only when the kept version says so
				AppPrefs.setVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode, context);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Iterates backwards so that removing an entry does not shift indices still to be visited. An
	 * ordinary entry unused for more than five days, for example stamped six days ago, loses its
	 * file. Any entry whose file is gone is then dropped, whatever its state. The index is not
	 * saved here.
	 */
	public void purgeOldArticles() {
		synchronized (articleLock) {
			long now = System.currentTimeMillis();
			
			for (int i = articleEntries.size() - 1; i >= 0; i--) {
				ArticleEntry entry = articleEntries.get(i);
				File file = new File(entry.getFilePath());
				
				// Pending and saved entries keep their files regardless of age.
				if (!entry.isPending() && !entry.isSaved()) {
					long elapsed = now - entry.getStamp();
					if (elapsed > DateUtils.DAY_IN_MILLIS * 5 && file.exists()) {
						if (file.delete()) {
						}
					}
				}
				
				if (!file.exists()) {
					articleEntries.remove(i);
				}
			}
		}
	}

	/**
	 * Only one format exists here: a count followed by id, path and stamp for each entry. A read
	 * error keeps the entries read so far.
	 */
	public void loadGalleryIndex(Context context) {
		synchronized (galleryLock) {
			galleryEntries.removeAllElements();
			
			try {
				DataInputStream inputStream = new DataInputStream(context.openFileInput("gal"));
				
				inputStream.available();
				
				int entryCount = inputStream.readInt();
				for (int i = 0; i < entryCount; i++) {
					String id = inputStream.readUTF();
					String path = inputStream.readUTF();
					long stamp = inputStream.readLong();
					
					GalleryEntry entry = new GalleryEntry(id, path, stamp);
					galleryEntries.add(entry);
				}
			
				inputStream.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes the layout that loadGalleryIndex reads, with no format byte.
	 */
	public void saveGalleryIndex(Context context) {
		synchronized (galleryLock) {
			try {
				DataOutputStream outputStream = new DataOutputStream(context.openFileOutput("gal", Context.MODE_PRIVATE));
				
				int entryCount = galleryEntries.size();
				outputStream.writeInt(entryCount);
				
				for (GalleryEntry entry : galleryEntries) {
					outputStream.writeUTF(entry.getId());
					outputStream.writeUTF(entry.getPath());
					outputStream.writeLong(entry.getStamp());
				}
			
				outputStream.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Same five-day rule as purgeOldArticles. Here loading (-1) and pending (0) entries keep their
	 * files, and entries without a file are dropped.
	 */
	public void purgeOldGalleries() {
		synchronized (galleryLock) {
			long now = System.currentTimeMillis();
			
			for (int i = galleryEntries.size() - 1; i >= 0; i--) {
				GalleryEntry entry = galleryEntries.get(i);
				File file = new File(entry.getPath());
				
				if (!entry.isPending() && !entry.isLoading()) {
					long elapsed = now - entry.getStamp();
					if (elapsed > DateUtils.DAY_IN_MILLIS * 5 && file.exists()) {
						if (file.delete()) {
						}
					}
				}
				
				if (!file.exists()) {
					galleryEntries.remove(i);
				}
			}
		}
	}
	
	/**
	 * Builds the article's address on the server from its id alone.
	 */
	public static String getArticleUrl(Article article) {
		return Api.getServerUrl() + "/clanek/" + article.getArticleId();
	}
	
	/**
	 * From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread pool is used to
	 * keep this from queuing behind a running sync.
	 */
	public static void setMatchAlarm(Match match, boolean enable, Context context) {
		MatchAlarmTask task = new MatchAlarmTask(match, enable, context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}
	
	/**
	 * The alarm is recorded as the int preference "MATCH_" plus the id. Any nonzero value counts
	 * as set, including the -1 stored for a match that has already started.
	 */
	public static boolean isMatchAlarmSet(String id, Context context) {
		String key = "MATCH_" + id;
		int code = AppPrefs.getIntPref(key, context);
		return code != 0;
	}
	
	private static class MatchAlarmTask extends AsyncTask<Void, Void, Void> {
		private Match match;
		private boolean enable;
		private Context context;
		
		public MatchAlarmTask(Match match, boolean enable, Context context) {
			this.match = match;
			this.enable = enable;
			this.context = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The preference key ties the alarm to the match so that a later disable can find it.
			String key = "MATCH_" + match.getId();
			if (enable) {
				int code = -1;
				Date now = new Date();
				Date matchDate = new Date(match.getStartTime());
				// Only a future match gets an alarm. It fires five minutes (5*60*1000 = 300000 ms)
				// before the start. A random request code is stored so the same PendingIntent can
				// be rebuilt for cancelling.
				if (matchDate.after(now)) {
					Random rnd = new Random();
					code = rnd.nextInt();
					
					Intent intent = new Intent(context, AlarmReceiver.class);
					intent.putExtra("act", 4);
					intent.putExtra("id", match.getId());
					intent.putExtra("match", match.getTitle());

					PendingIntent pendingIntent = ActivityUtils.getBroadcast(context, code, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				    AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				    
				    alarmManager.set(AlarmManager.RTC_WAKEUP, match.getStartTime() - 5 * 60 * 1000, pendingIntent); 
				}
				AppPrefs.setIntPref(code, key, context);
			} else {
				// Disabling rebuilds an Intent for the same receiver with the stored code.
				// PendingIntent matching ignores extras, so this Intent without extras still finds
				// the alarm. FLAG_NO_CREATE returns null instead of creating one when none exists.
				int code = AppPrefs.getIntPref(key, context);

				Intent intent = new Intent(context, AlarmReceiver.class);
				PendingIntent pendingIntent = ActivityUtils.getBroadcast(context, code, intent, PendingIntent.FLAG_NO_CREATE);
				
				if (pendingIntent != null)
					pendingIntent.cancel();
				
				AppPrefs.removePref(key, context);
			}
			
			// Finally the match is registered with the server for the stored push token, or
			// deregistered by appending "/del". Without a token nothing is sent, and failures are
			// ignored.
			try {
				String token = AppPrefs.getPushToken(context);
				if (token != null) {
					String matchUrl = Api.getServerUrl() + "/app_export/tokens/" + token + "/sm_matches/" + match.getId();
					File tempFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "tmp");
					if (!enable)
						matchUrl += "/del";
					ContentManager.downloadFile(matchUrl, tempFile, context); 
				}
			} catch (Exception e) {}
			
			return null;
		}
	}
	
	/**
	 * The previous task, if any, is replaced without being cancelled.
	 */
	public void startSync(HomeAdapter home, ProgressBar progressBar, MainActivity activity) {
		syncTask = new SyncTask(home, progressBar, activity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			syncTask.execute();
		}
	}
	
	/**
	 * Ends a refresh. Entries marked pending by SyncTask get the current time, so they age and can
	 * be purged again. Cached images get the same treatment, and refreshPending is set so the next
	 * category fetch downloads again.
	 */
	public void completeRefresh() {
		synchronized (articleLock) {
			for (ArticleEntry entry : articleEntries) {
				if (entry.isPending())
					entry.setStamp(System.currentTimeMillis());
			}
		}
		
		App.getMemoryCache().refreshTimestamps();
		refreshPending = true;
	}
	
	/**
	 * cancel(true) interrupts the task; it also checks isCancelled between steps and returns -1.
	 */
	public void cancelSync() {
		if (syncTask != null)
			syncTask.cancel(true);
		completeRefresh();
	}
	
	/**
	 * Background refresh. It loads home, fetches each category, then loads every listed article
	 * and downloads its images. doInBackground returns 0 on success, -1 when cancelled, and -2
	 * when a category fetch fails or an article ends up without an entry. A cancelled task gets
	 * onCancelled instead of onPostExecute.
	 */
	private class SyncTask extends AsyncTask<Void, Void, Integer> {
		private HomeAdapter home;
		private ProgressBar progressBar;
		private MainActivity activity;
		
		public SyncTask(HomeAdapter home, ProgressBar progressBar, MainActivity activity) {
			this.home = home;
			this.activity = activity;
			this.progressBar = progressBar;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			if (isCancelled())
				return -1;

			// Home must be loaded first, because it supplies the promo, top and category lists
			// used below.
			home.loadHome(false, activity);
			
			ArrayList<Article> promoArticles = home.getPromoArticles();
			ArrayList<Article> standardArticles = home.getTopNews();
			ArrayList<CategoryArticlesAdapter> categories = home.getCategories();
			
			showProgress(1);

			if (isCancelled())
				return -1;

			// refresh categories
			
			for (int i = 0; i < categories.size(); i++) {
				// A category with a nonzero result aborts the sync with -2. An empty result keeps
				// the category's previous articles.
				CategoryArticlesAdapter category = categories.get(i);
				
				ArrayList<Article> articles = new ArrayList<Article>();
				int error = fetchCategory(category, articles, activity);
				if (error != 0)
					return -2;
				if (articles.size() > 0)
					category.setArticles(articles);
				
				showProgress(1 + i);
				
				if (isCancelled())
					return -1;
			}
			
			// Category steps use progress 1 up to the category count, and articles then fill the
			// range from ofs towards 100. With 4 categories ofs is 5; with 19 articles, article 10
			// shows 5 + 95*10/19 = 55.
			int ofs = 1 + categories.size();
			ArrayList<Article> articles = new ArrayList<Article>();
			for (Article a : promoArticles) {
				articles.add(a);
			}
			for (Article a : standardArticles) {
				articles.add(a);
			}
			for (CategoryArticlesAdapter category : categories) {
				for (Article a : category.getArticles())
					articles.add(a);
			}
			
			int articleCount = articles.size();
			
			// Articles are processed in order: promo, top news, then each category's list.
			for (int i = 0; i < articleCount; i++) {
				Article article = articles.get(i);

				ContentManager.this.loadArticle(article, false, activity);
				
				ArticleEntry entry = findArticleEntry(article);
				// Stamp 0 marks the entry pending, so purging skips it and findArticleEntry stops
				// restamping it until completeRefresh. Both images are pinned in the cache. Saved
				// entries keep their 1.
				if (entry != null && !entry.isSaved()) {
					entry.setStamp(0L);
					
					if (isCancelled())
						return -1;
					
					// download images if needed
					
					ImageCache cache = App.getMemoryCache();
					if (!cache.contains(article.getImageUrl()))
						cache.download(article.getImageUrl(), activity);
					cache.setPinned(article.getImageUrl(), true);
					
					if (isCancelled())
						return -1;

					if (!cache.contains(article.getSecondaryImageUrl()))
						cache.download(article.getSecondaryImageUrl(), activity);
					cache.setPinned(article.getSecondaryImageUrl(), true);
				}
				
				// No entry after loading means fetching failed, so the sync stops with -2 and
				// later articles are not processed.
				if (entry == null)
					return -2;
				
				showProgress(ofs + (100 - ofs) * i / articleCount);

				if (isCancelled())
					return -1;
			}
			
			showProgress(100);
			
			return 0;
		}
		
		/**
		 * ProgressBar may only be touched on the UI thread, so the update is posted there.
		 */
		private void showProgress(final int progress) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setProgress(progress);
				}
			});
		}
		
		/**
		 * Both indexes are persisted whatever the result, so pending stamps and pinned images
		 * survive a restart.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			App.getMemoryCache().saveIndex(activity);
			ContentManager.this.saveArticleIndex(activity);
			
			// refreshPending is cleared only for a full success, so after a failed sync the next
			// category fetch downloads again.
			ContentManager.refreshPending = result != 0;
			activity.selectHomeTab(result);
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Reads issues from the cache file "is", downloading it first when asked. date_unix is parsed
	 * with the pattern "yyyy-MM-dd HH:mm:ss" and shown as "d. MMMM yyyy" in the device locale.
	 * Returns -4 on any parse error, with issues already added left in the list.
	 */
	public int fetchIssues(boolean download, ArrayList<Issue> issues, Context context) {
		int error = 0;

		File tempFile = new File(context.getCacheDir().getAbsolutePath() + File.separator + "is");
		if (download)
			error = downloadFile(Api.getServerUrl() + "/kategorie/197/?mode=list&idtitul=31", tempFile, context);

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(tempFile);
			SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			SimpleDateFormat outputFmt = new SimpleDateFormat("d. MMMM yyyy", Locale.getDefault());
			NodeList issueElements = doc.getElementsByTagName("vydani");
			for (int i = 0; i < issueElements.getLength(); i++) {
				Element element = (Element)issueElements.item(i);
				String id = element.getAttribute("id");
				String dateIssue = element.getAttribute("date_unix");
				String issueNumber = element.getAttribute("vydani_cislo");
				String issueYear = element.getAttribute("vydani_rok");
				String thumb = element.getAttribute("thumb");

				Date date = dateFmt.parse(dateIssue);
				String title = outputFmt.format(date);
					
				// A favorite with the same key replaces the fresh object. Other issues get their
				// stored info loaded before completeness is checked, since that check compares
				// against the stored size.
				boolean found = false;
				for (int k = favoriteIssues.size() - 1; k >= 0; k--) {
					Issue issue = favoriteIssues.get(k);
					if (issue.getKey().equals(id)) {
						issues.add(issue);
						found = true;
						break;
					}
				}
				
				if (!found) {
					Issue issue = new Issue(id, title, issueNumber, issueYear, thumb, date.getTime());
					loadIssueInfo(issue, context);
					issue.setDownloaded(isIssueComplete(issue, context));
					issues.add(issue);
				}
			}
		} catch (Exception e) {
			error = -4;
		}
		
		return error;
	}
	
	/**
	 * Returns 0 on success, -103 when there is no files folder, -104 when the server denies
	 * access, an HTTP status when a request is unsuccessful, -2 for a setup or page-saving
	 * failure, and -4 for other errors. Progress moves from 5 to 10 before the pages, then up to
	 * just below 100.
	 */
	public int downloadIssue(Issue issue, Context context) {
		int error = -2;
		
		try {
			File issueDir;
			String issueUrl;
			ArrayList<String> pages;
			
			try {
				File filesDir = context.getFilesDir();
				if (DeviceUtils.isExternalStorageAvailable())
					filesDir = context.getExternalFilesDir(null);
				// getExternalFilesDir can return null when the storage is unavailable; -103 maps
				// to the write error message.
				if (filesDir == null)
					return -103;
				
				File issDir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
				if (!issDir.exists())
					if (issDir.mkdir())
						;
				
				issueDir = new File(issDir.getAbsolutePath() + File.separator + issue.getKey());
				if (!issueDir.exists())
					if (issueDir.mkdir())
						;
				
				PurchaseManager.loginTestAccount(context);
				
				issue.setProgress(5);
				
				// %1 and %2 are placeholders, replaced by the edition year and number.
				issueUrl = Api.getServerUrl() + "/archiv-vydani/fpf/31/%1/%2/0?content";
				issueUrl = issueUrl.replace("%1", issue.getEditionYear());
				issueUrl = issueUrl.replace("%2", issue.getEditionNumber());
				
				pages = new ArrayList<String>();
			} catch (Exception e) {
				return -2;
			}
			
			// download issue XML
			
			Request request = new Request.Builder()
				.url(issueUrl)
				.build();
			
			Response response = getClient()
				.newCall(request)
				.execute();
			
			if (!response.isSuccessful()) {
				error = response.code();
			} else {
				byte[] bytes = response.body().bytes();

				// The first nine bytes are read as text, and "No access" is exactly nine
				// characters. A denial returns -104 before XML parsing; a body shorter than nine
				// bytes throws and yields -4.
				byte[] testBytes = new byte[9];
				System.arraycopy(bytes, 0, testBytes, 0, testBytes.length);
				String testString = new String(testBytes, "utf-8");
				
				if (testString.startsWith("No access"))
					return -104;
				
				// parse XML
			
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
				InputSource inputSource = new InputSource(inputStream);
				Document doc = builder.parse(inputSource);

				// Page elements without a src are skipped, so the page count is the number of
				// non-empty sources.
				NodeList pageElements = doc.getElementsByTagName("page");
				for (int i = 0; i < pageElements.getLength(); i++) {
					Element pageElement = (Element)pageElements.item(i);
					String src = pageElement.getAttribute("src");
					if (!TextUtils.isEmpty(src))
						pages.add(src);
				}
				
				try {
					issue.setProgress(10);
					
					long totalSize = 0;
					
					// Each page is saved gzip-compressed under its index 0 to n-1. totalSize sums
					// the compressed file sizes, which isIssueComplete later compares against.
					for (int i = 0; i < pages.size(); i++) {
						request = new Request.Builder()
							.url(pages.get(i))
							.build();
						
						response = getClient()
							.newCall(request)
							.execute();
					
						if (!response.isSuccessful()) {
							error = response.code();
							return error;
						} else {
							bytes = response.body().bytes();
							
							File tmpFile = new File(issueDir.getAbsolutePath() + File.separator + i);
							GZIPOutputStream outputStream = new GZIPOutputStream(new FileOutputStream(tmpFile));
							outputStream.write(bytes);
							outputStream.flush();
							outputStream.close();
							
							totalSize += tmpFile.length();
						}
					
						// With 20 pages, page 10 shows 10 + 10*90/20 = 55, and the last page shows
						// 95.
						issue.setProgress(10 + i * 90 / pages.size());
					}
					
					// Size and page count go into the info file, so completeness can be checked
					// after a restart.
					issue.setSizeBytes(totalSize);
					issue.setPageCount(pages.size());
					issue.setDownloaded(isIssueComplete(issue, context));
					saveIssueInfo(issue, context);
					
					error = 0;
				} catch (Exception e) {
					error = -2;
				}
			}
		} catch (Exception e) {
			error = -4;
		}
		
		return error;
	}
	
	/**
	 * Marking a favorite twice adds it once; unmarking removes one matching entry.
	 */
	public void setIssueFavorite(Issue issue, boolean favorite) {
		if (favorite) {
			if (!favoriteIssues.contains(issue))
				favoriteIssues.add(issue);
		} else {
			favoriteIssues.remove(issue);
		}
	}
	
	/**
	 * Deletes the issue folder under external files only, then recomputes the downloaded flag.
	 */
	public void deleteIssueFiles(Issue issue, Context context) {
		File filesDir = context.getExternalFilesDir(null);
		if (filesDir != null) {
			File issDir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
			File issueDir = new File(issDir.getAbsolutePath() + File.separator + issue.getKey());
			if (issueDir.exists())
				ActivityUtils.deleteRecursive(issueDir);
			
			issue.setDownloaded(isIssueComplete(issue, context));
		}
	}
	
	/**
	 * The info file sits inside the issue's folder and is named by its key. Its layout is a format
	 * byte 0, publish time, issue number and page count as shorts, then the size. External files
	 * are preferred, and any failure, such as a missing folder, is ignored.
	 */
	public void saveIssueInfo(Issue issue, Context context) {
		try {
			File internalDir = context.getFilesDir();
			
			File internalIssueDir = new File(internalDir.getAbsolutePath() + File.separator + "iss");
			File externalDir = context.getExternalFilesDir(null);
			File issDir;
			if (externalDir != null) {
				issDir = new File(externalDir.getAbsolutePath() + File.separator + "iss");
			} else {
				issDir = internalIssueDir;
			}
			File issueDir = new File(issDir.getAbsolutePath() + File.separator + issue.getKey());

			File infoFile = new File(issueDir.getAbsolutePath() + File.separator + issue.getKey());
			DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(infoFile));
			
			// loadIssueInfo reads these fields back in the same order and reads both shorts
			// unsigned.
			outputStream.writeByte(0);
			outputStream.writeLong(issue.getPublishTime());
			outputStream.writeShort(issue.getIssueNumber());
			outputStream.writeShort(issue.getPageCount());
			outputStream.writeLong(issue.getSizeBytes());
	
			outputStream.close();
		} catch (Exception e) {}
	}
	
	/**
	 * Reads the info file from internal files first and falls back to external files. When neither
	 * exists, the issue keeps its current values.
	 */
	public void loadIssueInfo(Issue issue, Context context) {
		try {
			File internalDir = context.getFilesDir();
			
			File internalIssueDir = new File(internalDir.getAbsolutePath() + File.separator + "iss");
			File issueDir = new File(internalIssueDir.getAbsolutePath() + File.separator + issue.getKey());
			File infoFile = new File(issueDir.getAbsolutePath() + File.separator + issue.getKey());

			if (!infoFile.exists()) {
				File externalDir = context.getExternalFilesDir(null);
				if (externalDir != null) {
					File externalIssueDir = new File(externalDir.getAbsolutePath() + File.separator + "iss");
					issueDir = new File(externalIssueDir.getAbsolutePath() + File.separator + issue.getKey());
					infoFile = new File(issueDir.getAbsolutePath() + File.separator + issue.getKey());
				}
			}
			
			if (infoFile.exists()) {
				DataInputStream inputStream = new DataInputStream(new FileInputStream(infoFile));
				
				// format version byte
				inputStream.readUnsignedByte();
				long publishTime = inputStream.readLong();
				int issueNumber = inputStream.readUnsignedShort();
				int pageCount = inputStream.readUnsignedShort();
				long sizeBytes = inputStream.readLong();
				
				inputStream.close();
				
				issue.setPublishTime(publishTime);
				issue.setSizeBytes(sizeBytes);
				issue.setPageCount(pageCount);
				issue.setIssueNumber(issueNumber);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Sums the sizes of all files in the issue folder except the info file and compares the sum to
	 * the stored size. If the external folder can be listed, its result is final; otherwise the
	 * internal folder is checked.
	 */
	public boolean isIssueComplete(Issue issue, Context context) {
		File filesDir = context.getExternalFilesDir(null);
		if (filesDir != null) {
			File issDir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
			File issueDir = new File(issDir.getAbsolutePath() + File.separator + issue.getKey());
			File[] files = issueDir.listFiles();
			if (files != null) {
				long totalSize = 0;
				for (File file : files) {
					// do not count meta file
					if (file.getName().equals(issue.getKey()))
						continue;
					
					totalSize += file.length();
				}
				
				return issue.getSizeBytes() == totalSize;
			}
		}

		// Reached when there is no external files folder or the issue folder there cannot be
		// listed; false when the internal folder cannot be listed either.
		filesDir = context.getFilesDir();
		File issDir = new File(filesDir.getAbsolutePath() + File.separator + "iss");
		File issueDir = new File(issDir.getAbsolutePath() + File.separator + issue.getKey());
		File[] files = issueDir.listFiles();
		if (files != null) {
			long totalSize = 0;
			for (File file : files) {
				// do not count meta file
				if (file.getName().equals(issue.getKey()))
					continue;
				
				totalSize += file.length();
			}
			
			return issue.getSizeBytes() == totalSize;
		}
		
		return false;
	}
	
	// maps issue and account error codes to messages, others are handled by the base client
	public static String getErrorMessage(int error, Context context) {
		String message;
		switch (error) {
			case -105:
				message = context.getString(R.string.error_file_not_found);
				break;
			case -104:
				message = context.getString(R.string.error_authorization);
				break;
			case -103:
				message = context.getString(R.string.error_write_file);
				break;
			case -102:
				message = context.getString(R.string.error_account_blocked);
				break;
			case -101:
				message = context.getString(R.string.error_wrong_pass);
				break;
			case -100:
				message = context.getString(R.string.error_unknown_error);
				break;
			default:
				message = HttpClient.getErrorMessage(error, context);
				break;
		}
		return message;
	}
	
	/**
	 * Index record for one cached article file. The stamp is 0 while pending in a sync, 1 when
	 * saved for offline use, and otherwise the last-use time in milliseconds. articleDate is the
	 * list timestamp the file was written for, and the file name equals the id.
	 */
	public static class ArticleEntry {
		private String id;
		private String filePath;
		private long stamp;
		private long articleDate;
		
		public ArticleEntry(String id, String filePath, long stamp, long articleDate) {
			this.id = id;
			this.filePath = filePath;
			this.stamp = stamp;
			this.articleDate = articleDate;
		}
		
		public String getId() {
			return id;
		}
		
		public String getFilePath() {
			return filePath;
		}
		
		public long getStamp() {
			return stamp;
		}
		
		public void setStamp(long stamp) {
			this.stamp = stamp;
		}
		
		public long getArticleDate() {
			return articleDate;
		}
		
		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}
		
		public String getFileName() {
			return id;
		}
		
		public boolean isSaved() {
			return this.stamp == 1;
		}
		
		public boolean isPending() {
			return this.stamp == 0;
		}
	}	
	
	/**
	 * Index record for one gallery file. The stamp is -1 while loading, 0 while pending, and
	 * otherwise the last-use time. The file name is "g" followed by the id.
	 */
	public static class GalleryEntry {
		private String id;
		private String path;
		private long stamp;
		
		public GalleryEntry(String id, String path, long stamp) {
			this.id = id;
			this.path = path;
			this.stamp = stamp;
		}
		
		public String getId() {
			return id;
		}
		
		public String getPath() {
			return path;
		}
		
		public long getStamp() {
			return stamp;
		}
		
		public void setStamp(long stamp) {
			this.stamp = stamp;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public String getFileName() {
			return "g" + id;
		}
		
		public boolean isLoading() {
			return stamp == -1;
		}
		
		public boolean isPending() {
			return stamp == 0;
		}
	}	
}
