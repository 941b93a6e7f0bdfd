/*
 * Parses a stock-check reply and exposes the "stock" count from its "data" object.
 */
package com.qq.buy.recharge.mobile;

import com.qq.buy.common.JsonResult;

import org.json.JSONObject;

public class CheckStockJsonResult extends JsonResult {

	private int stockNum = 0;

	@Override
	public boolean parseJsonObj() {
		// Unlike the location parser, this also requires errCode 0; on any failure stockNum keeps
		// its earlier value, 0 for a fresh object.
		if (super.parseJsonObj() && errCode == 0) {
			JSONObject dataJsonObj = jsonObj.optJSONObject("data");
			if (dataJsonObj != null) {
				stockNum = dataJsonObj.optInt("stock", 0);
				return true;
			}
		}
		return false;
	}

	public int getStockNum() {
		return stockNum;
	}
	
}
