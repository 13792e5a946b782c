/*
 * Caches downloaded images in three layers: an in-memory LRU of bitmaps, image files on disk, and
 * an index of url-to-file entries persisted to a private file named diskindex. configure must run
 * first, since it sets the memory cache, the decode sampling factor and the executor that display
 * uses, and it creates and loads the index. display, get and contains look in memory, then in the
 * index, and only then download. display does its disk and network work in AsyncTasks and checks
 * the view's tag, so a reused view shows only the image it asked for last. New entries reach the
 * index file only through saveIndex, and cleanup deletes expired or unindexed files.
 */
package cz.selratec.iSport.billing;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageCache {

	/**
	 * In-memory copy of the disk index. Each Entry maps a url key to a file path and a timestamp,
	 * and lookups scan the list linearly under lock.
	 */
	protected Vector<Entry> entries = new Vector<Entry>();
	/**
	 * Stays null unless configure enables the memory cache. While it is null, getMemory returns
	 * null and putMemory stores nothing.
	 */
	protected androidx.collection.LruCache<String,Bitmap> memoryCache;
	protected final Object lock = new Object();
	/**
	 * Passed as inSampleSize on every decode. configure raises it to 2 on small pre-Honeycomb
	 * devices, halving width and height.
	 */
	protected int sampleSize = 1;
	/**
	 * Created only by configure, on Honeycomb and later. Both display tasks are run on it there.
	 */
	protected ThreadPoolExecutor executor;
	/**
	 * These four settings are static, so configuring one instance changes them for every
	 * ImageCache. init passes their current values back to configure.
	 */
	protected static long cacheMaxAge = 432000000; // 5 days in ms
	protected static boolean useExternalStorage = true;
	protected static boolean useCacheDir = true;
	protected static boolean purgeEnabled = true;


	/**
	 * Index record. The timestamp is the last access time in millis, except that -1 marks a file
	 * moved to the saved folder and 0 marks a pinned entry; cleanup ages out neither.
	 */
	protected static class Entry {
		private String key;
		private String path;
		private long timestamp;

		public Entry(String key, String path) {
			this.key = key;
			this.path = path;
			this.timestamp = System.currentTimeMillis();
		}

		public Entry(String key, String path, long timestamp) {
			this.key = key;
			this.path = path;
			this.timestamp = timestamp;
		}

		public String getKey() {
			return key;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Returns the part after the last separator, e.g. abc for /data/diskcache/abc. A path with
		 * no separator, or whose only separator is its first character, yields null.
		 */
		public String getFileName() {
			String name = null;
			int fileNameSeparator = path.lastIndexOf(File.separator);
			if (fileNameSeparator > 0) {
				name = path.substring(fileNameSeparator + 1);
			}
			return name;
		}
	}

	/**
	 * Just load image from disk
	 */
	private class CachedLoadTask extends AsyncTask<String, Void, Bitmap> {

		private final WeakReference<ImageView> viewRef;
		private Entry entry;
		private boolean animate;

		/**
		 * Animation modes 1 and 2 both fade in a bitmap that comes from disk. Any other mode shows
		 * it without animation.
		 */
		public CachedLoadTask(ImageView view, Entry entry, int animationMode) {
			viewRef = new WeakReference<ImageView>(view);
			this.entry = entry;
			this.animate = animationMode == 1 || animationMode == 2;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing the old bitmap first keeps a reused view from showing the previous item's
			// image while the load runs.
			ImageView view = viewRef.get();
			if (view != null) {
				view.setImageBitmap(null);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The view is held weakly, so a task does not keep a destroyed view alive. If the view
			// is gone, or its tag now names another key because display was called again for it,
			// the disk read is skipped and the task cancels itself.
			ImageView view = viewRef.get();
			if (view != null) {
				String tag = view.getTag().toString();
				if (tag == null || tag.equals(entry.getKey())) {
					return loadFromDisk(entry);
				}
			}
			cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showResult(result);
		}

		protected void showResult(Bitmap result) {
			// A cancelled task shows nothing. The tag is checked again here because the view may
			// have been reused while decoding ran.
			if (isCancelled()) {
				result = null;
			}

			ImageView view = viewRef.get();
			if (view != null) {
				if (result != null) {
					String tag = view.getTag().toString();
					String key = entry.getKey();
					if (tag == null || tag.equals(key)) {
						showBitmap(view, result, animate);
					}
				}
			}
		}
	}

	/**
	 * Download and load images
	 */
	private class DownloadTask extends AsyncTask<String, Void, Bitmap> {

		private final WeakReference<ImageView> viewRef;
		public String key;
		private String fileName;
		private boolean animate;
		private Context context;

		private DownloadTask(ImageView view, String key, String fileName, int animationMode, Context context) {
			viewRef = new WeakReference<ImageView>(view);
			this.key = key;
			this.fileName = fileName;
			this.context = context;
			this.animate = animationMode == 1 || animationMode == 2;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ImageView view = viewRef.get();
			if (view != null) view.setImageBitmap(null);
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			// Same flow as CachedLoadTask, except the background step downloads the key's url into
			// fileName and indexes it before decoding.
			ImageView view = viewRef.get();
			if (view != null) {
				String tag = view.getTag().toString();
				if (tag == null || tag.equals(key)) return downloadToDisk(key, fileName, context);
			}
			cancel(true);
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showResult(result);
		}

		protected void showResult(Bitmap result) {
			if (isCancelled()) {
				result = null;
			}
			ImageView view = viewRef.get();
			if (view != null) {
				if (result != null) {
					String tag = view.getTag().toString();
					if (tag == null || tag.equals(key)) {
						showBitmap(view, result, animate);
					}
				}
			}
		}
	}


	// *******************************************************
	// *************** PUBLIC ********************************
	// *******************************************************


	public void init(Context context) {
		// Applies the current static settings, with the memory cache always enabled.
		configure(purgeEnabled, true, cacheMaxAge, useExternalStorage, useCacheDir, context);
	}

	/**
	 * Configure image cache
	 *
	 * @param enablePurge		delete old images
	 * @param enableMemoryCache	cache directly in memory for fastest loading
	 * @param maxAge			maximal lifetime of image in millis
	 * @param enableES			use external storage to store files
	 * @param useCache			use cache directory instead of files directory
	 * @param context			needed to get needed folders
	 */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	public void configure(boolean enablePurge, boolean enableMemoryCache, long maxAge, boolean enableES, boolean useCache, Context context) {

		// save configuration parameters
		useExternalStorage = enableES;
		useCacheDir = useCache;
		purgeEnabled = enablePurge;
		cacheMaxAge = maxAge;

		// configure memory cache
		if (enableMemoryCache) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			int memoryClass = am.getMemoryClass();
			// The LRU capacity is counted in bytes: one eighth of the app's memory class. For
			// example, a 64 MB class gives 1024 × 1024 × 64 / 8 = 8388608 bytes.
			final int cacheSize = 1024 * 1024 * memoryClass / 8;
			final int sdkVersion = android.os.Build.VERSION.SDK_INT;

			// Devices with 32 MB or less that run a pre-Honeycomb system decode at half width and
			// height, which is a quarter of the pixels.
			if (memoryClass <= 32 && sdkVersion < android.os.Build.VERSION_CODES.HONEYCOMB) {
				sampleSize = 2;
			}

			memoryCache = new androidx.collection.LruCache<String, Bitmap>(cacheSize) {

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Reports each bitmap's byte size, so the cache evicts by memory used rather
					// than by entry count. Before API 13 the size is computed as row bytes times
					// height.
					return sizeOfBitmap(key, bitmap);
				}

				protected int sizeOfBitmap(String key, Bitmap value) {
					if (sdkVersion >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
						return value.getByteCount();
					} else {
						return value.getRowBytes() * value.getHeight();
					}
				}
			};
		}

		// configure parallel image download ASyncTask
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// 2 threads per core, I/O bound
			int coreNumber = Runtime.getRuntime().availableProcessors();
			// Core and maximum size are both twice the processor count, e.g. 8 threads on 4 cores.
			// Further tasks wait in the unbounded queue.
			executor = new ThreadPoolExecutor(coreNumber * 2, coreNumber * 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		}

		// When no index file exists yet, the current entry list is written first, so loadIndex has
		// a file to read.
		if (!new File(context.getFilesDir(), "diskindex").exists()) {
			saveIndex(context);
		}
		loadIndex(context);
	}

	/**
	 * Clear bitmaps from memory cache (data stays on disk)
	 */
	public void clearMemory() {
		if (memoryCache != null)
			memoryCache.evictAll();
	}

	/**
	 * Load index file
	 */
	public void loadIndex(Context context) {
		// Reads the format written by saveIndex: an int count, then for each entry the key and
		// path as modified UTF-8 and the timestamp as a long. The list is emptied before reading.
		// A read error stops the loop, and the entries already read stay in the list.
		synchronized (lock) {
			DataInputStream ois = null;
			try {
				ois = new DataInputStream(context.openFileInput("diskindex"));
				entries.removeAllElements();
				int entriesCount = ois.readInt();
				for (int i = 0; i < entriesCount; i++) {
					String key = ois.readUTF();
					String path = ois.readUTF();
					long tstamp = ois.readLong();
					Entry entry = new Entry(key, path, tstamp);
					entries.add(entry);
				}
				ois.close();
			} catch (Exception e) {
				try { ois.close(); } catch (Exception ex) {}
			}
			lock.notifyAll();
		}
	}

	/**
	 * Save index file; returns false if it could not be written
	 */
	public boolean saveIndex(Context context) {
		synchronized (lock) {
			boolean saved = false;
			DataOutputStream oos = null;
			try {
				File handle = new File(context.getFilesDir().getAbsolutePath() + File.separator + "diskindex");
				if (!handle.exists()) {
					if (!handle.createNewFile()) {
					}
				}
				// MODE_PRIVATE truncates the file, so each save rewrites the whole list.
				oos = new DataOutputStream(context.openFileOutput("diskindex", Context.MODE_PRIVATE));
				int entriesCount = entries.size();
				oos.writeInt(entriesCount);
				for (Entry entry : entries) {
					oos.writeUTF(entry.getKey());
					oos.writeUTF(entry.getPath());
					oos.writeLong(entry.getTimestamp());
				}
				oos.close();
				// Reports success only after close returns, so a failed flush leaves saved false.
				saved = true;
			} catch (Exception e) {
				try { oos.close(); } catch (Exception ex) {}
			}
			lock.notifyAll();
			return saved;
		}
	}

	/**
	 * Delete old cached images (older than cacheMaxAge) and files missing in the index
	 */
	public void cleanup(Context context) {
		// Any exception ends cleanup silently, leaving the list in whatever state it had reached.
		try {
			long now = System.currentTimeMillis();
			synchronized (lock) {
				// remove not existing paths from index
				int i = entries.size() - 1;
				while (i >= 0) {
					Entry entry = entries.get(i);
					File handle = new File(entry.getPath());
					// Entries whose file is gone are dropped even when purging is off.
					if (!handle.exists()) {
						entries.remove(i);
					} else if (purgeEnabled) {
						// check date of file - delete or remove from index
						if (entry.getTimestamp() != -1L && entry.getTimestamp() != 0L && now - entry.getTimestamp() > cacheMaxAge) {
							// Reached only for entries older than cacheMaxAge that are neither
							// saved (-1) nor pinned (0). With the default 5 days, an entry last
							// used 6 days ago (518400000 ms) exceeds 432000000, so its file is
							// deleted and its entry dropped.
							if (handle.exists()) {
								if (!handle.delete()) {
									ImageCacheBase.logError("nelze smazat obrazek: " + entry.getPath() + " => " + entry.getKey());
								}
							}
							entries.remove(i);
						}
					}
					i--;
				}
				// delete all unused files and folders
				if (useExternalStorage && DeviceUtils.isExternalStorageAvailable()) {
					File handle = useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
					if (handle != null) {
						handle = new File(handle.getAbsolutePath() + File.separator + "diskcache");
						if (!handle.exists()) {
							handle.mkdir();
						}
						String[] children = handle.list();
						for (String child : children) {
							String childPath = handle.getAbsolutePath() + File.separator + child;
							File childHandle = new File(childPath);
							boolean found = false;
							for (Entry entry : entries) {
								if (entry.getPath().equals(childPath)) {
									found = true;
									break;
								}
							}
							if (!found) childHandle.delete();
						}
					}
				}
				// The internal folder is always scanned, even when downloads go to external
				// storage.
				File handle = useCacheDir ? context.getCacheDir() : context.getFilesDir();
				handle = new File(handle.getAbsolutePath() + File.separator + "diskcache");
				if (!handle.exists()) {
					handle.mkdir();
				}
				String[] children = handle.list();
				for (String child : children) {
					String childPath = handle.getAbsolutePath() + File.separator + child;
					File childHandle = new File(childPath);
					boolean found = false;
					for (Entry entry : entries) {
						if (entry.getPath().equals(childPath)) {
							found = true;
							break;
						}
					}
					if (!found) childHandle.delete();
				}
				lock.notifyAll();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Put bitmap in memory cache
	 */
	private void putMemory(String url, Bitmap b) {
		// An existing bitmap for the url is kept rather than replaced.
		if (memoryCache != null && getMemory(url) == null) {
			memoryCache.put(url, b);
		}
	}

	/**
	 * Load bitmap from memory cache
	 */
	private Bitmap getMemory(String url) {
		return (memoryCache != null && url != null) ? memoryCache.get(url) : null;
	}

	/**
	 * Load bitmap or download and load it
	 * ! DON'T CALL FROM MAIN THREAD !
	 */
	public Bitmap get(String url, Context context) {
		// Tries memory first, then the disk file named by the index, then a download. A null
		// result means every step failed.
		Bitmap result = getMemory(url);
		if (result == null) {
			Entry entry = findEntry(url);
			if (entry != null) {
				result = loadFromDisk(entry);
			} else {
				result = download(url, context);
			}
		}
		return result;
	}

	/**
	 * Check if bitmap is cached
	 */
	public boolean contains(String url) {
		// Does no file I/O: a url counts as cached if it is in memory or in the index, even when
		// its file has since been removed.
		return getMemory(url) != null || findEntry(url) != null;
	}

	/**
	 * Load bitmap from disk
	 * ! DON'T CALL FROM MAIN THREAD !
	 */
	private Bitmap loadFromDisk(Entry entry) {
		Bitmap result;
		FileInputStream fis = null;
		try {
			File handle = new File(entry.getPath());
			fis = new FileInputStream(handle);
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. inScaled set to false
			// skips density scaling.
			bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bmOptions.inScaled = false;
			bmOptions.inSampleSize = sampleSize;
			result = BitmapFactory.decodeStream(fis, new Rect(), bmOptions);
			fis.close();
			// update last access time; saved (-1) and pinned (0) entries keep their marker
			if (entry.getTimestamp() != -1L && entry.getTimestamp() != 0L)
				entry.setTimestamp(System.currentTimeMillis());
			// store in memory
			putMemory(entry.getKey(), result);
		} catch (Exception e) {
			// Any failure, including a missing or unreadable file, returns null. The entry stays
			// in the index.
			result = null;
		} catch (OutOfMemoryError e) {
			result = null;
			try { fis.close(); } catch (Exception ex) {}
		}
		return result;
	}

	/**
	 * Default mode 2 fades in images loaded from disk or the network, but not those already in
	 * memory.
	 */
	public void display(String key, ImageView view, Context context) {
		display(key, view, 2, context);
	}

	/**
	 * Display image
	 * - from memory
	 * - from disk (load)
	 * - download
	 */
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
	public void display(String key, ImageView view, int animationMode, Context context) {
		// A null or empty key does nothing, leaving the view's current image and tag unchanged.
		if (key == null || key.length() <= 0) return;
		// The tag records which key this view wants now. Both tasks compare against it, so an
		// older request for a reused view is dropped.
		view.setTag(key);
		Bitmap cachedBitmap = getMemory(key);
		boolean animate = true;
		if (cachedBitmap == null) {
			Entry entry = findEntry(key);
			if (entry != null) {
				// load from disk
				try {
					// A RejectedExecutionException when the task is submitted is swallowed, and
					// the view stays empty.
					CachedLoadTask clt = new CachedLoadTask(view, entry, animationMode);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						clt.executeOnExecutor(executor);
					} else {
						clt.execute();
					}
				} catch (RejectedExecutionException e) {
				}
			} else {
				// download
				try {
					// Each download gets a fresh 32-hex-character file name: a random UUID with
					// its dashes removed.
					String fileName = UUID.randomUUID().toString().replace("-", "");
					DownloadTask downloadTask = new DownloadTask(view, key, fileName, animationMode, context);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						downloadTask.executeOnExecutor(executor);
					} else {
						downloadTask.execute();
					}
				} catch (RejectedExecutionException e) {
				}
			}
		} else {
			// show from memory
			animate = animationMode == 1;
			// Only mode 1 fades an image that was already in memory; mode 2 shows it at once.
			showBitmap(view, cachedBitmap, animate);
		}
	}

	/**
	 * Find cache record in the index, if not found, return null
	 */
	public Entry findEntry(String url) {
		// Returns the first entry with an equal key. A null url matches nothing and yields null.
		synchronized (lock) {
			Entry result = null;
			for (Entry entry : entries) {
				if (entry.getKey().equals(url)) {
					result = entry;
					break;
				}
			}
			lock.notifyAll();
			return result;
		}
	}

	/**
	 * Show bitmap in ImageView, optionally with fade in animation
	 */
	private void showBitmap(ImageView view, Bitmap bitmap, boolean fade) {
		view.setImageBitmap(bitmap);
		if (fade) {
			Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
			view.startAnimation(animation);
		}
	}

	/**
	 * Download bitmap and store it on disk
	 * ! DON'T CALL FROM MAIN THREAD !
	 */
	public Bitmap download(String url, Context context) {
		// Always downloads and adds a new entry, even when the url is already indexed. get avoids
		// this by checking findEntry first.
		String fileName = UUID.randomUUID().toString().replace("-", "");
		return downloadToDisk(url, fileName, context);
	}

	/**
	 * Download bitmap and store it on disk
	 * ! DON'T CALL FROM MAIN THREAD !
	 */
	protected Bitmap downloadToDisk(String url, String fileName, Context context) {
		try {
			// The target folder is the internal cache or files folder by default. It switches to
			// the external one when external storage is enabled and available, and falls back to
			// internal when that folder is null.
			File handle = useCacheDir ? context.getCacheDir() : context.getFilesDir();
			if (useExternalStorage && DeviceUtils.isExternalStorageAvailable()) {
				handle = useCacheDir ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
				if (handle == null) {
					handle = useCacheDir ? context.getCacheDir() : context.getFilesDir();
				}
			}
			handle = new File(handle.getAbsolutePath() + File.separator + "diskcache");
			if (!handle.exists()) {
				handle.mkdir();
			}
			File file = new File(handle, fileName);
			// If the download or the decode throws, null is returned and no entry is added. A
			// partly written file then has no entry, so the next cleanup deletes it as unindexed.
			ContentManager.downloadFile(url, file, context);
			// create bitmap
			FileInputStream fis = new FileInputStream(file);
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bmOptions.inScaled = false;
			bmOptions.inSampleSize = sampleSize;
			Bitmap result = BitmapFactory.decodeStream(fis, new Rect(), bmOptions);
			fis.close();
			// store in memory cache
			putMemory(url, result);
			// remember key => path for indexed search (url => [Entry] => full path)
			synchronized (lock) {
				// The new entry exists only in memory until saveIndex writes the diskindex file.
				entries.add(new Entry(url, file.getAbsolutePath()));
				lock.notifyAll();
				return result;
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}
		return null;
	}

	/**
	 * Move the file of the url to the 'saved' directory (downloading it first if needed)
	 * and keep it permanently.
	 */
	public boolean moveToSaved(String url, Context context) {
		try {
			boolean result = false;
			Entry entry = findEntry(url);
			if (entry == null) {
				// A url that is not indexed yet is downloaded first. If that fails, the second
				// lookup is still null and false is returned.
				downloadToDisk(url, UUID.randomUUID().toString().replace("-", ""), context);
				entry = findEntry(url);
			}
			if (entry != null) {
				// The saved folder sits under the external files folder when external storage is
				// available, otherwise under internal files.
				File dir = DeviceUtils.isExternalStorageAvailable() ? new File(context.getExternalFilesDir(null) + File.separator + "sav")
						: new File(context.getFilesDir() + File.separator + "sav");
				dir.mkdir();
				File newFile = new File(dir, entry.getFileName());
				if (!new File(entry.getPath()).renameTo(newFile))
					return false;
				// -1 exempts the entry from age-based cleanup and stops loadFromDisk from updating
				// its timestamp.
				entry.setTimestamp(-1L);
				entry.setPath(newFile.getAbsolutePath());
				result = true;
			}
			return result;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Move the file of the url back to the cache directory and restart its lifetime
	 */
	public void moveToCache(String url, Context context) {
		try {
			Entry entry = findEntry(url);
			if (entry != null) {
				String oldPath = entry.getPath();
				String fileName = entry.getFileName();

				// Picks the diskcache folder from the same useCacheDir and useExternalStorage
				// settings as downloadToDisk.
				File cacheDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "diskcache");
				if (useCacheDir) {
					cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + "diskcache");
				}
				if (useExternalStorage && DeviceUtils.isExternalStorageAvailable()) {
					if (useCacheDir) {
						cacheDir = new File(context.getExternalCacheDir().getAbsolutePath() + File.separator + "diskcache");
					} else {
						cacheDir = new File(context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "diskcache");
					}
				}
				if (!cacheDir.exists()) {
					cacheDir.mkdir();
				}
				File newFile = new File(cacheDir, fileName);
				new File(oldPath).renameTo(newFile);

				// Setting the current time restarts the cacheMaxAge countdown, so the file can be
				// purged again.
				entry.setTimestamp(System.currentTimeMillis());
				entry.setPath(newFile.getAbsolutePath());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pin entry so that cleanup keeps its file, or unpin it and restart its lifetime
	 */
	public void setPinned(String url, boolean pin) {
		Entry entry = findEntry(url);
		if (entry != null) {
			// 0 pins the entry: loadFromDisk then leaves its timestamp alone and cleanup never
			// ages it out. Unpinning sets the current time.
			entry.setTimestamp(pin ? 0L : System.currentTimeMillis());
		}
	}

	/**
	 * Restart lifetime of pinned entries
	 */
	public void refreshTimestamps() {
		// Turns every pinned (0) entry into a normal one last used now. Saved (-1) entries are
		// left as they are.
		for (int i = 0; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (e.getTimestamp() == 0L) {
				e.setTimestamp(System.currentTimeMillis());
			}
		}
	}
}
