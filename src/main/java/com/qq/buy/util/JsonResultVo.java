/*
 * Carries one Util.returnForJson outcome: the status message, the parsed object and the raw text,
 * the last two left null unless the response parsed.
 */
package com.qq.buy.util;

import org.json.JSONObject;

/**
 * Util.returnForJson的返回结果。
 * resultMsg为"success"（Constant.RETURN_JSON_SUCC）表示成功，
 * "serviceUnavaliable"（Constant.SERVICE_UNAVALIABE）表示服务不可用，其他为提示给用户的错误信息。
 */
public class JsonResultVo {

	/**
	 * Starts as the unavailable value, so a vo whose request returned no text reports unavailable
	 * without any setter being called.
	 */
	private String resultMsg = Constant.SERVICE_UNAVALIABE;

	// 整个返回的json对象
	private JSONObject resultObj = null;

	// 返回的原始json串
	private String data = null;

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public JSONObject getResultObj() {
		return resultObj;
	}

	public void setResultObj(JSONObject resultObj) {
		this.resultObj = resultObj;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
