/*
 * Turns the confirmed-order reply into a PPConfirmedOrderVo of shop packages plus the order total.
 * Red packages are parsed first and split into platform red packages and shop-limited coupons.
 * Each normal package is then built, its items are offered every red package, it receives the
 * coupons for its seller, and a sole qualifying promotion is chosen for it. Items from all problem
 * packages are merged into one extra package placed last. Parsing succeeds only when the base
 * parse succeeds, errCode is 0 and a data object is present.
 */
package com.qq.buy.pp.dealfromcart.po;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPConfirmedOrderJsonResult extends JsonResult{

	private PPConfirmedOrderVo confirmOrderVo;
	
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		if(super.parseJsonObj()){
			//解析商品，同时解析店铺的运费、优惠活动
			JSONObject jsObj = getJsonObj();
			// errCode is filled by the base parse; any non-zero value leaves confirmOrderVo unset
			// and returns false.
			if(jsObj != null && errCode == 0){
				JSONObject dataObj = jsObj.optJSONObject("data");
				if(dataObj != null){
					int totalFee = dataObj.optInt("totalPrice", 0);
					JSONArray packatsArray = dataObj.optJSONArray("normalPackages");
					JSONArray problemPacakesArray = dataObj.optJSONArray("problemPackages");
					
					
					//单位,分
					JSONArray redPacksObj = dataObj.optJSONArray("redPackages");
					List<RedPackage> redPackageList = new ArrayList<RedPackage>();
					List<ShopCoupon> shopCouponList = new ArrayList<ShopCoupon>();
					parseRedPackageAndShopCoupon(redPacksObj, redPackageList, shopCouponList);
					
					List<ConfirmedOrderPackage> packageList = parseNormalPackages(packatsArray, redPackageList, shopCouponList);
					ConfirmedOrderPackage problemPackage = parseProblemPackage(problemPacakesArray);
					
					if(problemPackage != null){
						// no normal packages: start a list for the problem package
						if(packageList == null){
							packageList = new ArrayList<ConfirmedOrderPackage>();
						}
						packageList.add(problemPackage);
					}
					
					// packageList is null when there are neither normal nor problem packages.
					confirmOrderVo = new PPConfirmedOrderVo(packageList, totalFee);
					
					
					
					result = true;
				}
			}
			
		}
		return result;
	}
	
	/**
	 * An entry with no usable validShop uin becomes a platform RedPackage, while one listing shops
	 * becomes a ShopCoupon limited to them. Null uin strings are skipped, so a list holding only
	 * nulls also yields a RedPackage.
	 */
	private void parseRedPackageAndShopCoupon(JSONArray redPacksObj, List<RedPackage> redPackageList, List<ShopCoupon> shopCouponList){
		int redLen = redPacksObj ==null ? 0 : redPacksObj.length();
		for(int i=0; i<redLen; i++){
			JSONObject redObj = redPacksObj.optJSONObject(i);
			if(redObj!=null){
				String id = redObj.optString("packetId", null);
				int valueInFen = redObj.optInt("value", 0);
				int lowCostInFen = redObj.optInt("low", 0);
				String name = redObj.optString("name", "");
				
				List<String> shopUins = new ArrayList<String>();
				JSONArray shopUinsArray = redObj.optJSONArray("validShop");
				
				if(shopUinsArray !=null && shopUinsArray.length()>0){
					int shopUinsLen = shopUinsArray.length();
					for(int j=0; j<shopUinsLen; j++){
						String shopUin = shopUinsArray.optString(j, null);
						if(shopUin != null){
							shopUins.add(shopUin);
						}
					}
				}
				if(shopUins.size()==0){
					RedPackage redPackage = new RedPackage(id, valueInFen, lowCostInFen, name);
					redPackageList.add(redPackage);
				}else{
					ShopCoupon coupon = new ShopCoupon(id, valueInFen, lowCostInFen, name, shopUins);
					shopCouponList.add(coupon);
				}
				
			}
		}
	}
	
	/**
	 * Returns null for a missing or empty array, not an empty list.
	 */
	private List<ConfirmedOrderPackage> parseNormalPackages(JSONArray packagesArray, List<RedPackage> redPackageList, List<ShopCoupon> shopCouponList){
		
		if(packagesArray == null || packagesArray.length()==0){
			return null;
		}
		List<ConfirmedOrderPackage> packageList = new ArrayList<ConfirmedOrderPackage>();
		
		int len = packagesArray.length();
		ConfirmedOrderPackage temp = null;
		for(int i=0; i<len; i++){
			JSONObject packageObj = packagesArray.optJSONObject(i);
			if(packageObj != null){
				temp = ConfirmedOrderPackage.fromJSONObject(packageObj);
				packageList.add(temp);
				
				JSONArray itemsArray = packageObj.optJSONArray("items");
				// Items are matched to red packages before being appended; the same RedPackage
				// objects go to every matching item across all packages.
				List<ConfirmedCmdyPo> cmdyPos = parseCmdys(temp, itemsArray);
				matchRedPackageWithCmdy(cmdyPos, redPackageList);
				
				for(ConfirmedCmdyPo cmdyPo : cmdyPos){
					temp.appendCmdy(cmdyPo);
				}
				
				if(shopCouponList!=null){
					List<ShopCoupon> shopCoupons = new ArrayList<ShopCoupon>();
					String uin = temp.sellerUin;
					for(ShopCoupon shopCoupon : shopCouponList){
						if(shopCoupon.matchShopUin(uin)){
							shopCoupons.add(shopCoupon);
						}
					}
					temp.setShopCoupon(shopCoupons);
				}
				
				// Must run after items and coupons are attached, since it counts items and
				// subtracts discounts. A size of 2 means the empty entry plus exactly one rule,
				// which is then selected automatically.
				List<PromotionRule> promList = temp.getAvailablePromotionRule();
				if(promList!=null&&promList.size()==2){
					PromotionRule promotionRule = promList.get(1);
					temp.selectPromotionRule(promotionRule);
				}
				
			}
			
		}
		return packageList;
	}
	
	/**
	 * Problem items get no red packages, coupons or promotions, and their package keeps a zero
	 * total.
	 */
	private ConfirmedOrderPackage parseProblemPackage(JSONArray packagesArray){
		if(packagesArray == null||packagesArray.length()==0){
			return null;
		}
		ConfirmedOrderPackage orderPackage = ConfirmedOrderPackage.getDefaultProblemPackage();
		boolean hasProblemCmdy = false;
		int len = packagesArray.length();
		
		for(int i=0; i<len; i++){
			JSONObject packageObj = packagesArray.optJSONObject(i);
			if(packageObj != null){
				JSONArray itemsArray = packageObj.optJSONArray("items");
				List<ConfirmedCmdyPo> cmdyPos = parseCmdys(orderPackage, itemsArray);
				// Any entry with items makes it a problem package.
				if(cmdyPos.size()>0){
					hasProblemCmdy = true;
				}
				for(ConfirmedCmdyPo cmdyPo : cmdyPos){
					orderPackage.appendCmdy(cmdyPo);
				}
			}
		}
		
		// Returns null when no entry held an item, so no empty problem package is added.
		return hasProblemCmdy ? orderPackage : null;
	}
	
	/**
	 * Never returns null; skips non-object entries.
	 */
	private List<ConfirmedCmdyPo> parseCmdys(ConfirmedOrderPackage orderPackage, JSONArray itemsArray){
		
		List<ConfirmedCmdyPo> cmdyList = new ArrayList<ConfirmedCmdyPo>();
		
		if(itemsArray!=null){
			int itemsLen = itemsArray.length();
			JSONObject cmdyObj = null;
			
			for(int i=0; i<itemsLen; i++){
				cmdyObj = itemsArray.optJSONObject(i);
				if(cmdyObj != null){
					ConfirmedCmdyPo cmdyPo = ConfirmedCmdyPo.fromJSONObject(orderPackage, cmdyObj);
					cmdyList.add(cmdyPo);
				}
			}
		}
		return cmdyList;
	}
	
	/**
	 * Each item keeps its own list of the candidates it accepts.
	 */
	private void matchRedPackageWithCmdy(List<ConfirmedCmdyPo> cmdyList, List<RedPackage> redPackageList){
		if(cmdyList == null || redPackageList== null)
			return;
		for(ConfirmedCmdyPo cmdyPo : cmdyList){
			for(RedPackage redPackage : redPackageList){
				cmdyPo.addRedPackageIfMatch(redPackage);
			}
		}
	}

	public PPConfirmedOrderVo getConfirmOrderVo() {
		return confirmOrderVo;
	}
	
	
}
