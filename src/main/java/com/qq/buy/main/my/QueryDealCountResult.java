/*
 * Copies five deal counters from the reply's data object after the base JsonResult parse succeeds.
 * Each missing key reads as 0, but a missing data object throws inside the try, so setError(-2) is
 * recorded and false is returned.
 */
package com.qq.buy.main.my;

import com.qq.buy.common.JsonResult;

import org.json.JSONObject;

/**
 * 获取交易的数量 返回结果
 */
public class QueryDealCountResult extends JsonResult {
	
	/**
	 * 自己需要的（直接从服务器返回的，交易的全部状态）
	 */
	public int totalDealCount = 0;
	public int waitPayDealCount = 0;
	public int doingDealCount = 0;
	public int closedDealCount = 0;
	public int historyDealCount = 0;
	
	/**
	 * 解析Json数据
	 */
	public boolean parseJsonObj() {
		if (!super.parseJsonObj())
			return false;
		try {
			//data数据部分
			JSONObject jsonData = jsonObj.optJSONObject("data");
			
			totalDealCount = jsonData.optInt("totalDealCount", 0);
			waitPayDealCount = jsonData.optInt("waitPayDealCount", 0);
			doingDealCount = jsonData.optInt("doingDealCount", 0);
			closedDealCount = jsonData.optInt("closedDealCount", 0);
			historyDealCount = jsonData.optInt("historyDealCount", 0);
		} catch (Exception e) {
			setError(-2);
			return false;
		}

		return true;
	}
}
