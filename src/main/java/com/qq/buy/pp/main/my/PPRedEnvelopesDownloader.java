/*
 * Fetches the user's red-envelope list for one state and returns it. It builds a
 * redpacket/query.xhtml URL from the server base, uk, mk and state, adding the optional pgid and
 * ptag. It downloads the JSON on the calling thread, parses it with RedEnvelopeListResult, and
 * returns the parsed list, or null when the result does not report success.
 */
package com.qq.buy.pp.main.my;

import android.content.Context;

import com.qq.buy.App;
import com.qq.buy.util.HttpUtils;
import com.qq.buy.util.StringUtils;

import java.util.List;

import org.json.JSONObject;

public class PPRedEnvelopesDownloader {
	
	/**
	 * 下载红包列表
	 */
	public static List<com.qq.buy.pp.main.my.RedEnvelopeListResult.RedEnvelope> getRedEnvelopeList(Context context, String uk, String mk, String index, String pgid, String ptag){
		StringBuilder sb=new StringBuilder();
		sb.append(App.getApp().getEnv().getPpServerUrl()).append("redpacket/query.xhtml");
		sb.append("?uk=").append(uk);
		sb.append("&mk=").append(mk);
		sb.append("&state=").append(index);
		// pgid and ptag are optional; when either is empty, its parameter is left out of the URL
		// entirely.
		if (!StringUtils.isEmpty(pgid)){
			sb.append("&").append("pgid=").append(pgid);
		}
		if (!StringUtils.isEmpty(ptag)){
			sb.append("&").append("ptag=").append(ptag);
		}

		RedEnvelopeListResult result = new RedEnvelopeListResult();

		JSONObject jsonObj = HttpUtils.downloadJsonByGet(context, sb.toString());
		result.setJsonObj(jsonObj);
		// The return value of parseJsonObj is not checked; isSucceed alone decides between the
		// list and null.
		result.parseJsonObj();

		if (result != null && result.isSucceed()){
			return result.redEnvelopes;
		}
		return null;
	}
}
