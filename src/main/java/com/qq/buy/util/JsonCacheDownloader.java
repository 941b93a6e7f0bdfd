/*
 * Fetches JSON text over HTTP and caches it in three layers: an in-memory LRU hard cache of
 * strings, a soft-reference cache that receives entries evicted from the hard cache, and
 * LocalFileCache on disk, each keyed by a secondary key rather than the fetch URL. Every download
 * call first calls resetPurgeTimer, which schedules a single purge of both memory caches on the
 * worker thread's handler; the same handler also runs the background refreshes and file saves, one
 * after another. The download methods look in memory first, then use forceDownload, which returns
 * data from the local file at once and refreshes it in the background, and only goes to the
 * network when there is no file. downloadFromNet sends conditional requests, reports timing and
 * sizes to StatService, and uses the LocalFileCacheInfo flag isHasData to tell its callers whether
 * there is new data to store.
 */
package com.qq.buy.util;

import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;

import com.qq.buy.App;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.cache.LocalFileCacheInfo;
import com.tencent.stat.StatAppMonitor;
import com.tencent.stat.StatService;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JsonCacheDownloader {
    private static final String           LOG_TAG                                     = "JsonCacheDownloader";

    /**
     * Once the hard cache holds more than this many entries, its least recently used entry is
     * moved to the soft cache, so at most 10 strings are strongly held here.
     */
    private static final int              HARD_CACHE_CAPACITY                         = 10;
    /**
     * 5 * 60 * 1000 = 300000 ms, counted from the call that scheduled the purge, not from the
     * latest call.
     */
    private static final int              DELAY_BEFORE_PURGE                          = 5 * 60 * 1000;                                                                                                                                                                                                  // in
    // milliseconds

    private static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String LAST_MODIFIED = "Last-Modified";
    /**
     * Static and shared by all instances; true while a purge is pending, so resetPurgeTimer
     * schedules the purger only once per cycle.
     */
    private static boolean isHasClear = false;

    /**
     * forceDownload handles only NO_ASYNC_TASK, the default; with either other mode it returns
     * null without fetching.
     */
    public static enum Mode {
        NO_ASYNC_TASK,
        NO_DOWNLOADED_DRAWABLE,
        CORRECT
    }

    // Hard cache, with a fixed maximum capacity and a life duration
    @SuppressWarnings("serial")
    private static final HashMap<String, String> sHardDataCache        = new LinkedHashMap<String, String>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
                                                                           @Override
                                                                           protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                                                                               // Called by put after the new entry is inserted;
                                                                               // when an 11th key is added, the eldest entry goes
                                                                               // to the soft cache and is dropped here.
                                                                               if (size() > HARD_CACHE_CAPACITY) {
                                                                                   // Entries push-out of hard reference cache are transferred to soft reference cache
                                                                                   sSoftDataCache.put(eldest.getKey(), new SoftReference<String>(eldest.getValue()));
                                                                                   return true;
                                                                               } else {
                                                                                   return false;
                                                                               }
                                                                           }
                                                                       };

    // Soft cache for json strings kicked out of hard cache
    private static final ConcurrentHashMap<String, SoftReference<String>> sSoftDataCache        = new ConcurrentHashMap<String, SoftReference<String>>(HARD_CACHE_CAPACITY / 2);

    /**
     * Needs App.sWorkerThread to be started before this class is created; the purger, asynDownload
     * and asynSaveFile all run on that thread.
     */
    private final Handler                                                 purgeHandler          = new Handler(App.sWorkerThread.getLooper());

    private final Runnable                                                purger                = new Runnable() {
                                                                                                    public void run() {
                                                                                                        clearCache();
                                                                                                        // Clearing the flag after the purge lets the next
                                                                                                        // download call schedule a new purge.
                                                                                                        isHasClear = false;
                                                                                                    }
                                                                                                };

    private Mode                                                          mode                  = Mode.NO_ASYNC_TASK;


    /**
     * Returns the json for the specified url, from the cache if present,
     * otherwise downloaded.
     *
     * @param url     The url to fetch.
     * @param urlSecondary The cache key.
     * @return The json or null.
     */

    public String download(String url, String urlSecondary) {
        // url is the address fetched, while urlSecondary is the key for the memory and file
        // caches, so several URLs can share one cached entry.
        resetPurgeTimer();
        Log.d(LOG_TAG, ">>> url:" + url);

        long beginT = System.currentTimeMillis();
        String data = getFromCache(urlSecondary);

        // Did not obtain the data, download it
        if (data == null) {
            data = forceDownload(url, urlSecondary);
        }

        if (data != null) {
            Log.d(LOG_TAG, data);
        }

        Log.d(LOG_TAG, "<<< cost:" + (System.currentTimeMillis() - beginT));
        // It could be null
        return data;
    }

    /**
     * Performs a conditional GET against the file cache and returns the body only on HTTP 200; a
     * 304, any other code or an exception gives null, so a null here does not mean the cache is
     * empty.
     */
    public String downloadIfModified(String urlStr, String urlSecondary) {
        if (urlStr == null || !URLUtil.isNetworkUrl(urlStr)) {
            return null;
        }
        resetPurgeTimer();

        // The cache info is used below without a null check, so LocalFileCache.get must return an
        // object for any key.
        LocalFileCacheInfo cacheInfo = LocalFileCache.get(urlSecondary);

        Log.d(LOG_TAG, ">>> url:" + urlStr);
        long beginT = System.currentTimeMillis();

        HttpURLConnection httpConn = null;

        InputStream stream = null;

        String result = null;

        try {
            URL url = new URL(urlStr);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn = HttpUtils.preProcessHttp(httpConn);
            // If we have the data saved, we set the header
            if (cacheInfo.isHasData) {
                // lastModifyTime is the Last-Modified value saved with the file, sent back so the
                // server can answer 304.
                httpConn.addRequestProperty(IF_MODIFIED_SINCE, cacheInfo.lastModifyTime);
            }
            httpConn.connect();
            // We have a valid connection, check the contents
            // of the request
            int resCode = httpConn.getResponseCode();
            switch (resCode) {
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    Log.d(LOG_TAG, "NOT Modified since last request!");
                    break;
                case HttpURLConnection.HTTP_OK:
                    byte[] b = null;
                    cacheInfo.isHasData = false;// 标志一下，如果出现异常的话，就不保存缓存数据了，下次还能请求到数据

                    String lastModifyTime = httpConn.getHeaderField(LAST_MODIFIED);

                    // We read the content of the page
                    stream = httpConn.getInputStream();
                    // IOUtils.toByteArray reads the whole response body into memory.
                    b = IOUtils.toByteArray(new FlushedInputStream(stream));
                    cacheInfo.data = b;
                    if (b != null) {
                        result = new String(b);
                        // Only a response that carries Last-Modified is written to the file cache
                        // and the hard cache; a 200 without it returns the body but caches
                        // nothing, and isHasData stays false.
                        if (lastModifyTime != null) {
                            cacheInfo.isHasData = true;
                            cacheInfo.lastModifyTime = lastModifyTime;

                            asynSaveFile(urlSecondary, b, cacheInfo.lastModifyTime);
                            addJsonToCache(urlSecondary, result);
                        }
                    }
                    stream.close();
                    Log.d(LOG_TAG,
                            "Modified since last request! result is:" + (result == null ? "null" : result));
                    break;
                default:
                    // With no isHasData, the file is never marked as valid after an error
                    // response.
                    cacheInfo.isHasData = false;
                    String error = "Error " + resCode + " while retrieving json from" + url;
                    Log.w(LOG_TAG, error);
                    break;
            }

        } catch (IOException e) {
            String error = "IO Error while retrieving json from " + urlStr;
            Log.w(LOG_TAG, error, e);
        } catch (IllegalStateException e) {
            String error = "Incorrect URL: " + urlStr;
            Log.w(LOG_TAG, error, e);
        } catch (Exception e) {
            String error = "Error while retrieving json from " + urlStr;
            Log.w(LOG_TAG, error, e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                String error = "IO Error while retrieving json from " + urlStr;
                Log.w(LOG_TAG, error, e);
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        Log.d(LOG_TAG, "<<< cost:" + (System.currentTimeMillis() - beginT));

        return result;
    }

    /**
     * Works like download(url, urlSecondary) but trims both strings first, so a null argument
     * throws NullPointerException; tmpForReport is not read here.
     */
    public String download(String url, String urlSecondary, long tmpForReport) {
        resetPurgeTimer();
        url = url.trim();
        urlSecondary = urlSecondary.trim();
        Log.d(LOG_TAG, ">>> url:" + url);

        long beginT = System.currentTimeMillis();
        String data = getFromCache(urlSecondary);

        // Did not obtain the data, download it
        if (data == null) {
            data = forceDownload(url, urlSecondary);
        }

        if (data != null) {
            Log.d(LOG_TAG, data);
        }

        Log.d(LOG_TAG, "<<< cost:" + (System.currentTimeMillis() - beginT));

        // It could be null
        return data;
    }

    /**
     * Returns the json for the specified url, from the cache if present,
     * otherwise downloaded. The url is also used as the cache key.
     *
     * @param url The url to fetch.
     * @return The json or null.
     */
    public String download(String url) {
        // The URL is also the cache key, so the same trimmed string is used for lookup, fetch and
        // storage.
        resetPurgeTimer();
        url = url.trim();
        String data = getFromCache(url);

        // Did not obtain the data, download it
        if (data == null) {
            data = forceDownload(url, url);
        }

        return data;
    }


    /**
     * When the data comes from memory the call sleeps tmpForReport milliseconds before returning,
     * and an interrupt ends the sleep early; a network fetch never sleeps.
     */
    public String download(String url, long tmpForReport) {
        resetPurgeTimer();
        url = url.trim();
        String data = getFromCache(url);

        // Did not obtain the data, download it
        if (data == null) {
            data = forceDownload(url, url);
        } else {
            if (tmpForReport > 0) {
                try {
                    Thread.sleep(tmpForReport);
                } catch (InterruptedException e) {
                }
            }
        }

        return data;
    }

    public String forceDownload(String url, String urlSecondary) {
        if (url == null || !URLUtil.isHttpUrl(url)) {
            return null;
        }
        url = url.trim();
        urlSecondary = urlSecondary.trim();
        switch (mode) {
        case NO_ASYNC_TASK:
            // Use the local file if present and refresh it in the background
            LocalFileCacheInfo cacheData = LocalFileCache.get(urlSecondary);
            // A usable file is returned at once and refreshed 2 seconds later on the worker
            // thread, so a caller can get older data while the refresh is still running.
            if (cacheData != null && cacheData.isHasData && cacheData.data != null) {
                String json = new String(cacheData.data);
                asynDownload(url, urlSecondary, cacheData);

                return json;
            }
            // cacheData is passed on so that downloadFromNet can send If-Modified-Since and set
            // isHasData for the check below.
            String json = downloadFromNet(url, cacheData);
            if (json != null) {
                // After downloadFromNet, isHasData false means a 200 with Last-Modified; only then
                // are the bytes saved to file and memory.
                if (!cacheData.isHasData)
                //如果有新的文件，保存到本地
                {
                    asynSaveFile(urlSecondary, cacheData.data, cacheData.lastModifyTime);
                    addJsonToCache(urlSecondary, json);
                }
            } else {
                //提示网络错误
                return null;
            }

            return json;

        default:
            break;
        }

        return null;
    }

    /**
     * Returns the body for 200, the cached bytes for 304, or null for other codes, blank bodies
     * and exceptions. As a side effect it sets cacheInfo.isHasData: true means nothing new to save
     * (304, or a 200 with no Last-Modified), false means a new dated body was read or the request
     * failed.
     */
    private String downloadFromNet(String urlStr, LocalFileCacheInfo cacheInfo) {
        HttpURLConnection httpConn = null;

        InputStream stream = null;

        String result = null;
        long beginT = System.nanoTime();

        String defaultUrl = "Json/getJson.xhtml";
        // The stat always uses this fixed API name, not the requested URL, and its request size is
        // taken from the byte length of that name.
        StatAppMonitor monitor = getDefaultAppMonitor(defaultUrl);
        long sendK = 0;
        byte[] values = defaultUrl.getBytes();
        if(values != null) {
        	sendK =+ (long) values.length;
        }
        monitor.setReqSize(sendK);

        try {
            URL url = new URL(urlStr);
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn = HttpUtils.preProcessHttp(httpConn);
            // If we have the data saved, we set the header
            if (cacheInfo.isHasData) {
                httpConn.addRequestProperty(IF_MODIFIED_SINCE, cacheInfo.lastModifyTime);
            }
            httpConn.connect();
            // We have a valid connection, check the contents
            // of the request
            int resCode = httpConn.getResponseCode();
            // On 304 the cached bytes are sent back as the result, and the response size is
            // reported as 0.
            if (resCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                result = new String(cacheInfo.data);
                cacheInfo.isHasData = true;
                monitor.setReturnCode(resCode);
                monitor.setRespSize(0);
            } else {
                // Set to false before the body is read, so a failed or non-200 request leaves
                // nothing marked as valid to save.
                cacheInfo.isHasData = false;
                monitor.setReturnCode(resCode);
                monitor.setRespSize(0);
                if (resCode != HttpURLConnection.HTTP_OK) {
                    Log.w(LOG_TAG, "Error " + resCode + " while retrieving json from " + url);
                } else {
                    // We read the content of the page
                    String lastModifyTime = httpConn.getHeaderField(LAST_MODIFIED);
                    // For example, a 200 with Last-Modified leaves isHasData false, so
                    // forceDownload saves it; without the header, isHasData becomes true and the
                    // body is returned but not stored.
                    if (lastModifyTime != null) {
                        cacheInfo.lastModifyTime = lastModifyTime;
                    } else {
                        cacheInfo.isHasData = true;
                    }
                    stream = httpConn.getInputStream();

                    byte[] b = IOUtils.toByteArray(new FlushedInputStream(stream));
                    cacheInfo.data = b;
                    if (b != null) {
                        result = new String(b);
                    }
                    monitor.setReturnCode(resCode);
                    int respSize = 0;
                    if(cacheInfo.data != null) {
                    	respSize = cacheInfo.data.length;
                    }
                    monitor.setRespSize(respSize);
                }
            }

        } catch (IOException e) {
            String error = "I/O error while retrieving json from " + urlStr;
            Log.w(LOG_TAG, error, e);
        } catch (IllegalStateException e) {
            String error = "Incorrect URL: " + urlStr;
            Log.w(LOG_TAG, error);

        } catch (Exception e) {
            String error = "Error while retrieving json from " + urlStr;
            Log.w(LOG_TAG, error, e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                String error = "I/O error while retrieving json from " + urlStr;
                Log.w(LOG_TAG, error, e);
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        // Subtracting two System.nanoTime values and dividing by 1,000,000 gives the elapsed
        // milliseconds, e.g. 250,000,000 ns gives 250 ms.
        long costT = (System.nanoTime() - beginT )/1000000;
        monitor.setMillisecondsConsume(costT);
        // The stat is reported on every outcome, including exceptions, which leave the return code
        // at -1 unless a response code was read.
        StatService.reportAppMonitorStat(App.getApp().getApplicationContext(), monitor);

        //返回的不能是空串
        return (StringUtils.isBlank(result)) ? null : result;
    }
    /**
     * Method to create the default qq app monitor obj 默认的tmp统计对象初始化
     */	 
    private static StatAppMonitor getDefaultAppMonitor(String APIName) {
    	// Defaults for a request that never got a response: return code -1, sizes 0 and sampling
    	// 1.
    	StatAppMonitor monitor = new StatAppMonitor(APIName);
    	monitor.setReqSize(0);
    	monitor.setRespSize(0);
    	monitor.setReturnCode(-1);
    	monitor.setResultType(0);
    	monitor.setSampling(1);
    	return monitor; 
    }

    /**
     * Wraps the response stream so that skip keeps calling the underlying skip until n bytes are
     * skipped or a call skips nothing.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // For example, for n = 100 with underlying skips of 60 and then 40, the loop returns
            // 100; if the second skip returns 0 the result is 60.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    break;
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(Mode mode) {
        // Switching mode also empties both memory caches; the file cache is left unchanged.
        this.mode = mode;
        clearCache();
    }

    private void addJsonToCache(String url, String data) {
        if (data != null) {
            // Duplicate keys replace the old value and make it the most recently used; null data
            // is ignored, so null is never stored.
            synchronized (sHardDataCache) {
                sHardDataCache.put(url, data);
            }
        }
    }

    /**
     * Reads only from memory and the file cache and never from the network; when the file is not
     * marked valid it returns null.
     */
    public String downloadFromLocal(String url) {
        if (url == null) {
            return null;
        }

        String data = getFromCache(url);

        // Fall back to the local file cache
        if (data == null) {
            LocalFileCacheInfo tmpData = LocalFileCache.get(url);
            if (tmpData != null && tmpData.isHasData) {
                String json = new String(tmpData.data);
                return json;
            }
        }

        return data;
    }

    private String getFromCache(String url) {
        synchronized (sHardDataCache) {
            // remove followed by put puts the entry last in the LRU order, so it is evicted last.
            final String bitmap = sHardDataCache.get(url);
            if (bitmap != null) {
                // Data found in hard cache
                // Move element to the most recently used position, so that it is removed last
                sHardDataCache.remove(url);
                sHardDataCache.put(url, bitmap);
                return bitmap;
            }
        }

        // Then try the soft reference cache
        SoftReference<String> bitmapReference = sSoftDataCache.get(url);
        // A hit in the soft cache is returned without being moved back into the hard cache.
        if (bitmapReference != null) {
            final String bitmap = bitmapReference.get();
            if (bitmap != null) {
                // Data found in soft cache
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                sSoftDataCache.remove(url);
            }
        }

        return null;
    }

    /**
     * Removes the entry for the given key from the memory caches and the local file cache.
     */
    public void clearCache(String url) {
        // Null or empty keys are ignored; otherwise the key is removed from both memory caches and
        // its file is deleted, so the next download must go to the network.
        if (StringUtils.isNotEmpty(url)) { 
            synchronized (sHardDataCache) {
                sHardDataCache.remove(url);
            }
            sSoftDataCache.remove(url);

            LocalFileCache.delete(url);
        }

    }

    /**
     * Clears the in-memory caches.
     */
    public static void clearCache() {
        // Only the memory caches are cleared; files saved by LocalFileCache remain and
        // forceDownload still serves them.
        synchronized (sHardDataCache) {
            sHardDataCache.clear();
        }
        sSoftDataCache.clear();
    }

    /**
     * Downloads the specified url in the background after a short delay and
     * updates the local file cache and the memory cache if new data arrived.
     * @param url The url to fetch.
     * @param key The cache key.
     * @param cacheData The local cache info for the key.
     */
    private void asynDownload(final String url, final String key, final LocalFileCacheInfo cacheData) {
        Runnable r = new Runnable() {
            public void run() {
                long beginT = System.currentTimeMillis();
                String data = downloadFromNet(url, cacheData);
                Log.d(LOG_TAG, "asynDownload-forceDownload-downloadFromNet " + key + " cost:"
                        + (System.currentTimeMillis() - beginT));

                // isHasData was set by downloadFromNet; false after a non-null result means a new
                // dated body, which replaces the file and the hard cache entry, while a 304
                // changes nothing.
                if (data != null) {
                    // Add to cache for future use
                    if (!cacheData.isHasData) {
                        LocalFileCache.save(key, cacheData.data, cacheData.lastModifyTime);

                        Log.d(LOG_TAG, "asynDownload-forceDownload-save " + key + "cost:"
                                + (System.currentTimeMillis() - beginT));
                        addJsonToCache(key, data);
                    }
                }

                Log.d(LOG_TAG, "asynDownload-forceDownload-addToCache " + key + " cost:"
                        + (System.currentTimeMillis() - beginT));

            }
        };
        // Posting with a 2000 ms delay on the worker handler puts the refresh after any work
        // already queued there.
        purgeHandler.postDelayed(r, 2000);
    }

    /**
     * Saves the given content to the local file cache in the background.
     * @param key The cache key.
     * @param content The content to save.
     * @param lastModifyTime The Last-Modified value of the content.
     */
    private void asynSaveFile(final String key, final byte[] content, final String lastModifyTime) {

        Runnable r = new Runnable() {
            public void run() {
                LocalFileCache.save(key, content, lastModifyTime);
            }
        };
        // Saving runs on the worker thread, so a file may not yet exist when the caller returns;
        // the hard cache entry is added by the caller right away.
        purgeHandler.post(r);

    }

    private void resetPurgeTimer() {
        if (!isHasClear) {
            isHasClear = true;
            purgeHandler.removeCallbacks(purger);
            purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
        }

    }
}
