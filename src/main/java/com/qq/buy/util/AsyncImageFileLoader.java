/*
 * Loads image files into bitmaps on a fixed thread pool and keeps them in a cache of soft
 * references keyed by File, so a repeated request can reuse a bitmap the garbage collector has not
 * yet reclaimed. loadDrawable checks the cache first and on a hit calls the callback directly; on
 * a miss it queues a FileImageLoader that decodes a downsampled bitmap, fills the cache, then
 * calls the callback. Every delivery posts runUITaskOnImageLoaded to the owner activity's UI
 * thread and calls runNonUITaskOnImageLoaded on the current thread. destroy stops the pool and
 * recycles cached bitmaps, after which no more loads are queued.
 */
package com.qq.buy.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.qq.buy.common.IDestroy;
import com.qq.buy.show.ImageFileFilter;
import com.qq.buy.show.PicBucketInfo;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageFileLoader implements IDestroy {
    final public static int DEFAULTSIZE = 5;
    final public static String TAG = "AsyncImageFileLoader";
    
    /**
     * Shared by every loader instance and used both to list a directory and to recheck each entry.
     */
    protected final static ImageFileFilter mFileFilter = new ImageFileFilter();
    
    protected Activity mOwner = null;
    
    /**
     * Pool threads write to this map and the calling thread reads it, hence the concurrent map; a
     * cleared soft reference leaves its key in place, and loadDrawable treats that key as a miss.
     */
    protected Map<File, SoftReference<Bitmap>> imageCache = null;
    protected ExecutorService executorService = null; // 线程池
    
    /**
     * 
     * @param owner 上下文
     * @param maxCosumer 最大并发线程数
     */
    public AsyncImageFileLoader(Activity owner, int maxCosumer){
        mOwner = owner;
        imageCache = new ConcurrentHashMap<File, SoftReference<Bitmap>>();
        // maxCosumer must be at least 1, because newFixedThreadPool rejects zero or negative
        // sizes.
        executorService = Executors.newFixedThreadPool(maxCosumer);
    }
    
    public AsyncImageFileLoader(Activity owner){
        this(owner, DEFAULTSIZE);
    }


    /**
     * load图片文件
     * @param picInfo 图片信息
     * @param imgView 图片控件
     * @param width 图片显示宽度
     * @param height 图片显示高度
     * @param callback 操作UI代码
     * 
     */
    public void loadDrawable(PicBucketInfo.PicInfo picInfo, final ImageView imgView, final int width, final int height,
            IImageFileLoadedCallBack callback) {
        if (picInfo != null) {
            final String filePath = picInfo.getPicPath();
            File picFile = new File(filePath);
            // Only regular files are looked up, so a directory path always goes to the pool and is
            // decoded again.
            if (picFile.isFile() && imageCache.containsKey(picFile)) {
                final SoftReference<Bitmap> img = imageCache.get(picFile);
                if (img != null) {
                    Bitmap bitmap = img.get();
                    if (bitmap!=null) {
                        final BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        final IImageFileLoadedCallBack _cback = callback;
                        final File _imgFile = picFile;
                        // The UI task is only posted, while the non-UI task runs at once on the
                        // caller's thread, so the non-UI task can finish before the UI task
                        // starts.
                        mOwner.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                _cback.runUITaskOnImageLoaded(imgView, drawable, _imgFile);
                            }
                        });
                        _cback.runNonUITaskOnImageLoaded(imgView, drawable, _imgFile);
                        return;
                    }
                }    
            }

            // After destroy the pool is null or shut down, and the request is dropped without any
            // callback.
            if (executorService != null && !executorService.isTerminated() && !executorService.isShutdown()) {
                FileImageLoader thread = new FileImageLoader(picFile, imgView, width, height);
                thread.setCallback(callback);
                executorService.execute(thread);
            }
        }
    }
    
    /**
     * Same flow as the PicInfo overload, but it takes the File directly instead of building one
     * from the picture path.
     */
    public void loadDrawable(File imgFile, final ImageView imgView, final int width, final int height,
            IImageFileLoadedCallBack callback) {
        if (imgFile != null) {
            if (imgFile.isFile() && imageCache.containsKey(imgFile)) {
                final SoftReference<Bitmap> img = imageCache.get(imgFile);
                if (img != null) {
                    Bitmap bitmap = img.get();
                    if (bitmap!=null) {
                        final BitmapDrawable drawable = new BitmapDrawable(bitmap);
                        final IImageFileLoadedCallBack _cback = callback;
                        final File _imgFile = imgFile;
                        mOwner.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                _cback.runUITaskOnImageLoaded(imgView, drawable, _imgFile);
                            }
                        });
                        _cback.runNonUITaskOnImageLoaded(imgView, drawable, _imgFile);
                        return;
                    }
                }    
            }

            if (executorService != null && !executorService.isTerminated() && !executorService.isShutdown()) {
                FileImageLoader thread = new FileImageLoader(imgFile, imgView, width, height);
                thread.setCallback(callback);
                executorService.execute(thread);
            }
        }
    }
    
    /**
     * Fetches the MediaStore micro thumbnail for a picture by its id and caches it under the
     * picture's file path, so a later loadDrawable for that path gets the thumbnail from the
     * cache. When MediaStore returns null, it runs the FileImageLoader set through
     * setFileImageLoaderOnLoadFail on this same thread; if none was set, nothing is delivered.
     */
    protected class ImageThumbnailLoader implements Runnable {
        protected PicBucketInfo.PicInfo mPicInfo = null;
        protected ImageView mImgView = null;
        protected FileImageLoader mImgFileLoader = null;
        protected IImageFileLoadedCallBack mCallback = null;
        
        protected ImageThumbnailLoader(PicBucketInfo.PicInfo picInfo, ImageView imgView){
            mPicInfo = picInfo;
            mImgView = imgView;
        }
        
        protected void setFileImageLoaderOnLoadFail(FileImageLoader imgLoader) {
            mImgFileLoader = imgLoader;
        }
        
        protected void setCallbackOnLoaded(IImageFileLoadedCallBack callbabck) {
            mCallback = callbabck;
        }
        
        @Override
        public void run() {
            final ContentResolver resolver = mImgView.getContext().getContentResolver();
            final Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mPicInfo.getPicId(),
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
            if (bitmap != null) {
                final File imgFile = new File(mPicInfo.getPicPath());
                imageCache.put(imgFile, new SoftReference<Bitmap>(bitmap));
                final BitmapDrawable drawable = new BitmapDrawable(bitmap);
                Log.d(TAG, "success load image thumbnail from MediaStore : " + mPicInfo.getDisplayName());
    
                mOwner.runOnUiThread(new Runnable() {
    
                    @Override
                    public void run() {
                        // setCallbackOnLoaded must have been called first, because the callback is
                        // used without a null check.
                        mCallback.runUITaskOnImageLoaded(mImgView, drawable, imgFile);
                    }
                });

                mCallback.runNonUITaskOnImageLoaded(mImgView, drawable, imgFile);
            } else if (mImgFileLoader != null) {
                Log.d(TAG, "fail load image thumbnail from MediaStore : " + mPicInfo.getDisplayName());
                mImgFileLoader.run();
            }
        }
     }
    
    /**
     * Decodes one file, or the first image inside a directory, at a size close to the suggested
     * width and height.
     */
    protected class FileImageLoader implements Runnable {
        protected File imgFile = null;
        protected ImageView mImgView = null;
        protected int sugWidth = 0;
        protected int sugHeight = 0;
        protected IImageFileLoadedCallBack mCallback = null;
        
        protected FileImageLoader(File file, ImageView imgView, int width, int height) {
            imgFile = file;
            sugWidth = width;
            sugHeight = height;
            mImgView = imgView;
        }
        
        protected void setCallback(IImageFileLoadedCallBack callbabck) {
            mCallback = callbabck;
        }
        
        @Override
        public void run()
        {
            // For a directory, the cache key is the image file chosen inside it, while the
            // callbacks still receive the directory itself.
            File targetFile = imgFile;
            // 如果是目录，取目录下第一张图片文件，绑定图标
            if (imgFile.isDirectory()) {
                targetFile = getRepresentFile(imgFile);
            }

            // A directory with no image files yields null, and then no callback runs at all.
            if (targetFile != null) {
                String filePath = targetFile.getAbsolutePath();
                BitmapFactory.Options tOpts = new BitmapFactory.Options();
                tOpts.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this first pass reads only the dimensions into
                // outWidth and outHeight and allocates no pixels.
                BitmapFactory.decodeFile(filePath, tOpts);

                // 缩放大小 
                int width = tOpts.outWidth;
                int height = tOpts.outHeight;
                // sugWidth and sugHeight must be non-zero, or this integer division throws.
                int wSample = width / sugWidth;
                int hSample = height / sugHeight;

                tOpts.inJustDecodeBounds = false;
                // The larger ratio wins so that both sides fit: a 1200x800 file with a suggested
                // 100x100 gives wSample 12 and hSample 8, so sampleSize is 12 and the result is
                // about 100x66, or 150x100 if the decoder rounds the factor down to 8. A file
                // smaller than the suggestion gives 0, which decodes at full size.
                int sampleSize = wSample > hSample ? wSample : hSample;
                tOpts.inSampleSize = sampleSize;
                tOpts.inPurgeable = true;
                final Bitmap bitmap = BitmapFactory.decodeFile(filePath, tOpts);

                if (bitmap != null) {
                    // Stored under the file actually decoded, replacing any earlier entry for that
                    // file.
                    imageCache.put(targetFile, new SoftReference<Bitmap>(bitmap));
                    final BitmapDrawable drawable = new BitmapDrawable(bitmap);
                    Log.d(TAG, "success load image file : " + filePath);

                    mOwner.runOnUiThread(new Runnable() {

                        @Override
                        public void run() 
                        { 
                            mCallback.runUITaskOnImageLoaded(mImgView, drawable, imgFile);
                        }
                    });

                    mCallback.runNonUITaskOnImageLoaded(mImgView, drawable, imgFile);
                } else {
                    Log.d(TAG, "fail load image file, bitmap is null : " + filePath);

                    // A failed decode still reaches the callback, with a null drawable, so callers
                    // must handle null.
                    mOwner.runOnUiThread(new Runnable() {

                        @Override
                        public void run() 
                        { 
                            mCallback.runUITaskOnImageLoaded(mImgView, null, imgFile);
                        }
                    });

                    mCallback.runNonUITaskOnImageLoaded(mImgView, null, imgFile);
                }
            }
        }
        
        protected File getRepresentFile(File dir) {
            // listFiles returns null when the path is not a readable directory; its order is
            // unspecified, so which file is picked depends on that listing and not on any sorting.
            File[] files = dir.listFiles(mFileFilter);
            if (files == null) {
                return null;
            }
            File firstImgFile = null;
            for (File file : files) {
                // 第一个图片文件
                if (file.isFile() && mFileFilter.accept(file)) {
                    firstImgFile = file;
                    break;
                }
            }
            return firstImgFile;
        }
    }

    /* (non-Javadoc)
     * @see com.qq.buy.common.IDestroy#destroy()
     */
    @Override
    public void destroy() {
        // shutdownNow interrupts running loads and drops queued ones; setting the field to null
        // makes later loadDrawable calls skip queuing.
        if (executorService != null && !executorService.isTerminated()) {
            executorService.shutdownNow();
            executorService = null;
        }

        // Cached bitmaps are recycled, so any ImageView still showing one from this cache must not
        // draw it again; the map keys remain, but every reference is cleared.
        if (imageCache != null) {
            // 释放缓存的图片
            for (SoftReference<Bitmap> image : imageCache.values()) {
                if (image != null) {
                    if (image.get() != null && !image.get().isRecycled()) {
                        image.get().recycle();
                    }
                    image.clear();
                }
            }
        }
    }
}
