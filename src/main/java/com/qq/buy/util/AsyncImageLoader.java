/*
 * Loads images off the UI thread. loadDrawable returns a bitmap still held in the soft-reference
 * memory map; otherwise it submits a task to a fixed thread pool that takes bytes from the local
 * file cache (when enabled and fresh) or from the network, decodes them and posts the result
 * through a main-looper Handler to the callback. The LocalFileCacheInfo object carries state from
 * downloadFromNet to the caller: isHasData left false after a download means the new bytes should
 * be saved. destroy shuts the pool and recycles cached bitmaps, after which loadDrawable submits
 * nothing.
 */
package com.qq.buy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.qq.buy.App;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.cache.LocalFileCacheInfo;
import com.qq.buy.common.IDestroy;
import com.tencent.stat.StatAppMonitor;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步图片加载
 */
public class AsyncImageLoader implements IDestroy{

	static final private String LOG_TAG = "AsyncImageLoader";
	static final private String LAST_MODIFIED = "Last-Modified";
	static final private String IF_MODIFIED_SINCE = "If-Modified-Since";
	/**
	 * One thread more than the core count, so a 4-core device gets a pool of 5.
	 */
	static final private int DEFAULTSIZE = Runtime.getRuntime().availableProcessors() + 1;
	// 图片内存缓存，软引用
	private Map<String, SoftReference<Bitmap>> imageCache = null;
	private ExecutorService executorService = null;
	/**
	 * One options object is shared by every decode on the pool threads.
	 */
	private BitmapFactory.Options opts = new BitmapFactory.Options();
	private boolean isNeedFileCache = false;
	
	/**
	 * 初始化，默认线程池大小为CPU的核数+1
	 */
	public AsyncImageLoader(){
		this(DEFAULTSIZE, false);
	}
	
	/**
	 * 初始化
	 * @param firstThreadBool 是否走文件缓存
	 */
	public AsyncImageLoader(boolean firstThreadBool){
		this(DEFAULTSIZE, firstThreadBool);
	}

	/**
	 * 初始化
	 * @param size 指定线程池大小
	 */
	public AsyncImageLoader(int size){
		this(size, false);
	}
	
	/**
	 * 初始化
	 * @param size 指定线程池大小
	 * @param isNeedFileCachBool 是否走文件缓存，需要，则传true
	 */
	public AsyncImageLoader(int size, boolean isNeedFileCachBool){
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
		executorService = Executors.newFixedThreadPool(size);
		this.isNeedFileCache = isNeedFileCachBool;
		opts.inPurgeable = true;
	}
	
	/**
	 * Returns true on a 304, or on a 200 whose body stream opens, after filling savaCache's data,
	 * lastModifyTime and isHasData. Other codes and exceptions give false. Timing and sizes are
	 * always reported to StatService at the end, even on failure.
	 */
	private boolean downloadFromNet(String photoUrl,
			LocalFileCacheInfo savaCache) {
		boolean result = false;
		InputStream inputStream = null;
		HttpURLConnection connection = null;
		long beginT = System.nanoTime();
		long costTime = 0;
		String apiUrl = "img/getImg.xhtml";
		StatAppMonitor appMonitor = getDefaultAppMonitor(apiUrl);
		
		long reqSize = 0;
		byte[] retData;
		try {
			// The request size recorded is the byte length of the fixed API path (16 bytes in
			// UTF-8), not of the real request.
			retData = apiUrl.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			retData = apiUrl.getBytes();
		}
		if (retData != null) {
			reqSize = retData.length;
		}
		appMonitor.setReqSize(reqSize);
		
		try {
			URL url = new URL(photoUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection = HttpUtils.preProcessHttp(connection);
			// The request is conditional only when the cache already holds data, reusing the
			// Last-Modified value saved with it.
			if(savaCache.isHasData){
				connection.addRequestProperty(IF_MODIFIED_SINCE, savaCache.lastModifyTime);
			}
			int code = connection.getResponseCode();
			// A 304 leaves savaCache.data as the cached bytes, so the caller decodes those.
			if (code == 304) {
				savaCache.isHasData = true;
				result = true;
				appMonitor.setReturnCode(code);
				appMonitor.setRespSize(0);
			}
			else {
				// Resetting here makes a fresh body count as unsaved unless the header check below
				// sets it back to true.
				savaCache.isHasData = false;

				if (code != 200) {
					appMonitor.setReturnCode(code);
					appMonitor.setRespSize(0);
					Log.w(LOG_TAG, "Error " + code + " while retrieving image from " + photoUrl);
				}
				else {
					inputStream = connection.getInputStream();
					if (inputStream != null) {
						// The body is always read; without Last-Modified it is not saved to the file cache.
						if(!StringUtils.isBlank(connection.getHeaderField(LAST_MODIFIED))){
							savaCache.lastModifyTime = connection.getHeaderField(LAST_MODIFIED);
						}
						else {
							savaCache.isHasData = true;
						}
						savaCache.data = IOUtils.toByteArray(new JsonCacheDownloader.FlushedInputStream(inputStream));
						
						appMonitor.setReturnCode(code);
						int respSize = 0;
						if (savaCache.data != null) {
							respSize = savaCache.data.length;
						}
						appMonitor.setRespSize(respSize);
						result = true;
					}
				}
			}

		} catch (final IOException e) {
			Log.w(LOG_TAG, "I/O error while retrieving image from " + photoUrl, e);
		} catch (final IllegalStateException e) {
			Log.w(LOG_TAG, "Incorrect URL: " + photoUrl);
		} catch (final Exception e) {
			Log.w(LOG_TAG, "Error while retrieving image from " + photoUrl, e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.w(LOG_TAG, "Error while closing inputStream " + photoUrl, e);
				}
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
		// Converts nanoseconds to milliseconds, so 250,000,000 ns becomes 250 ms.
		costTime = (System.nanoTime() - beginT) / (1000 * 1000);
		appMonitor.setMillisecondsConsume(costTime);
		StatService.reportAppMonitorStat(App.getApp().getApplicationContext(), appMonitor);
		return result;
	}
	
	/**
	 * A return code of -1 stands until a real HTTP status is set, so a request that throws is
	 * reported with -1.
	 */
	private static StatAppMonitor getDefaultAppMonitor(String apiUrl) {
		StatAppMonitor appMonitor = new StatAppMonitor(apiUrl);
		appMonitor.setReqSize(0);
		appMonitor.setRespSize(0);
		appMonitor.setReturnCode(-1);
		appMonitor.setResultType(0);
		appMonitor.setSampling(1);
		return appMonitor;
	}
	
	/**
	 * 加载图片
	 * 1.内存中有对应的软引用，直接返回软引用对应的Bitmap
	 * 2.否则交给线程池加载，加载完成后通过回调通知UI线程
	 * 	1)走文件缓存时，有缓存数据且未超过指定检查时间，直接使用缓存数据
	 *  2)否则走网络访问，带IF_MODIFIED_SINCE判断缓存是否有效，有新数据时异步保存到文件
	 *  3)解码成功后保存到内存，即软引用
	 * @param imageUrl 图片地址
	 * @param imageView 图片容器，用于UI线程绘制
	 * @param imageCallback 图片加载完成后的回调处理
	 * @return 内存中已有的图片，否则返回null
	 */
	public Drawable loadDrawable(final String imageUrl, 
			final ImageView imageView,
			final IImageLoadedCallBack imageCallback) {
		// Returns at once, either with a memory-cached image or null. A null URL returns null and
		// the callback never fires.
		Drawable drawable = null;
		if(imageUrl == null){
			return drawable;
		}
		
		// A new Handler on the main looper for each call makes the callback run on the UI thread.
		// A null message object signals that loading failed.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				if(message.obj == null){
					imageCallback.imageLoaded(imageView, null, imageUrl.trim());
				}
				else {
					imageCallback.imageLoaded(imageView, (Drawable) message.obj, imageUrl.trim());
				}
			}
		};

		// Keys are the trimmed URL. If the soft reference has been cleared, the code falls through
		// and reloads the image.
		if (imageCache.containsKey(imageUrl.trim())) {
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl.trim());
			Bitmap cacheBitmap = softReference.get();
			if (cacheBitmap != null) {
				drawable = new BitmapDrawable(cacheBitmap);
				return drawable;
			}
		}

	    try {
	    	// After destroy the pool is null or shut down, so nothing is submitted and the
	    	// callback is never called.
	    	if(executorService != null 
	    			&& (!executorService.isTerminated())
	    			&& (!executorService.isShutdown())){
	    		executorService.submit(new Runnable() {
		    		@Override
		    		public void run() {
		    			try {
		    				Bitmap bitmap = null;
		    				boolean isOk = false;
		    				long beginTime = System.currentTimeMillis();
		    				LocalFileCacheInfo savaCache = new LocalFileCacheInfo();
		    				if(isNeedFileCache){
		    					savaCache = LocalFileCache.get(imageUrl.trim());
		    					// beginTime comes from currentTimeMillis, so the file copy is used
		    					// without a request only while its age in milliseconds is within
		    					// mustImageExipreCheckTime.
		    					if(savaCache.data != null 
		    							&& beginTime - savaCache.lastModifyTimeL <= LocalFileCache.mustImageExipreCheckTime){
		    						isOk = true;
		    					}
		    					else {
		    						isOk = downloadFromNet(imageUrl.trim(), savaCache);
		    						// Saves only when a new body arrived with a Last-Modified
		    						// header. A 304 or a header-less body leaves isHasData true.
		    						if(isOk && !savaCache.isHasData){
		    							asynSaveFile(imageUrl.trim(), savaCache.data, savaCache.lastModifyTime);
		    						}
		    					}
		    				}
		    				else {
		    					isOk = downloadFromNet(imageUrl.trim(), savaCache);
		    				}
		    				
		    				// Decodes only when the load succeeded and returned non-empty bytes.
		    				// Otherwise bitmap stays null and the callback gets null.
		    				if(isOk && savaCache.data != null && savaCache.data.length > 0){
		    					bitmap = BitmapFactory.decodeByteArray(savaCache.data, 0, savaCache.data.length, opts);
		    				}
		    				
		    				if (bitmap != null) {
		    					imageCache.put(imageUrl.trim(), new SoftReference<Bitmap>(bitmap));
		    					Message message = handler.obtainMessage(0, new BitmapDrawable(bitmap));
		    					handler.sendMessage(message);
		    				} else {
		    					Message message = handler.obtainMessage(0, null);
		    					handler.sendMessage(message);
		    				}
		    			} catch (Exception e) {
		    				// If the task throws, the error is only logged and the callback is not
		    				// called.
		    				Log.e(LOG_TAG, e.getMessage(), e);
		    			}
		    		}
		    	});
	    	}
	    } catch (Exception e) {
	    	
	    }
		return drawable;
	}
	
	/**
	 * Writes the file cache on App.sWorker rather than the pool thread. If sWorker is null, the
	 * save is dropped.
	 */
	private void asynSaveFile(final String key, final byte[] content, final String lastTime){
		if(App.sWorker != null){
			App.sWorker.post(new Runnable() {
				@Override
				public void run() {
					LocalFileCache.save(key, content, lastTime);
				}
			});
		}
	}
	
	@Override
	public void destroy() {
		
		// shutdownNow interrupts running tasks. Nulling the field makes later loadDrawable calls
		// skip submission.
		if (executorService != null && !executorService.isTerminated()) {
			executorService.shutdownNow();
			executorService = null;
		}

		if (imageCache != null) {
			// Recycles each bitmap that is still reachable, then clears its soft reference.
			for (SoftReference<Bitmap> image : imageCache.values()) {
				if (image != null) {
					if (image.get() != null) {
						if (!image.get().isRecycled()) {
							image.get().recycle();
						}
					}
					image.clear();
				}
			}
		}
	}

	/**
	 * The count includes entries whose soft references have been cleared.
	 */
	public int size(){
		return imageCache.size();
	}
}
