/*
 * Parses a shop promotion response into a ShopPromotion holding the activity time, a description
 * and a list of DiscountRule objects. parseJsonObj first lets the base class parse, then requires
 * a zero error code, a "data" object and a "rules" array, returning false if any is missing. Each
 * enabled rule entry becomes one DiscountRule with a condition, and discounts are attached to it
 * according to its flags. The getters return null until parsing has created the promotion.
 */
package com.qq.buy.cond_discount;

import com.qq.buy.common.JsonResult;
import com.qq.buy.cond_discount.discount.AbstractDiscount;
import com.qq.buy.cond_discount.discount.AddGiveAwayDiscount;
import com.qq.buy.cond_discount.discount.DiscountRule;
import com.qq.buy.cond_discount.discount.GiveAwayDiscount;
import com.qq.buy.cond_discount.discount.PostDiscount;
import com.qq.buy.cond_discount.discount.PriceDiscount;
import com.qq.buy.cond_discount.discount.RateDiscount;
import com.qq.buy.cond_discount.discount.ShopCouponDiscount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetShopActivityJsonResult extends JsonResult{
	private ShopPromotion shopProm;

	@Override
	public boolean parseJsonObj() {
		// Stops on a base parse failure or on any non-zero error code in the response.
		if (!super.parseJsonObj() || errCode != 0) {
			return false;
		}
		if (jsonObj == null) {
			return false;
		}
		JSONObject dataJson = jsonObj.optJSONObject("data");
		if (dataJson == null) {
			return false;
		}

		// Created before the rules check, so a response without "rules" still fills in the time
		// and description but leaves ruleList null while returning false.
		shopProm = new ShopPromotion();
		
		shopProm.activeTimeStr = dataJson.optString("activeTime", "");
		shopProm.desc = dataJson.optString("desc", null);
		
		JSONArray rulesArr = dataJson.optJSONArray("rules");
		if (rulesArr == null) {
			return false;
		}
		ArrayList<DiscountRule> rules = new ArrayList<DiscountRule>();
		// Entries that are not objects, are not enabled, or have a conditionType other than 0 or 1
		// are skipped without failing the parse.
		for (int i = 0, cnt = rulesArr.length(); i < cnt; i++) {
			JSONObject rule = rulesArr.optJSONObject(i);
			if (rule == null) {
				continue;
			}
			boolean enable = rule.optBoolean("enable", false);
			if (!enable) {
				continue;
			}
			
			DiscountRule discountRule;
			int conditionType = rule.optInt("conditionType", -1);
			int conditionValue = rule.optInt("conditionValue", 0);
			if (conditionType == 0) {
				discountRule = new DiscountRule(0, conditionValue);
			} else if (conditionType == 1) {
				discountRule = new DiscountRule(1, conditionValue);
			} else {
				continue;
			}
			
			// The flags are independent, so one rule can carry several discounts, added in this
			// order: barter item, price or rate, present, free post, coupon. Example:
			// {"enable":true,"conditionType":1,"conditionValue":3,"freePost":true,"couponValue":5}
			// gives DiscountRule(1, 3) with a PostDiscount and then a ShopCouponDiscount(true, 5).
			boolean barter = rule.optBoolean("barter", false);
			if (barter) {
				String barterId = rule.optString("barterId", "");
				String barterName = rule.optString("barterName", "");
				String barterUrl = rule.optString("barterUrl", "");
				int barterMoney = rule.optInt("barterMoney", 0);
				AddGiveAwayDiscount discount = new AddGiveAwayDiscount(true, barterId, barterName, barterUrl, barterMoney);
				discountRule.addDiscount(discount);
			}
			
			boolean discount = rule.optBoolean("discount", false);
			if (discount) {
				int discountType = rule.optInt("discountType", -1);
				int discountValue = rule.optInt("discountValue", 0);
				AbstractDiscount discountProp = null;
				if (discountType == 1) { //discount by reducing fixed amount of money
					discountProp = new PriceDiscount(true, discountValue);
				} else if (discountType == 2) { //discount by giving percentage off
					discountProp = new RateDiscount(true, discountValue);
				}
				// A discountType other than 1 or 2 adds nothing.
				if (discountProp != null) {
					discountRule.addDiscount(discountProp);
				}
			}
			
			boolean present = rule.optBoolean("present", false);
			if (present) {
				String presentId = rule.optString("presentId", "");
				String presentName = rule.optString("presentName", "");
				String presentUrl = rule.optString("presentUrl", "");
				GiveAwayDiscount discountProp = new GiveAwayDiscount(true, presentId, presentName, presentUrl);
				discountRule.addDiscount(discountProp);
			}
			
			boolean freePost = rule.optBoolean("freePost", false);
			if (freePost) {
				PostDiscount discountProp = new PostDiscount(true);
				discountRule.addDiscount(discountProp);
			}
			
			int couponValue = rule.optInt("couponValue", 0);
			// A zero or negative coupon value adds no discount.
			if (couponValue > 0) {
				ShopCouponDiscount discountProp = new ShopCouponDiscount(true, couponValue);
				discountRule.addDiscount(discountProp);
			}
			
			// A rule is kept even when none of its flags added a discount.
			rules.add(discountRule);
		}
		shopProm.ruleList = rules;
		return true;
	}

	public String getActiveTimeStr() {
		return shopProm != null ? shopProm.activeTimeStr : null;
	}
	
	public String getDesc() {
		return shopProm != null ? shopProm.desc : null;
	}

	/**
	 * Returns the stored list itself.
	 */
	public List<DiscountRule> getRuleList() {
		return shopProm != null ? shopProm.ruleList : null;
	}
}
