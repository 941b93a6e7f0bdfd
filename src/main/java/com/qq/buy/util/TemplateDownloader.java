/*
 * Fetches a template's JSON by id, preferring a fresh server copy and falling back to the locally
 * cached one. download first runs any cached JSON through the shared jsonResult parser and deletes
 * the cache entry when it fails to parse or is not marked succeeded. With a usable cache it asks
 * the server, passing the cached lastModifyTime when present, and returns the server reply only if
 * that reply parses and succeeds; otherwise it returns the cached copy. Without a usable cache it
 * makes a plain request. Successful server replies are written back to the cache on the app's
 * worker thread.
 */
package com.qq.buy.util;

import android.content.Context;
import android.util.Log;

import com.qq.buy.App;
import com.qq.buy.cache.TemplateCache;
import com.qq.buy.common.TemplateJsonResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

public class TemplateDownloader {
	/**
	 * Rebuilt from the environment's template server URL at the start of every download call, so
	 * getKey and both getUrl methods depend on download having set it first.
	 */
	private String urlPrefix = "";
	/**
	 * One parser is reused for both the local and the remote JSON, and each
	 * setJsonObj/parseJsonObj pair replaces the previous result, so the cached lastModifyTime must
	 * be read before the remote reply is parsed.
	 */
	private TemplateJsonResult jsonResult = new TemplateJsonResult();
	private Context context;

	public TemplateDownloader(Context context) {
		this.context = context;
	}

	public JSONObject download(String templateId) {
		urlPrefix = App.getApp().getEnv().getPpTemplateServerUrl() + "template.xhtml?";
		JSONObject returnJsonObj = null;
		JSONObject localJsonObj = null;
		JSONObject remoteJsonObj = null;

		// The cache key uses the raw id rather than the encoded one, for example prefix + "tid=a
		// b" rather than "tid=a+b".
		String key = getKey(templateId);
		String localJsonStr = TemplateCache.getLocalJsonStr(key);

		if (!StringUtils.isBlank(localJsonStr)) {
			boolean localRet = false;

			try {
				localJsonObj = new JSONObject(localJsonStr);
				jsonResult.setJsonObj(localJsonObj);
				boolean ret = jsonResult.parseJsonObj();

				if (ret && jsonResult.isSucceed()) {
					localRet = true;
				} else {
					// 本地缓存无效，删除
					TemplateCache.delete(key);
				}

			} catch (Exception e) {
				// Cached text that is not valid JSON, or that makes the parser throw, is removed
				// and the local path is abandoned for this call.
				TemplateCache.delete(key);
			}
			if (localRet) {
				try {
					String url;
					// lastModifyTime still holds the value parsed from the cached copy at this
					// point.
					if (!StringUtils.isBlank(jsonResult.lastModifyTime)) {
						url = getUrl(templateId, jsonResult.lastModifyTime);
					} else {
						url = getUrl(templateId);
					}
					Log.d("Template", url);
					remoteJsonObj = HttpUtils.downloadJsonByGet(context, url);
					jsonResult.setJsonObj(remoteJsonObj);
					boolean ret = jsonResult.parseJsonObj();
					if (ret && jsonResult.isSucceed()) {
						returnJsonObj = remoteJsonObj;
						asynSaveFile(key, remoteJsonObj.toString());

					} else {
						// Any remote outcome short of a parsed, succeeded reply leaves the cached
						// copy as the result.
						if (!ret) {
							returnJsonObj = localJsonObj;
						} else {
							if (!jsonResult.isCacheAvailable()) {
								returnJsonObj = localJsonObj;
							} else {
								returnJsonObj = localJsonObj;
							}
						}
					}
				} catch (Exception e) {
					// A network or parse exception during the refresh also falls back to the
					// cached copy.
					returnJsonObj = localJsonObj;
				}

			}
		}

		// Reached when there was no cached text, the cache was invalid, or it was deleted above;
		// this request carries no lastModifyTime.
		if (returnJsonObj == null) {
			try {
				Log.d("Template", getUrl(templateId));
				remoteJsonObj = HttpUtils.downloadJsonByGet(context, getUrl(templateId));
				jsonResult.setJsonObj(remoteJsonObj);
				boolean ret = jsonResult.parseJsonObj();
				if (ret && jsonResult.isSucceed()) {
					returnJsonObj = remoteJsonObj;
					asynSaveFile(key, remoteJsonObj.toString());
				}
			} catch (Exception e) {
				// A failed plain download also deletes the cache entry, and the method then
				// returns null.
				TemplateCache.delete(key);
			}
		}

		if (returnJsonObj != null) {
			Log.d("Template", returnJsonObj.toString());
		}
		// Null means neither the cache nor the server produced a succeeded result.
		return returnJsonObj;
	}

	private String getUrl(String templateId) {
		String url;

		try {
			// The id is UTF-8 URL-encoded, so "a b" is sent as "tid=a+b".
			url = urlPrefix + "tid=" + URLEncoder.encode(templateId, "utf-8");
		}catch (UnsupportedEncodingException e){
			url = urlPrefix + "tid=" + templateId;
		}

		return url;
	}
	
	private String getUrl(String templateId, String lastModifyTime) {
		String url;

		try {
			url = urlPrefix + "tid=" + URLEncoder.encode(templateId, "utf-8") + "&lastModifyTime=" + URLEncoder.encode(lastModifyTime, "utf-8");

		}catch (UnsupportedEncodingException e){
			url = urlPrefix + "tid=" + templateId;
		}

		return url;
	}

    private String getKey(String templateId) {
		return urlPrefix + "tid=" + templateId;
	}

	/**
	 * The write is posted to app.sWorker so download returns without waiting on disk; the cache
	 * entry may appear only after the caller already has the result.
	 */
	private void asynSaveFile(final String key, final String content) {
		final App app = App.getApp();
		app.sWorker.post(new Runnable() {
			@Override
			public void run() {
				TemplateCache.add(key, content);
			}
		});
	}

}
