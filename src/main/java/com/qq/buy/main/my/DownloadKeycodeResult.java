/*
 * Reads the mobile number from a download reply's data object. parseJsonObj returns true only when
 * the base parse succeeds and data is present, and getTelephone then gives mobileNo or an empty
 * string.
 */
package com.qq.buy.main.my;

import com.qq.buy.common.JsonResult;

import org.json.JSONObject;

public class DownloadKeycodeResult extends JsonResult {

	private String telephone = "";

	/**
	 * 解析下载数码票结果
	 * 
	 * @return 如果解析成功，返回true
	 */
	@Override
	public boolean parseJsonObj() {
		if (super.parseJsonObj()) {
			JSONObject data = getJsonObj().optJSONObject("data");

			if (data != null) {
				telephone = data.optString("mobileNo", "");
				return true;
			}
		}

		return false;
	}

	public String getTelephone() {
		return telephone;
	}

}
