/*
 * Parses a phone-number location reply, joining the "province" and "isp" fields of its "data"
 * object into one display string.
 */
package com.qq.buy.recharge.mobile;

import com.qq.buy.common.JsonResult;

import org.json.JSONObject;

public class CheckLocationJsonResult extends JsonResult {
	
	private String location;
	
	@Override
	public boolean parseJsonObj() {
		if( super.parseJsonObj() ) {
			JSONObject dataJsonObj = jsonObj.optJSONObject("data");
			if( dataJsonObj != null ) {
				String province = dataJsonObj.optString("province", "");
				String telecom = dataJsonObj.optString("isp", "");
				// A missing field becomes empty, so a reply lacking "isp" still yields the
				// province followed by two spaces.
				location = province + "  " + telecom;
				return true;
			}
		}
		return false;
	}
	
	public String getLocation() {
		return location;
	}

}
