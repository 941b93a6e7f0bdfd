/*
 * Runs one blocking GET through HttpUtils and wraps the JSON reply in a RemoteResult with the
 * caller's type, any error code and the msg text. It returns null for a too-short URL or on any
 * exception.
 */
package com.qq.buy.base;

import android.content.Context;
import android.util.Log;

import com.qq.buy.util.HttpUtils;

import org.json.JSONObject;

/**
 * 远程调用存根,主要封装网络访问获取数据相关方法<br>
 */
@Deprecated
public class RemoteStub {

	/**
	 * 处理网络情况，远程访问
	 * 
	 * @param context
	 *            上下文
	 * @param iType
	 *            类型
	 * @param url
	 *            链接地址
	 * @return 返回结果
	 */
	public static RemoteResult processHttpWork(Context context, int iType,
			String url) {
		RemoteResult ret = new RemoteResult();
		// A URL under 10 characters returns null before any request is sent.
		if (null == url || url.length() < 10) {
			return null;
		}
		ret.setType(iType);
		Log.d("RemoteStub-processHttpWork", "url:" + url);
		try {

			JSONObject result = HttpUtils.downloadJsonByGet(context, url);
			if (result != null) {
				ret.setDatas(result);
				Log.d("RemoteStub-processHttpWork", "url:" + url + " result:"
						+ result);
				// 两个错误都查看一下
				if (result.optInt("errCode", 0) != 0) {
					ret.retCode = result.optInt("errCode", 0);
				}
				if (result.optInt("retCode", 0) != 0) {
					ret.retCode = result.optInt("retCode", 0);
				}
				ret.errMsg = result.optString("msg", "");
			}
		} catch (Exception ex) {
			// Any failure yields null, so callers must handle null as well as a result whose data
			// was never set.
			ret = null;
			Log.e("RemoteStub-processHttpWork", "url:" + url
					+ "processHttpWork to server failed", ex);
		}
		return ret;
	}

}
