/*
 * Loads cached image files from disk on a fixed thread pool and delivers the resulting drawables
 * to a callback on the main thread. loadDrawable answers at once from an in-memory map on a hit;
 * on a miss it returns null while a worker decodes the file, stores the bitmap in the map and
 * posts it through a main-looper Handler that calls the callback. A file that fails to decode is
 * deleted on App.sWorker. destroy stops the pool, suppresses later callbacks, and recycles and
 * clears every cached bitmap, after which cache misses schedule no load.
 */
package com.qq.buy.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.qq.buy.App;
import com.qq.buy.common.IDestroy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads cached image files on a thread pool and keeps the decoded bitmaps in memory, keyed by full
 * path and target size, until destroy.
 */
public class ImageCacheLoader implements IDestroy {

    private static final String TAG = "ImageCacheLoader";

    /**
     * One thread more than there are processors, e.g. 5 threads on a 4-core device.
     */
    private static final int DEFAULTSIZE = Runtime.getRuntime().availableProcessors() + 1;

    private Map<String, Bitmap> imageCache = null;
    private ExecutorService executorService = null;
    /**
     * Volatile because destroy may set it on one thread while the handler reads it on the main
     * thread.
     */
    private volatile boolean destroyed = false;

    public ImageCacheLoader(int threadCount) {
        imageCache = new ConcurrentHashMap<String, Bitmap>();
        executorService = Executors.newFixedThreadPool(threadCount);
    }

    public ImageCacheLoader() {
        this(DEFAULTSIZE);
    }

    /**
     * A size of -1 by -1 makes the worker decode the file at full size.
     */
    public Drawable loadDrawable(final ImageView imageView, final String imageFullPath,
            final IImageLoadedCallBack imageLoadedCallBack) {
        return loadDrawable(imageView, imageFullPath, -1, -1, imageLoadedCallBack);
    }

    public Drawable loadDrawable(final ImageView imageView, final String imageFullPath,
            final int targetWidth, final int targetHeight,
            final IImageLoadedCallBack imageLoadedCallBack) {
        if (imageView == null || StringUtils.isEmpty(imageFullPath)) {
            return null;
        }

        // search in memory cache, where each target size has its own entry
        final String cacheKey = imageFullPath + "@" + targetWidth + "x" + targetHeight;
        // Keys look like "/x/a.png@120x80", or "/x/a.png@-1x-1" for full size, so the same file at
        // two sizes is cached as two entries.
        if (imageCache.containsKey(cacheKey)) {
            Bitmap bitmap = imageCache.get(cacheKey);
            // A hit returns a new drawable immediately, and the callback is not called for it.
            if (bitmap != null) {
                return new BitmapDrawable(bitmap);
            }

            // else search in sdcard
        }

        // UI
        final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                // Results that arrive after destroy are dropped, so the callback does not run once
                // the loader is destroyed.
                if (destroyed) {
                    return;
                }
                if (msg == null) {
                    imageLoadedCallBack.imageLoaded(imageView, null, imageFullPath);
                } else {
                    imageLoadedCallBack.imageLoaded(imageView, (Drawable)msg.obj, imageFullPath);
                }
            }
        };

        try {
            // After destroy the pool field is null, so a miss then returns null with no load and
            // no callback.
            if (executorService != null && !executorService.isTerminated()
                    && !executorService.isShutdown()) {
                executorService.submit(new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // worker
                        try {
                            Bitmap bitmap = null;
                            if (targetWidth == -1 && targetHeight == -1) {
                                bitmap = ImageCache.readBitmapCache(imageFullPath);
                            } else {
                                bitmap = ImageCache.readBitmapCache(imageFullPath,
                                        targetWidth, targetHeight);
                            }
                            Message message;
                            // A null bitmap means the file is missing or undecodable, so the
                            // callback receives a null drawable and the file is deleted.
                            if (bitmap != null) {
                                // Stored before the message is sent, so a later call for the same
                                // key is answered from the map.
                                imageCache.put(cacheKey, bitmap);
                                message = handler.obtainMessage(0, new BitmapDrawable(
                                        bitmap));
                            } else {
                                message = handler.obtainMessage(0, null);
                                asynDeleteImage(imageFullPath);
                            }
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            Log.e(TAG,
                                    "retrieving image from local cache failed with exception",
                                    e);
                        }
                    }
                }));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    private void asynDeleteImage(final String fileFullPath) {
        // Deletion is skipped when App.sWorker is null.
        if (!StringUtils.isEmpty(fileFullPath) && App.sWorker != null) {
            App.sWorker.post(new Runnable() {
                @Override
                public void run() {
                    ImageCache.deleteBitmapCache(fileFullPath);
                }
            });
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        // shutdownNow interrupts running workers; clearing the field makes later loadDrawable
        // calls skip submission.
        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdownNow();
            executorService = null;
        }
        if (imageCache != null) {
            // Recycling frees each bitmap's pixels, so a drawable still holding one of these
            // bitmaps can no longer be drawn.
            for (Bitmap bitmap : imageCache.values()) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            imageCache.clear();
        }
    }
}
