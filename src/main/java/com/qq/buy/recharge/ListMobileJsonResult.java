/*
 * Parses the mobile recharge options from the JSON held by the base JsonResult. The public fields
 * are filled only when the reply has errCode 0, data and options.
 */
package com.qq.buy.recharge;

import com.qq.buy.common.JsonResult;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机充值选项，json形如：
 * {"errCode":0,"data":{"defaultIndex":1,"tips":"...","options":[{"amount":50,"price":4980},...]}}
 * amount为面额（元），price为支付金额（分）。选项名为"50元"，支付金额显示为"49.80元"。
 */
public class ListMobileJsonResult extends JsonResult {

	// 缺省选中的选项
	public int defaultIndex = 0;

	// 选项名 -> 支付金额，与priceStrArray一一对应
	public List<KeyValuePair> priceInfoList = new ArrayList<KeyValuePair>();

	// 选项名
	public String[] priceStrArray = new String[0];

	// 提示信息
	public String tips = "";

	@Override
	public boolean parseJsonObj() {
		// 需要errCode为0且有data和options
		if (super.parseJsonObj() && errCode == 0) {
			JSONObject dataJsonObj = jsonObj.optJSONObject("data");
			if (dataJsonObj != null) {
				JSONArray options = dataJsonObj.optJSONArray("options");
				if (options != null) {
					DecimalFormat df = new DecimalFormat("0.00");
					List<KeyValuePair> list = new ArrayList<KeyValuePair>();
					for (int i = 0; i < options.length(); i++) {
						JSONObject option = options.optJSONObject(i);
						if (option != null) {
							// Example: {"amount":50,"price":4980} gives the label "50元" and the
							// price 4980 / 100.0 = 49.8, formatted as "49.80元". A missing field
							// counts as 0.
							String label = option.optInt("amount", 0) + "元";
							String price = df.format(option.optInt("price", 0) / 100.0) + "元";
							list.add(new KeyValuePair(label, price));
						}
					}
					// Fields are replaced only here, after the whole array is read. On any earlier
					// failure they keep their previous values and the method returns false.
					priceInfoList = list;
					// priceStrArray holds the same labels in the same order, so an index taken
					// from either one points to the same option; null entries in options are
					// skipped by both.
					priceStrArray = new String[list.size()];
					for (int i = 0; i < list.size(); i++) {
						priceStrArray[i] = list.get(i).key;
					}
					defaultIndex = dataJsonObj.optInt("defaultIndex", 0);
					tips = dataJsonObj.optString("tips", "");
					return true;
				}
			}
		}
		return false;
	}
}
