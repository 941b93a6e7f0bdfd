/*
 * Turns the parsed response's data object into two lists of collocation entries: gifts from
 * "giftlist" and packages from "packagelist". parseJsonObj first lets the base class parse
 * succeed. It then hands each array to parseCollocationList, which builds one CollocationPo per
 * object element through parseCollocationPo. A list stays null when its key is absent, and any
 * exception while reading records error -2 and returns false.
 */
package com.qq.buy.goods.json;

import com.qq.buy.common.JsonResult;
import com.qq.buy.goods.po.CollocationPo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollocationJsonResult extends JsonResult {
	
	/**
	 * Null until parseJsonObj finds the matching array; an empty array yields an empty list, not
	 * null.
	 */
	public ArrayList<CollocationPo> giftList = null;
	public ArrayList<CollocationPo> packageList = null;
	
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		if (super.parseJsonObj()) {
			try {
				JSONObject dataObj = jsonObj.optJSONObject("data");
				if (dataObj != null) {
					JSONArray giftArray = dataObj.optJSONArray("giftlist");
					JSONArray packageArray = dataObj.optJSONArray("packagelist");
					if (giftArray != null)
						giftList = parseCollocationList(giftArray);
					if (packageArray != null)
						packageList = parseCollocationList(packageArray);
				}
				
				// True even when "data" is missing, as long as the base parse succeeded.
				result = true;
			} catch (Exception e) {
				setError(-2);
			}
		}
		
		return result;
	}
	
	private ArrayList<CollocationPo> parseCollocationList(JSONArray array) {
		ArrayList<CollocationPo> collocationList = null;
		
		if (array != null) {
			int len = array.length();
			collocationList = new ArrayList<CollocationPo>(len);
			
			// Elements that are not JSON objects are skipped, so the list can be shorter than the
			// array.
			for (int i = 0; i < len; i++) {
				JSONObject obj = array.optJSONObject(i);
				if (obj != null) {
					CollocationPo collocationPo = parseCollocationPo(obj);
					if (collocationPo != null)
						collocationList.add(collocationPo);
				}
			}
		}
		
		return collocationList;
	}
	
	private CollocationPo parseCollocationPo(JSONObject obj) {
		CollocationPo collocationPo = null;
		
		if (obj != null) {
			collocationPo = new CollocationPo();
			
			collocationPo.id = obj.optString("id", "");
			collocationPo.type = obj.optInt("type", 0);
			collocationPo.deltaPrice = obj.optLong("deltaPrice", 0);
			collocationPo.viceLimitNum = obj.optInt("viceLimitNum", 0);
			collocationPo.itemCode = obj.optString("itemCode", "");	
			collocationPo.skuTitle = obj.optString("skuTitle", "");	
			collocationPo.stockPrice = obj.optLong("stockPrice", 0);
			collocationPo.skuReferPrice = obj.optLong("skuReferPrice", 0);
			collocationPo.skuSaleAttr = obj.optString("skuSaleAttr", "");
			collocationPo.mainLogoUrl60 = obj.optString("mainLogoUrl60", "");
			collocationPo.mainLogoUrl80 = obj.optString("mainLogoUrl80", "");
			// Displayed price is stock price minus the discount delta, e.g. stockPrice 1000 and
			// deltaPrice 200 give dispPrice 800; a missing field counts as 0.
			collocationPo.dispPrice = collocationPo.stockPrice - collocationPo.deltaPrice;
			collocationPo.isSelected = false;
		}
		
		return collocationPo;
	}
}
