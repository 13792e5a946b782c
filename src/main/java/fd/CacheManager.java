package fd;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory bitmap cache (an eighth of the heap), shared by the image loading.
 */
public class CacheManager {

    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public static Bitmap get(String key) {
        return MEMORY.get(key);
    }

    public static void put(String key, Bitmap bitmap) {
        MEMORY.put(key, bitmap);
    }

    /**
     * Empties the memory cache (before the cache folders are deleted).
     */
    public static void clearAll() {
        MEMORY.evictAll();
    }
}
