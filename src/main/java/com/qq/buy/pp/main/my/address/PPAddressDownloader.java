/*
 * Fetches the user's receiving addresses with one GET request and returns one of them. The URL is
 * the server base plus recvaddr/list.xhtml with uk, mk, an optional pgid, pv as 1 or 0 and ver=2,
 * and PPAddressJsonResult parses the reply.
 */
package com.qq.buy.pp.main.my.address;

import android.content.Context;

import com.qq.buy.App;
import com.qq.buy.util.HttpUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PPAddressDownloader {

	public static PPAddressVo getLatestAddress(Context context,
			String uk, String mk, String pgid, boolean pv) {
		StringBuilder sb = new StringBuilder(120);
		sb.append(App.getApp().getEnv().getPpServerUrl());
		sb.append("recvaddr/list.xhtml");
		sb.append("?uk=").append(uk);
		sb.append("&mk=").append(mk);
		if (pgid != null) {
			sb.append("&pgid=").append(pgid);
		}
		sb.append("&pv=").append(pv ? "1" : "0");
		sb.append("&ver=2");

		JSONObject jsonObj = HttpUtils.downloadJsonByGet(context, sb.toString());
		if (jsonObj != null) {
			PPAddressJsonResult jsonResult = new PPAddressJsonResult();
			jsonResult.setJsonObj(jsonObj);
			if (jsonResult.parseJsonObj()) {
				List<PPAddressVo> result = jsonResult.addrList;
				if (result != null && result.size() > 0) {
					// The sort uses PPAddressVo.compareTo: ascending by lastUsedTime, with entries
					// that have no time after those that do, and the last entry is returned. Null
					// comes back when there is no reply, the parse fails or the list is empty.
					Collections.sort(result);
					return result.get(result.size() - 1);
				}
			}
		}
		return null;
	}
}
