/*
 * Builds one order tree from an order-detail JSON reply: a Deal holding parent (BDealInfo) fields,
 * a list of sub-orders (WDealInfo), and each sub-order's trade lines (TradeInfo). parseJsonObj
 * runs only after the base JsonResult parse succeeds and fills deal in place. It sums each trade's
 * pkgAndGiftDiscount into its sub-order and then into the parent. Any exception while walking the
 * reply, such as a missing data, bdealInfo, wdealInfos or tradeInfos node, is caught, recorded
 * with setError(-2) and reported as false. Static helpers on BDealInfo turn numeric pay types and
 * states into display text.
 */
package com.qq.buy.main.my;

import com.qq.buy.common.JsonResult;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 获取某个订单的详细信息 返回结果 **/
public class QueryDealDetailResult extends JsonResult {
	/** 订单 **/
	public Deal deal = new Deal();

	/** 解析Json数据 **/
	public boolean parseJsonObj() {
		if (!super.parseJsonObj())
			return false;
		try {
			// data must hold bdealInfo and wdealInfos; if either is absent, its first use throws a
			// NullPointerException that the catch below turns into error -2, and any fields
			// already set on deal stay as they are.
			JSONObject dealJson = jsonObj.optJSONObject("data");
			JSONObject bdealInfoJson = dealJson.optJSONObject("bdealInfo");
			
			// 父订单
			deal.disBdealId = dealJson.optString("disBdealId", "");
			deal.bdealInfo.genTime = bdealInfoJson.optString("genTime", "");
			deal.bdealInfo.bdealState = bdealInfoJson.optInt("bdealState", 0);
			deal.bdealInfo.payType = bdealInfoJson.optInt("payType", 0);
			deal.bdealInfo.payTotal = bdealInfoJson.optInt("payTotal", 0);
			deal.bdealInfo.regionId = bdealInfoJson.optString("regionId", "");
			deal.bdealInfo.recvAddress = bdealInfoJson.optString("recvAddress", "");
			deal.bdealInfo.recvMobile = bdealInfoJson.optString("recvMobile", "");
			deal.bdealInfo.recvName = bdealInfoJson.optString("recvName", "");
			deal.bdealInfo.invoiceHead = bdealInfoJson.optString("invoiceHead", "");
			deal.bdealInfo.invoiceContent = bdealInfoJson.optString("invoiceContent", "");
			deal.bdealInfo.totalCouponFee = bdealInfoJson.optInt("totalCouponFee", 0);
			deal.bdealInfo.buyerNote = bdealInfoJson.optString("buyerNote", ""); 
			deal.bdealInfo.score = bdealInfoJson.optInt("score", 0);
			
			// Running total of package discounts over all sub-orders, e.g. sub-orders whose trades
			// carry 5+3 and 2 give pkgDiscount 8 and 2 and a parent total of 10.
			int bdealPkgDiscount = 0;
			// 子订单集合
			List<WDealInfo> wdealList = deal.wdealList;
			// wdealInfos is looked up again on every pass; sub-orders are appended to
			// deal.wdealList, so a second call adds to the entries from the first.
			for (int i = 0; i < dealJson.optJSONArray("wdealInfos").length(); i++) {
				WDealInfo wd = new WDealInfo();
				
				int wdealPkgDiscount = 0;
				JSONObject wdealInfoJson = dealJson.optJSONArray("wdealInfos").optJSONObject(i);
				wd.disWdealId = wdealInfoJson.optString("disWdealId", "");
				// Some fields come from differently named keys: srvPh fills servicePhone and
				// arriveDate fills expArriveDays.
				wd.servicePhone = wdealInfoJson.optString("srvPh", "");
				wd.wdealState = wdealInfoJson.optInt("wdealState", 0);
				wd.wTotalFee = wdealInfoJson.optInt("wTotalFee", 0);
				wd.wShippingFee = wdealInfoJson.optInt("wShippingFee", 0);
				wd.expArriveDays = wdealInfoJson.optString("arriveDate", "");
				wd.expressCompanyId = wdealInfoJson.optString("expressCompanyId", "");
				wd.expressName = wdealInfoJson.optString("expressName", "");
				wd.expressDealId = wdealInfoJson.optString("expressDealId", "");
				wd.deliveryDateTime = wdealInfoJson.optString("deliveryDateTime", "");
				wd.score = wdealInfoJson.optInt("score", 0);
				JSONArray tradeInfosJson = wdealInfoJson.optJSONArray("tradeInfos");
				// Each sub-order needs a tradeInfos array; an empty array gives an empty tradeList
				// and a package discount of 0.
				for (int j = 0; j < tradeInfosJson.length(); j++) {
					TradeInfo tradeInfo = new TradeInfo();
					JSONObject tradeJson = tradeInfosJson.optJSONObject(j);
					// 交易集合
					tradeInfo.disTradeId = tradeJson.optString("disTradeId", "");
					tradeInfo.itemTitle = tradeJson.optString("itemTitle", "");
					tradeInfo.tradeState = tradeJson.optInt("tradeState", 0);
					tradeInfo.itemLogoUrl = tradeJson.optString("itemLogoUrl", "");
					tradeInfo.itemPrice = tradeJson.optInt("itemPrice", 0);
					tradeInfo.itemCount = tradeJson.optInt("itemCount", 0);
					tradeInfo.itemId = tradeJson.optString("itemId", "");
					tradeInfo.itemAttr = tradeJson.optString("itemAttr", "");
					tradeInfo.itemSkuid = tradeJson.optString("itemSkuid", "");
					tradeInfo.itemCode = tradeJson.optString("itemCode", "");
					tradeInfo.score = tradeJson.optInt("score", 0);
					int pkgAndGiftDiscount = tradeJson.optInt("pkgAndGiftDiscount", 0);
					wdealPkgDiscount += pkgAndGiftDiscount;
					tradeInfo.pkgAndGiftDiscount = pkgAndGiftDiscount;
					tradeInfo.fullMinusDiscount = tradeJson.optInt("fullMinusDiscount", 0);
					tradeInfo.fullMailDiscount = tradeJson.optInt("fullMailDiscount", 0);
					tradeInfo.itemType = tradeJson.optInt("itemType", 0);
					wd.tradeList.add(tradeInfo);
				}
				
				// Set only after all of this sub-order's trades are read, then added to the parent
				// total.
				wd.pkgDiscount = wdealPkgDiscount;
				bdealPkgDiscount += wdealPkgDiscount;
				wdealList.add(wd);
			}
			// Written after the loop, so a failure part way through leaves the parent pkgDiscount
			// at its previous value.
			deal.bdealInfo.pkgDiscount = bdealPkgDiscount;
		} catch (Exception e) {
			setError(-2);
			return false;
		}
		return true;
	}
	
	/**
	 * 交易信息
	 */
	public static class TradeInfo {
		/** 交易单ID **/
		public String disTradeId = "";
		/** 商品自己编码 **/
		public String itemCode = "";
		/** 状态 **/
		public int tradeState = 0;
		/** 商品ID **/
		public String itemId = "";
		/** sku **/
		public String itemSkuid = "";
		/** 商品标题 **/
		public String itemTitle = "";
		/** 商品logo **/
		public String itemLogoUrl = "";
		/** 单价 **/
		public int itemPrice = 0;
		/** 数量 **/
		public int itemCount = 0;
		/** 商品属性（如规格等） **/
		public String itemAttr = "";
		/** 积分 **/
		public int score = 0;
		/** 套餐优惠部分 **/
		public int pkgAndGiftDiscount = 0;
		/** 满减优惠部分 **/
		public int fullMinusDiscount = 0;
		/** 满免邮优惠部分 **/
		public int fullMailDiscount = 0;
		/**item类型**/
		public int itemType = 0;
	}

	/**
	 * 子订单信息
	 */
	public static class WDealInfo {
		/** 子交易单ID **/
		public String disWdealId = "";
		/** 卖家电话 **/
		public String servicePhone = "";
		/** 状态 **/
		public int wdealState = 0;
		/** 运费 **/
		public int wShippingFee = 0;
		/** 总金额 **/
		public int wTotalFee = 0;
		/** 交易列表 **/
		public String tradeInfos = "";
		/** 预计到达时间 **/
		public String expArriveDays = "";
		/** 快递公司id **/
		public String expressCompanyId = "";
		/** 快递公司名称 **/
		public String expressName = "";
		/** 运单号 **/
		public String expressDealId = "";
		/** 商品 **/
		public List<TradeInfo> tradeList = new LinkedList<TradeInfo>();
		/** 积分 **/
		public int score = 0;
		/** 套餐优惠 **/
		public int pkgDiscount = 0;
		/**预计到货时间**/
		public String deliveryDateTime = "";
	}

	/**
	 * 父订单信息
	 */
	public static class BDealInfo {
		/** 交易创建时间 **/
		public String genTime = "";
		/** 交易状态 **/
		public int bdealState = 0;
		/** 支付类型 **/
		public int payType = 0;
		/** 总金额 **/
		public int payTotal = 0;
		/** 收件人名字 **/
		public String recvName = "";
		/** 收件人电话 **/
		public String recvMobile = "";
		/** 收件人所在地区 **/
		public String regionId = "";
		/** 收件人所在地址 **/
		public String recvAddress = "";
		/** 总优惠信息 **/
		public int totalCouponFee = 0;
		/** 发票抬头 **/
		public String invoiceHead = "";
		/** 发票内容 **/
		public String invoiceContent = "";
		/** 买家备注 **/
		public String buyerNote = "";
		/** 积分 **/
		public int score = 0;
		/** 套餐优惠 **/
		public int pkgDiscount = 0;
		
		/**
		 * Maps pay types 0, 1 and 2 to fixed labels; any other value gives the unknown-type label
		 * followed by the number, e.g. 7 gives 未知类型7.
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

		/**
		 * Maps states 0 to 3 to fixed labels in the same way, e.g. 9 gives 未知状态9.
		 */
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
	

	/**
	 * 订单总的信息
	 */
	public static class Deal {
		/** 父订单ID **/
		public String disBdealId = "";
		/** 父订单信息 **/
		public BDealInfo bdealInfo = new BDealInfo();
		/** 子订单列表 **/
		public List<WDealInfo> wdealList = new LinkedList<WDealInfo>();
		
		/** 返回所有子订单的交易列表 **/
		public List<TradeInfo> getAllTradeInfo() {
			// Builds a new list on each call, holding the same TradeInfo objects in sub-order
			// order; an order with no sub-orders gives an empty list.
			List<TradeInfo> tradeList = new LinkedList<TradeInfo>();
			for (Iterator<WDealInfo> itr = wdealList.iterator(); itr.hasNext();) {
				WDealInfo wdeal = itr.next();
				tradeList.addAll(wdeal.tradeList);
			}
			return tradeList;
		}
	}
}
