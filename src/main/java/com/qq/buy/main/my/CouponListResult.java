/*
 * Parses a coupon-list JSON reply into Coupon records and a total count, on top of the base
 * JsonResult parse. The caller sets the JSON object, calls parseJsonObj, and reads coupons and
 * totalCouponNum only when it returned true. MyCouponListActivity turns totalCouponNum into a page
 * count.
 */
package com.qq.buy.main.my;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponListResult extends JsonResult {
	/**
	 * Each successful parse appends to this list, and nothing here clears it.
	 */
	public List<Coupon> coupons = new ArrayList<Coupon>();
	public int totalCouponNum = 0;
	
	/**
	 * 解析 Json 数据
	 * 注意：当返回false时，不能使用java 的 Object对象，否则容易造成 NullPointException
	 * 
	 * @return 如果解析成功返回true，否则返回false
	 */
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		
		// A missing data object, a missing couponList or a non-object element throws inside the
		// try, which sets error -2 and returns false. Coupons added before the failure stay in the
		// list.
		if (super.parseJsonObj()) {
			try {
				JSONObject data = jsonObj.optJSONObject("data");
				totalCouponNum = data.optInt("totalCouponNum", 0);
				JSONArray couponList = data.optJSONArray("couponList");
				
				for (int i = 0; i < couponList.length(); ++i) {
					Coupon coupon = new Coupon();
					
					JSONObject couponJson = couponList.optJSONObject(i);
					coupon.couponId = couponJson.optString("couponId", "");
					coupon.couponName = couponJson.optString("couponName", "");
					coupon.couponValue = couponJson.optString("couponValue", "");
					coupon.couponState = couponJson.optString("couponState", "");
					coupon.startUseTime = couponJson.optString("startUseTime", "");
					coupon.endUseTime = couponJson.optString("endUseTime", "");
					coupon.couponMinCost = couponJson.optString("couponMinCost", "");
					coupon.categoryList = couponJson.optString("categoryList", "");
				
					coupons.add(coupon);
				}
				
				result = true;
			}
			catch (Exception e) {
				setError(-2);
				result = false;
			}
		}
		
		return result;
	}
	
	public class Coupon {
		String couponId = "";
		String couponName = "";
		String couponValue = "";
		String couponState = "";
		String startUseTime = "";
		String endUseTime = "";
		String couponMinCost = "";
		String categoryList = "";
	}
}
