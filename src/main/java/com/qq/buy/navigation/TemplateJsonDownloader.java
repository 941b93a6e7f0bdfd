/*
 * Loads a topic's navigation template JSON and prefers a cached copy. Cached text that parses
 * successfully is returned unless the server, asked with the cached lastModifyTime, sends a valid
 * newer version. A valid fresh response is saved to the cache on a background worker and then
 * returned. When there is no usable cache, a full request without lastModifyTime is made, and null
 * is returned if it fails. Cached data that fails to parse is deleted.
 */
package com.qq.buy.navigation;

import android.content.Context;

import com.qq.buy.App;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.cache.LocalFileCacheInfo;
import com.qq.buy.navigation.bean.NavigationJsonResult;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 导航页json下载类
 * 优先使用本地缓存中的JSON,并带上其lastModifyTime向网络请求更新,网络获取失败时使用本地数据
 */
public class TemplateJsonDownloader {
    // url前缀
    private String urlPrefix = "";
    /**
     * Appended word for word to the end of every encoded request URL.
     */
    private String reportStr = "";
    private Context context;

    public TemplateJsonDownloader(Context context, String reportStr) {
        this.context = context;
        this.reportStr = reportStr;
    }

    /**
     * 请求
     * 
     * @return 请求结果,失败时为null
     */
    public NavigationJsonResult getJsonResult(String topicId) {
        // urlPrefix is recomputed on each call from the current environment, and both getUrl
        // overloads read it, so they only work after this line has run.
        this.urlPrefix = App.getApp().getEnv().getPpTemplateServerUrl() + "template.xhtml?";

        // 先在本地缓存文件中找,再去网络获取更新
        // 如果网络获取失败,则使用本地
        NavigationJsonResult localJsonResult = null;

        // The cache key uses the raw topic id, while request URLs use the URL-encoded id.
        String key = getKey(topicId);
        String localJsonStr = downloadFromLocal(key);

        // downloadFromLocal returns "" when nothing is cached, so a missing entry skips straight
        // to the full download below.
        if (!StringUtils.isBlank(localJsonStr)) {
            boolean localRet = false;
            try {
                JSONObject localJson = new JSONObject(localJsonStr);
                localJsonResult = new NavigationJsonResult();
                localJsonResult.setJsonObj(localJson);

                localRet = localJsonResult.parseJsonObj();
                // A cache entry that fails to parse is deleted so later calls do not try it again.
                if (!localRet) {
                    clearCache(key);
                }
            }
            catch (Exception e) {// 解析本地数据失败,删除本地缓存
                clearCache(key);
            }

            if (localRet) {
                try {
                    String url;
                    // 只要本地存在，url就要改变
                    if (!StringUtils.isBlank(localJsonResult.lastModifyTime)) {
                        url = this.getUrl(topicId, localJsonResult.lastModifyTime);
                    }
                    else {
                        url = this.getUrl(topicId);
                    }

                    String remoteJsonStr = HttpUtils.downloadURLByGet(context, url);
                    JSONObject remoteJson = new JSONObject(remoteJsonStr);
                    NavigationJsonResult remoteJsonResult = new NavigationJsonResult();
                    remoteJsonResult.setJsonObj(remoteJson);
                    boolean ret = remoteJsonResult.parseJsonObj();
                    if (ret) {
                        // 请求网络数据成功,保存到本地
                        asynSaveFile(key, remoteJsonStr.getBytes("utf-8"), remoteJsonResult.lastModifyTime);
                        return remoteJsonResult;
                    }
                    else if (remoteJsonResult.errCode == 2) {
                        // 如果网络返回的结果没有变化，则返回本地的数据
                        return localJsonResult;
                    }
                }
                catch (Exception e) {
                    // 网络获取失败,使用本地数据
                }

                // Reached when the server's reply fails to parse with an errCode other than 2, or
                // when the request throws. Both cases fall back to the cached result.
                return localJsonResult;
            }
        }

        // 本地没有可用数据时，用不带lastModifyTime的url访问，这样得到所有数据
        try {
            String remoteJsonStr = HttpUtils.downloadURLByGet(context, this.getUrl(topicId));
            JSONObject remoteJson = new JSONObject(remoteJsonStr);
            NavigationJsonResult remoteJsonResult = new NavigationJsonResult();
            remoteJsonResult.setJsonObj(remoteJson);
            boolean ret = remoteJsonResult.parseJsonObj();
            if (ret) {
                // 请求网络数据成功,保存到本地
                asynSaveFile(key, remoteJsonStr.getBytes("utf-8"), remoteJsonResult.lastModifyTime);

                return remoteJsonResult;
            }
        }
        catch (Exception e) {
            // If the full download fails, the cache entry for this key is also removed, and the
            // method returns null.
            clearCache(key);
        }

        return null;
    }

    /**
     * Returns null for a blank key, "" when the cache has no data, and otherwise the cached bytes
     * decoded with the platform default charset.
     */
    private String downloadFromLocal(String key) {
        String localJsonStr;
        if (StringUtils.isBlank(key)) {
            localJsonStr = null;
        }
        else {
            localJsonStr = "";
            LocalFileCacheInfo data = LocalFileCache.get(key);
            if (data != null && data.isHasData) {
                localJsonStr = new String(data.data);

            }
        }
        return localJsonStr;
    }

    /**
     * The key is the template URL prefix plus "tid=" and the unencoded id, for example prefix +
     * "tid=12".
     */
    private String getKey(String topicId) {
        final String URL_PRFIX = App.getApp().getEnv().getPpTemplateServerUrl() + "template.xhtml?";
        String key = URL_PRFIX + "tid=" + topicId;
        return key;
    }

    /**
     * 提供默认的URL地址
     */
    private String getUrl(String topicId) {
        String theUrl = "";
        try {
            // URLEncoder turns a space into "+", so the id "a b" becomes "tid=a+b".
            theUrl = urlPrefix + "tid=" + URLEncoder.encode(topicId, "utf-8") + this.reportStr;
        }
        catch (UnsupportedEncodingException e) {
            // 这里不可能有异常
            theUrl = urlPrefix + "tid=" + topicId;
        }

        return theUrl;
    }

    private String getUrl(String topicId, String lastModifyTime) {
        String theUrl = "";
        try {
            theUrl =
                    urlPrefix + "tid=" + URLEncoder.encode(topicId, "utf-8") + "&lastModifyTime="
                            + URLEncoder.encode(lastModifyTime, "utf-8") + this.reportStr;
        }
        catch (UnsupportedEncodingException e) {
            // 这里不可能有异常
            theUrl = urlPrefix + "tid=" + topicId;
        }

        return theUrl;
    }

    /**
     * 清空缓存
     */
    private void clearCache(String key) {
        if (!StringUtils.isBlank(key)) {
            LocalFileCache.delete(key);
        }
    }

    /**
     * Posting the save to App.sWorker means this method returns before the file is written, so a
     * call made right afterwards may still read the old cache entry.
     */
    private void asynSaveFile(final String key, final byte[] content, final String lastModifyTime) {
        App.getApp();
        App.sWorker.post(new Runnable() {

            @Override
            public void run() {
                LocalFileCache.save(key, content, lastModifyTime);
            }
        });
    }

}
