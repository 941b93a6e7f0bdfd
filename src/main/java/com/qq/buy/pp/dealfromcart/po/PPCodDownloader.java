/*
 * Requests the cash-on-delivery shipping fee for one order from the pp server and wraps the JSON
 * reply in a PPCodJsonResult.
 */
package com.qq.buy.pp.dealfromcart.po;

import android.content.Context;

import com.qq.buy.App;
import com.qq.buy.pp.deal.Order;
import com.qq.buy.util.HttpUtils;

import org.json.JSONObject;

/**
 * pp的getCod接口，
 */
public class PPCodDownloader {
	
	/** 
	 * getCodShip(获取cod物流费)
	 * 
	 * @param context
	 * @param rid
	 * @param order
	 * @param pgid(for tuan)
	 * @param totalFee(for tuan & dan)
	 * @return
	 */
	public static PPCodJsonResult getCodShip(Context context, String rid, Order order, String pgid, int totalFee) {
		StringBuilder sb = new StringBuilder();
		sb.append(App.getApp().getEnv().getPpServerUrl());
		// The path is appended directly, so the base URL must already end with a separator.
		sb.append("shippingfee/getCod.xhtml");
		sb.append("?rid=").append(rid);
		sb.append("&sellerUin=").append(order.sellerUin);
		sb.append("&cityId=").append(order.cityId);
		sb.append("&shipCodId=").append(order.codFreightId);//cod货到付款
		sb.append("&dealTotalFee=").append(totalFee);
		sb.append("&buyNum=").append(order.itemNum);
		// pgid is added only when non-null.
		if (pgid != null) {
			sb.append("&pgid=").append(pgid);	
		}
		JSONObject jsObj = HttpUtils.downloadJsonByGet(context, sb.toString());
		PPCodJsonResult result = null;
		// A null download yields null; otherwise the result is returned even if parseJsonObj
		// fails, in which case codShip stays null.
		if (jsObj != null) {
			result = new PPCodJsonResult();
			result.setJsonObj(jsObj);
			result.parseJsonObj();
		}
		return result;
	}
}
