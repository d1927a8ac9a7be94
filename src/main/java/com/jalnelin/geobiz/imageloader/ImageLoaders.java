/*
 * Shows images by URL in image views and reports them to optional callbacks. DisplayImage answers
 * from a memory LRU cache at once; otherwise it shows the placeholder and submits a job to a
 * five-thread pool. The job reads the image from the file cache or downloads it there, decodes it
 * scaled to at most about 1024 pixels a side, and posts it back to the main thread. A map from
 * each view to the URL it last asked for keeps a late result off a view that has since asked for
 * another URL.
 */
package com.jalnelin.geobiz.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.jalnelin.geobiz.R;
import com.jalnelin.geobiz.config.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL on worker threads, with a memory cache and a file cache in the app's cache
 * folder. An image that cannot be loaded is shown (and handed on) as the ic_user placeholder.
 */
public class ImageLoaders {

    // Bitmaps larger than this on either side are scaled down when decoded.
    private static final int REQUIRED_SIZE = 1024;

    /**
     * The application context, so the loader holds no activity.
     */
    private final Context mContext;
    private final File mCacheDir;
    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * The last URL each view asked for; weak keys let a view be collected while it is listed.
     */
    private final Map<ImageView, String> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService mExecutorService = Executors.newFixedThreadPool(5);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageLoaders(Context context) {
        mContext = context.getApplicationContext();
        mCacheDir = new File(mContext.getCacheDir(), "images");
        mCacheDir.mkdirs();
        // An eighth of the heap, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // Example: a 256 MB heap gives 262144 KB / 8 = 32768 KB of cache.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size in kilobytes to match the limit: a 1024 x 1024 ARGB_8888 bitmap counts 4096
                // * 1024 / 1024 = 4096 KB, and anything under 1 KB counts as 1.
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
    }

    public void DisplayImage(String url, ImageView imageView) {
        DisplayImage(url, imageView, null);
    }

    /**
     * The callback runs on the calling thread for a cached image, otherwise on a worker thread.
     */
    public void DisplayImage(final String url, final ImageView imageView, final ImageLoaded imageLoaded) {
        // A null URL skips the cache and ends with the placeholder.
        Bitmap bitmap = url == null ? null : mMemoryCache.get(url);
        if (bitmap != null) {
            if (imageView != null) {
                // Recording the URL here also makes any pending worker result for an older URL
                // skip this view.
                mImageViews.put(imageView, url);
                imageView.setImageBitmap(bitmap);
            }
            if (imageLoaded != null) {
                imageLoaded.onBitmapLoaded(bitmap);
                imageLoaded.onCompleted();
            }
            return;
        }
        if (imageView != null) {
            // String.valueOf turns a null URL into "null", the same text the check on the main
            // thread compares against.
            mImageViews.put(imageView, String.valueOf(url));
            imageView.setImageResource(R.drawable.ic_user);
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = url == null ? null : getBitmap(url);
                if (loaded != null) {
                    // Only real images are cached; the placeholder is decoded again for each
                    // failure.
                    mMemoryCache.put(url, loaded);
                } else {
                    // The callback then gets the placeholder bitmap in place of the image.
                    loaded = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_user);
                }
                final Bitmap result = loaded;
                if (imageView != null) {
                    // Views may only be touched on the main thread, hence the post.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The view may have been handed another URL meanwhile (recycled).
                            if (String.valueOf(url).equals(mImageViews.get(imageView))) {
                                imageView.setImageBitmap(result);
                            }
                        }
                    });
                }
                if (imageLoaded != null) {
                    // Runs on the worker thread, so a callback that touches views must switch
                    // threads itself.
                    imageLoaded.onBitmapLoaded(result);
                    imageLoaded.onCompleted();
                }
            }
        });
    }

    /**
     * From the file cache, else downloaded into it; null when it cannot be had.
     */
    private Bitmap getBitmap(String url) {
        // The file is named by the URL's hash code, so one URL always maps to the same file.
        File file = new File(mCacheDir, String.valueOf(url.hashCode()));
        Bitmap bitmap = decodeFile(file);
        if (bitmap != null) {
            return bitmap;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            InputStream is = connection.getInputStream();
            // The body is streamed into the cache file in 8 KB chunks and then decoded from the
            // file, not from memory.
            OutputStream os = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.close();
            is.close();
            bitmap = decodeFile(file);
            if (bitmap == null) {
                // A file that does not decode is removed, so a later request downloads it again.
                file.delete();
            }
            return bitmap;
        } catch (Exception ex) {
            DebugLog.logE("Image " + url + ": " + ex);
            // A partly written file is removed too.
            file.delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Bitmap decodeFile(File file) {
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int scale = 1;
        // Doubles the divisor until both sides fit: 3000 x 2000 gives 1500 x 1000 at 2, still too
        // wide, then 750 x 500 at 4.
        while (bounds.outWidth / scale > REQUIRED_SIZE || bounds.outHeight / scale > REQUIRED_SIZE) {
            scale *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder keeps one pixel in every scale along each side.
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public interface ImageLoaded {
        void onCompleted();

        void onBitmapLoaded(Bitmap bitmap);
    }
}
