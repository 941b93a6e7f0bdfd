/*
 * Parses a logistics query response into the carrier name, the tracking number and an ordered list
 * of timestamped status entries. parseJsonObj runs the base class check first, then reads
 * data.wuliuList. Any exception while reading sets error -2 and returns false.
 */
package com.qq.buy.pp.logistics;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description 拍拍物流信息查询结果
 */
public class QueryLogisticsResult extends JsonResult {

	public List<LogisticsItem> logisticsList; // 物流信息列表
	public String companyName = ""; // 物流公司名称
	public String logisticsCode = ""; // 物流单号

	public QueryLogisticsResult() {

	}

	@Override
	public boolean parseJsonObj() {
		if (super.parseJsonObj()) {
			try {
				// A missing data or wuliuList object throws here and is caught below.
				JSONObject jsonLogistics = jsonObj.optJSONObject("data").optJSONObject("wuliuList");
				companyName = jsonLogistics.optString("companyName", "").trim();
				logisticsCode = jsonLogistics.optString("wuliuCode", "").trim();

				JSONArray logisticsItemsArray = jsonLogistics.optJSONArray("wuliuLog");
				JSONObject logisticsItemsJsonObject = null;
				int length = logisticsItemsArray.length();
				// Entries keep the order of the wuliuLog array.
				logisticsList = new ArrayList<LogisticsItem>(length);
				for (int i = 0; i < length; i++) {
					logisticsItemsJsonObject = logisticsItemsArray.getJSONObject(i);
					LogisticsItem item = new LogisticsItem();
					// A missing dealTime becomes 0 and a missing description becomes empty.
					item.time = logisticsItemsJsonObject.optLong("dealTime", 0);
					item.dest = logisticsItemsJsonObject.optString("wlStateDesc", "").trim();
					logisticsList.add(item);
				}
				return true;
			} catch (Exception e) {
				setError(-2);
			}
		} 
		return false;
	}

	/**
	 * @description 物流Item
	 */
	public class LogisticsItem {
		public long time = 0;
		public String dest = "";

		public LogisticsItem() {

		}
	}

}
