/*
 * Turns the "data" object of a shop-info JSON response into public fields and carries them between
 * Android components as a Parcelable. parseJsonObj runs only after the inherited parse succeeds.
 * It copies each scalar value with an empty-string or zero fallback and hands the nested "dealOff"
 * object to parseShopPromotion, which builds a ShopPromotion of DiscountRule entries, each holding
 * zero or more discounts. writeToParcel and the private Parcel constructor share one fixed field
 * order, and CREATOR rebuilds instances through that constructor.
 */
package com.qq.buy.pp.shop;

import android.os.Parcel;
import android.os.Parcelable;

import com.qq.buy.common.JsonResult;
import com.qq.buy.cond_discount.ShopPromotion;
import com.qq.buy.cond_discount.discount.AbstractDiscount;
import com.qq.buy.cond_discount.discount.AddGiveAwayDiscount;
import com.qq.buy.cond_discount.discount.DiscountRule;
import com.qq.buy.cond_discount.discount.GiveAwayDiscount;
import com.qq.buy.cond_discount.discount.PostDiscount;
import com.qq.buy.cond_discount.discount.PriceDiscount;
import com.qq.buy.cond_discount.discount.RateDiscount;
import com.qq.buy.cond_discount.discount.ShopCouponDiscount;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields start at "" or 0, so a screen can read them before or without a successful parse;
 * parseJsonObj overwrites them in place.
 */
public class ShopInfoResult extends JsonResult implements Parcelable {
	public String shopName = "";
	public String shopLogoUrl = "";
	public int sellerLevelCount = 0;
	public String shopProperty = "";
	//评价
	public int goodEval = 0;
	public int normalEval = 0;
	public int badEval = 0;
	public String goodEvalRate = "";

	//活动促销信息
	public ShopPromotion shopProm = null;

	//店铺详细信息
	//商城Id/所在地/注册时间
	public String shopId = "";
	public int itemCountOnSale = 0;
	public String sellerLocation = "";
	public String regTime = "";

	//店铺联系人
	public String mobilePhone = "";

	//服务信息
	public int totalEval = 0;
	public int goodDescriptionMatch = 0;
	public int attitudeOfService = 0;
	public int speedOfDelivery = 0;

	public ShopInfoResult() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that the Parcel constructor reads back one for one.
		// Adding, removing or reordering a field here without the same change there shifts every
		// later value.
		dest.writeString(shopName);
		dest.writeString(shopLogoUrl);
		dest.writeInt(sellerLevelCount);
		dest.writeInt(goodEval);
		dest.writeInt(normalEval);
		dest.writeInt(badEval);
		dest.writeString(goodEvalRate);
		dest.writeString(shopProperty);
		// Written as one Serializable value rather than field by field, so the promotion and its
		// rule list travel together; a null promotion is written and read back as null.
		dest.writeSerializable(shopProm);
		dest.writeString(shopId);
		dest.writeInt(itemCountOnSale);
		dest.writeString(sellerLocation);
		dest.writeString(regTime);
		dest.writeString(mobilePhone);
		dest.writeInt(totalEval);
		dest.writeInt(goodDescriptionMatch);
		dest.writeInt(attitudeOfService);
		dest.writeInt(speedOfDelivery);
	}

	/**
	 * 反序列化类对象
	 * 
	 * @param in
	 */
	private ShopInfoResult(Parcel in) {
		// Reads in exactly the order writeToParcel wrote, and the cast on shopProm relies on that
		// slot holding a ShopPromotion.
		shopName = in.readString();
		shopLogoUrl = in.readString();
		sellerLevelCount = in.readInt();
		goodEval = in.readInt();
		normalEval = in.readInt();
		badEval = in.readInt();
		goodEvalRate = in.readString();
		shopProperty = in.readString();
		shopProm = (ShopPromotion) in.readSerializable();
		shopId = in.readString();
		itemCountOnSale = in.readInt();
		sellerLocation = in.readString();
		regTime = in.readString();
		mobilePhone = in.readString();
		totalEval = in.readInt();
		goodDescriptionMatch = in.readInt();
		attitudeOfService = in.readInt();
		speedOfDelivery = in.readInt();
	}

	public static final Parcelable.Creator<ShopInfoResult> CREATOR = new Parcelable.Creator<ShopInfoResult>() {
		public ShopInfoResult createFromParcel(Parcel in) {
			return new ShopInfoResult(in);
		}

		public ShopInfoResult[] newArray(int size) {
			return new ShopInfoResult[size];
		}
	};

	@Override
	public boolean parseJsonObj() {
		// Returns true only when the inherited parse succeeds and a "data" object is present. If
		// an exception is thrown partway, fields set before it keep their new values while the
		// method returns false.
		boolean success = false;
		if (super.parseJsonObj()) {
			try {
				JSONObject shopInfoJsonObj = jsonObj.optJSONObject("data");
				if (shopInfoJsonObj != null) {
					// Every string is trimmed, and missing keys give "" or 0, so the string fields
					// set here are not left null.
					shopName = shopInfoJsonObj.optString("shopName", "").trim();
					// The logo URL comes from the key "logo", and shopProperty below comes from
					// "property".
					shopLogoUrl = shopInfoJsonObj.optString("logo", "").trim();
					sellerLevelCount = shopInfoJsonObj.optInt(
							"sellerLevelCount", 0);
					goodEval = shopInfoJsonObj.optInt("goodEval", 0);
					normalEval = shopInfoJsonObj.optInt("normalEval", 0);
					badEval = shopInfoJsonObj.optInt("badEval", 0);
					goodEvalRate = shopInfoJsonObj
							.optString("goodEvalRate", "").trim();
					shopProperty = shopInfoJsonObj.optString("property", "")
							.trim();
					// 活动促销
					JSONObject dealOff = shopInfoJsonObj
							.optJSONObject("dealOff");
					// A missing or malformed "dealOff" yields null here rather than failing the
					// whole parse.
					shopProm = parseShopPromotion(dealOff);

					shopId = shopInfoJsonObj.optString("sellerUin", "").trim();
					itemCountOnSale = shopInfoJsonObj.optInt("itemCountOnSale",
							0);
					sellerLocation = shopInfoJsonObj.optString(
							"sellerLocation", "").trim();
					regTime = shopInfoJsonObj.optString("regTime", "").trim();

					mobilePhone = shopInfoJsonObj.optString("mobileNo", "")
							.trim();

					totalEval = shopInfoJsonObj.optInt("totalEval", 0);
					goodDescriptionMatch = shopInfoJsonObj.optInt(
							"goodDescriptionMatch", 0);
					attitudeOfService = shopInfoJsonObj.optInt(
							"attitudeOfService", 0);
					speedOfDelivery = shopInfoJsonObj.optInt(
							"speedOfDelivery", 0);

					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	/**
	 * Returns null when the input is null or has no "rules" array; otherwise it returns a
	 * ShopPromotion whose ruleList may be empty. The do/while(false) block lets each check break
	 * straight to the return.
	 */
	private ShopPromotion parseShopPromotion(JSONObject dealOffJsonObj) {
		ShopPromotion shopPro = null;

		do {
			if (dealOffJsonObj == null) {
				break;
			}
			String activeTimeStr = dealOffJsonObj.optString("activeTime", "")
					.trim();
			String desc = dealOffJsonObj.optString("desc", "").trim();
			JSONArray rulesArray = dealOffJsonObj.optJSONArray("rules");
			if (rulesArray == null) {
				break;
			}
			final int rulesNum = rulesArray.length();
			ArrayList<DiscountRule> ruleList = new ArrayList<DiscountRule>();
			// Skips entries that are not objects, are not enabled, or have a conditionType other
			// than 0 or 1. Every other entry is kept in array order.
			for (int i = 0; i < rulesNum; i++) {
				JSONObject oneRuleObj = rulesArray.optJSONObject(i);
				if (oneRuleObj == null) {
					continue;
				}
				boolean enable = oneRuleObj.optBoolean("enable", false);
				if (enable) {
					DiscountRule newRule = null;
					int condType = oneRuleObj.optInt("conditionType", -1);
					int condValue = oneRuleObj.optInt("conditionValue", 0);
					// conditionType is passed through unchanged as the rule's first argument, with
					// conditionValue (default 0) as the second. A missing conditionType reads as
					// -1, so the rule is dropped.
					if (condType == 0) {
						newRule = new DiscountRule(0, condValue);
					}
					else if (condType == 1) {
						newRule = new DiscountRule(1, condValue);
					}
					// 不支持的类型
					else {
						continue;
					}
					// barter 换购
					if (oneRuleObj.optBoolean("barter", false)) {
						String giftItemId = oneRuleObj.optString("barterId", "")
								.trim();
						String giftName = oneRuleObj.optString("barterName", "")
								.trim();
						String giftImgUrl = oneRuleObj.optString("barterUrl",
								"").trim();
						int giftPrice = oneRuleObj.optInt("barterMoney", 0);
						AddGiveAwayDiscount tDiscount = new AddGiveAwayDiscount(
								true, giftItemId, giftName, giftImgUrl,
								giftPrice);
						newRule.addDiscount(tDiscount);
					}
					// 打折
					if (oneRuleObj.optBoolean("discount", false)) {
						int discountType = oneRuleObj.optInt("discountType", -1);
						int discountValue = oneRuleObj.optInt("discountValue", 0);
						AbstractDiscount tDiscount = null;
						// 减价
						if (discountType == 1) {
							tDiscount = new PriceDiscount(true, discountValue);
						}
						// 折
						else if (discountType == 2) {
							tDiscount = new RateDiscount(true, discountValue);
						}
						if (tDiscount != null) {
							newRule.addDiscount(tDiscount);
						}
					}
					// 赠送
					if (oneRuleObj.optBoolean("present", false)) {
						String itemId = oneRuleObj.optString("presentId", "")
								.trim();
						String itemName = oneRuleObj.optString("presentName", "")
								.trim();
						String picUrl = oneRuleObj.optString("presentUrl", "")
								.trim();
						GiveAwayDiscount tDiscount = new GiveAwayDiscount(true,
								itemId, itemName, picUrl);
						newRule.addDiscount(tDiscount);
					}
					// 包邮
					if (oneRuleObj.optBoolean("freePost", false)) {
						PostDiscount tDiscount = new PostDiscount(true);
						newRule.addDiscount(tDiscount);
					}
					// 优惠券
					int couponValue = oneRuleObj.optInt("couponValue", 0);
					if (couponValue > 0) {
						ShopCouponDiscount tDiscount = new ShopCouponDiscount(
								true, couponValue);
						newRule.addDiscount(tDiscount);
					}

					ruleList.add(newRule);
				}
			}
			// Built only after the loop, so even a rules array with no usable entries produces a
			// promotion with an empty rule list.
			shopPro = new ShopPromotion();
			shopPro.activeTimeStr = activeTimeStr;
			shopPro.desc = desc;
			shopPro.ruleList = ruleList;
		} while (false);

		return shopPro;
	}
}
