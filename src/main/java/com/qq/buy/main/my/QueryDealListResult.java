/*
 * Parses an order-list JSON reply into dealList, one Deal per element of data.dealList, each with
 * a reduced set of parent fields, its sub-orders and their trade lines. The nested types here are
 * separate from the same-named ones in QueryDealDetailResult and have fewer fields. parseJsonObj
 * walks each order and hands each sub-order to Json2Package, which hands each trade to
 * Json2TradeInfo. Any exception in that walk is caught by parseJsonObj, recorded with setError(-2)
 * and returned as false.
 */
package com.qq.buy.main.my;

import com.qq.buy.common.JsonResult;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**根据交易状态获取订单列表 返回结果 **/
public class QueryDealListResult extends JsonResult {
	/**有多个订单**/
	public List<Deal> dealList = new LinkedList<Deal>();
	
	/**解析**/
	public boolean parseJsonObj() {
		if (!super.parseJsonObj())
			return false;
		try {
			// A missing data object or dealList array throws here and ends the parse with error
			// -2; an empty array leaves dealList empty.
			JSONArray dealListJson = jsonObj.optJSONObject("data").optJSONArray("dealList");
			for (int i = 0; i < dealListJson.length(); i++) {
				Deal deal = new Deal();
				JSONObject dealJson = dealListJson.optJSONObject(i);
				deal.disBdealId = dealJson.optString("disBdealId", "");
				// bdealInfo is fetched again for each field; if it is absent, the first lookup
				// throws.
				deal.bdealInfo.genTime = dealJson.optJSONObject("bdealInfo").optString("genTime", "");
				deal.bdealInfo.bdealState = dealJson.optJSONObject("bdealInfo").optInt("bdealState", 0);
				deal.bdealInfo.payType = dealJson.optJSONObject("bdealInfo").optInt("payType", 0);
				deal.bdealInfo.payTotal = dealJson.optJSONObject("bdealInfo").optInt("payTotal", 0);
				deal.bdealInfo.itemTitleList = dealJson.optJSONObject("bdealInfo").optString("itemTitleList", "");
				
				List<WDealInfo> wdealList = deal.wdealList;
				for (int k = 0; k < dealJson.optJSONArray("wdealInfos").length(); k++) {
					JSONObject wdJson = dealJson.optJSONArray("wdealInfos").optJSONObject(k);
					WDealInfo wd = Json2Package(wdJson);
					wdealList.add(wd);
				}
				// An order is added only after all its sub-orders parse. Orders added before a
				// failure stay in dealList, and a repeat call appends to the existing list.
				this.dealList.add(deal);
			}
		} catch (Exception e) {
			setError(-2);
			return false;
		}
		return true;
	}
	
	/**
	 * Reads only the sub-order fields the list needs; a missing tradeInfos array throws a
	 * NullPointerException that reaches the catch in parseJsonObj.
	 */
	private WDealInfo Json2Package(JSONObject wdJson) throws JSONException {
		WDealInfo wd = new WDealInfo();
		wd.disWdealId = wdJson.optString("disWdealId", "");
		wd.wdealState = wdJson.optInt("wdealState", 0);
		wd.wTotalFee = wdJson.optInt("wTotalFee", 0);
		wd.expressDealId = wdJson.optString("expressDealId", "");
		wd.expressCompanyId =wdJson.optString("expressCompanyId", "");
		wd.expressName = wdJson.optString("expressName", "");

		JSONArray tradeInfosJson = wdJson.optJSONArray("tradeInfos");
		for (int j = 0; j < tradeInfosJson.length(); j++) {
			TradeInfo tradeInfo = Json2TradeInfo(tradeInfosJson.optJSONObject(j));
			wd.tradeList.add(tradeInfo);
		}
		return wd;
	}

	/**
	 * Fills only the trade ID, title, state, logo, price and count; an array element that is not a
	 * JSON object arrives as null and throws.
	 */
	private TradeInfo Json2TradeInfo(JSONObject tradeJson) throws JSONException {
		TradeInfo tradeInfo = new TradeInfo();
		tradeInfo.disTradeId = tradeJson.optString("disTradeId", "");
		tradeInfo.itemTitle = tradeJson.optString("itemTitle", "");
		tradeInfo.tradeState = tradeJson.optInt("tradeState", 0);
		tradeInfo.itemLogoUrl = tradeJson.optString("itemLogoUrl", "");
		tradeInfo.itemPrice = tradeJson.optInt("itemPrice", 0);
		tradeInfo.itemCount = tradeJson.optInt("itemCount", 0);
		return tradeInfo;
	}
	
	/**交易信息**/
	public static class TradeInfo {
		/**交易单ID**/
		public String disTradeId = "";
		/**状态**/
		public int tradeState = 0;
		/**商品标题**/
		public String itemTitle = "";
		/**商品logo**/
		public String itemLogoUrl = "";
		/**单价**/
		public int itemPrice = 0;
		/**数量**/
		public int itemCount = 0;
	}
	
	/**子订单信息**/
	public static class WDealInfo {
		/**子交易单ID**/
		public String disWdealId = "";
		/**状态**/
		public int wdealState = 0;
		/**总金额**/
		public int wTotalFee = 0;
		/**运单号**/
		public String expressDealId = "";
		/**快递公司名称**/
		public String expressName = "";
		/**快递公司id**/
		public String expressCompanyId = "";
		/**交易列表**/
		public List<TradeInfo> tradeList = new LinkedList<TradeInfo>();
	}
	
	/**交易信息**/
	public static class BDealInfo {
		/**创建时间**/
		public String genTime = "";
		/**交易状态**/
		public int bdealState = 0;
		/**支付类型**/
		public int payType = 0;
		/**总金额**/
		public int payTotal = 0;
		/**商品标题列表**/
		public String itemTitleList = "";
		
		/**
		 * Same mapping as the detail result: 0, 1 and 2 get fixed labels, and any other pay type
		 * gets the unknown-type label plus its number.
		 */
		public static String getPayTypeDesc(int payType) {
			String type = "";
			if (payType == 0) {
				type = "在线支付";
			} else if (payType == 1) {
				type = "货到付款";
			} else if (payType == 2) {
				type = "混合支付";
			} else {
				type = "未知类型" + payType;
			}
			return type;
		}

		public static String getStateDesc(int state) {
			String type = "";
			if (state == 0) {
				type = "待确认";
			} else if (state == 1) {
				type = "待付款";
			} else if (state == 2) {
				type = "进行中";
			} else if (state == 3) {
				type = "已结束";
			} else {
				type = "未知状态" + state;
			}
			return type;
		}

	}


	/**订单信息**/
	public static class Deal {
		/**交易ID**/
		public String disBdealId = "";
		/**交易信息**/
		public BDealInfo bdealInfo = new BDealInfo();
		/**子交易列表**/
		public List<WDealInfo> wdealList = new LinkedList<WDealInfo>();
	}
}
