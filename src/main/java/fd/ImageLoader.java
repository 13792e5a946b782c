package fd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import cz.dornetix.ads.HttpClient;
import cz.dornetix.isport.App;
import cz.selratec.iSport.R;

/**
 * Image loading: downloads an URL through HttpClient into the cache folder ("images"), decodes it
 * on a background thread and keeps the bitmap in the memory cache (CacheManager).
 * Usage: {@code ImageLoader.load(url).into(imageView)}.
 */
public class ImageLoader {

    private static final int MAX_SIZE = 1280;
    private static ImageLoader instance;

    /**
     * One pending load of an URL.
     */
    public static class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        /**
         * Shows the image in the view: at once from the memory cache, else after a background
         * load. A view reused for another URL in between does not get this image. An empty URL
         * clears the view.
         */
        public void into(final ImageView view) {
            view.setTag(R.id.image_url, url);
            if (TextUtils.isEmpty(url)) {
                view.setImageDrawable(null);
                return;
            }
            Bitmap cached = CacheManager.get(url);
            if (cached != null) {
                view.setImageBitmap(cached);
                return;
            }
            view.setImageDrawable(null);
            AsyncLoadTask.EXECUTOR.execute(() -> {
                final Bitmap bitmap = decodeBitmap(url);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (bitmap != null && url.equals(view.getTag(R.id.image_url))) {
                        view.setImageBitmap(bitmap);
                    }
                });
            });
        }
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public static Request load(String url) {
        return new Request(url);
    }

    /**
     * Path of the URL's file in the cache folder, or null if it has not been downloaded.
     */
    public String getCachedPath(String url) {
        File file = cacheFile(url);
        return file != null && file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Downloads the URL into the cache folder unless it is there already (blocking).
     */
    public static void download(String url) {
        File file = cacheFile(url);
        if (file == null || file.exists()) return;
        File tmp = new File(file.getPath() + ".tmp");
        if (HttpClient.downloadFile(url, tmp, App.getContext()) == 0) {
            tmp.renameTo(file);
        } else {
            tmp.delete();
        }
    }

    /**
     * The URL's image as a bitmap, from the memory cache, the cache folder or the network
     * (blocking); null if it cannot be had.
     */
    public static Bitmap decodeBitmap(String url) {
        if (TextUtils.isEmpty(url)) return null;
        Bitmap bitmap = CacheManager.get(url);
        if (bitmap != null) return bitmap;
        download(url);
        String path = getInstance().getCachedPath(url);
        if (path == null) return null;
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= MAX_SIZE || options.outHeight / (sample * 2) >= MAX_SIZE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap != null) {
            CacheManager.put(url, bitmap);
        }
        return bitmap;
    }

    private static File cacheFile(String url) {
        Context context = App.getContext();
        if (context == null || TextUtils.isEmpty(url)) return null;
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.exists() && !dir.mkdirs()) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(dir, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            return new File(dir, Integer.toHexString(url.hashCode()));
        }
    }
}
