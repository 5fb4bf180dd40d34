/*
 * A lazily created singleton that init fills with an ImageLoader on a new Volley queue. The loader
 * uses the private disk cache: files are named from hashes of the URL key, reads refresh a file's
 * modified time, and every write trims the directory by deleting the least recently touched files
 * until the total size fits.
 */
package in.co.fenrilor.fenrilor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds the Volley ImageLoader for NetworkImageViews, backed by a disk cache of images in the
 * given format and quality under the cache directory, trimmed oldest first to the given size.
 */
public class ImageCacheManager {

    private static ImageCacheManager instance;
    private ImageLoader imageLoader;

    public static synchronized ImageCacheManager getInstance() {
        if (instance == null) {
            instance = new ImageCacheManager();
        }
        return instance;
    }

    /**
     * getImageLoader returns null until this runs; calling it again builds a new queue and cache
     * and replaces the loader.
     */
    public void init(Context context, String uniqueName, int cacheSize,
                     Bitmap.CompressFormat compressFormat, int quality) {
        DiskImageCache cache = new DiskImageCache(new File(context.getCacheDir(), uniqueName),
                cacheSize, compressFormat, quality);
        imageLoader = new ImageLoader(Volley.newRequestQueue(context), cache);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    private static class DiskImageCache implements ImageLoader.ImageCache {
        private final File dir;
        private final long maxSize;
        private final Bitmap.CompressFormat format;
        private final int quality;

        DiskImageCache(File dir, long maxSize, Bitmap.CompressFormat format, int quality) {
            this.dir = dir;
            this.maxSize = maxSize;
            this.format = format;
            this.quality = quality;
            dir.mkdirs();
        }

        /**
         * The name is built from the hashes of the two halves of the key, so long URLs give short
         * file names.
         */
        private File fileFor(String key) {
            // For key "abcd", half is 2, "ab".hashCode() is 3105 and "cd".hashCode() is 3169,
            // giving file name "31053169"; a negative hash puts a minus sign in the name.
            int half = key.length() / 2;
            return new File(dir, String.valueOf(key.substring(0, half).hashCode())
                    + key.substring(half).hashCode());
        }

        @Override
        public synchronized Bitmap getBitmap(String url) {
            File file = fileFor(url);
            if (!file.exists()) {
                return null;
            }
            // Marks the file as recently used for trimming.
            file.setLastModified(System.currentTimeMillis());
            // decodeFile returns null for a file it cannot decode, which the loader handles like a
            // missing entry.
            return BitmapFactory.decodeFile(file.getPath());
        }

        @Override
        public synchronized void putBitmap(String url, Bitmap bitmap) {
            try {
                FileOutputStream out = new FileOutputStream(fileFor(url));
                // Quality runs 0 to 100, and lossless formats such as PNG ignore it.
                bitmap.compress(format, quality, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            trim();
        }

        private void trim() {
            // The listing is taken once, so files deleted inside the loop stay in the array; the
            // exists() test below skips them.
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            // With maxSize 100 and files of 60, 50 and 40 bytes, total is 150, the oldest is
            // deleted, and the loop stops once the total is at or below 100.
            while (total > maxSize) {
                File oldest = null;
                for (File file : files) {
                    if (file.exists() && (oldest == null || file.lastModified() < oldest.lastModified())) {
                        oldest = file;
                    }
                }
                // The length is read before deleting, because a deleted file reports length 0.
                total -= oldest.length();
                oldest.delete();
            }
        }
    }
}
