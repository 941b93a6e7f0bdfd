/*
 * Holds one shop's share of a confirmed order and works out what the buyer pays after red
 * packages, a shop coupon, a promotion rule and shipping. Discounts apply in that order, and each
 * choice narrows the next: a red package picked on an item rechecks the coupon, a coupon rechecks
 * the promotion, and a promotion calls ensureShipSelection. The getAvailable methods list what the
 * current price allows, may clear a selection that no longer qualifies, and put an empty entry
 * first when anything qualifies. fromJSONObject builds the package with its rules and shipping
 * options; the order parser adds items and coupons afterwards.
 */
package com.qq.buy.pp.dealfromcart.po;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmedOrderPackage {

	//单位:分
	public final int totalCmdyPrice;
	public final String sellerUin;
	public final String shopName;
	public final boolean isQQShop;
	public List<ShipInfo> shipList;
	public String memo = "";

	
	public List<ConfirmedCmdyPo> cmdyList = new ArrayList<ConfirmedCmdyPo>();
		
	private ConfirmedOrderPackage(int totalFee, String uin, String shopName, boolean isQQShop){
		this.totalCmdyPrice = totalFee;
		this.sellerUin = uin;
		this.shopName = shopName;
		this.isQQShop = isQQShop;
	}
	
	public static ConfirmedOrderPackage fromJSONObject(JSONObject obj){
		int totalFee = obj.optInt("totalPrice", 0);
		String uin = obj.optString("sellerUin", null);
		String shopName = obj.optString("shopName", "");
		
		String shopType = obj.optString("shopType", "0");
		
		// Only shopType "1" marks a QQ shop; a missing field defaults to "0".
		boolean isQQShop = (shopType.equals("1")) ? true : false;
		
		ConfirmedOrderPackage orderPackage = new ConfirmedOrderPackage(totalFee, uin, shopName, isQQShop);
		
		//解析PromotionRules
		JSONArray promotionRulesObj = obj.optJSONArray("promotionRules");
		if(promotionRulesObj!=null){
			List<PromotionRule> promList = new ArrayList<PromotionRule>();
			int len = promotionRulesObj.length();
			JSONObject object = null;
			for(int i=0; i<len; i++){
				object = promotionRulesObj.optJSONObject(i);
				if(object == null)
					continue;
				
				PromotionRule promotionRule = PromotionRule.fromJSONObject(object);
				promList.add(promotionRule);
			}
			orderPackage.setPromotionRules(promList);
		}
		
		JSONArray shipInfos = obj.optJSONArray("shipCalcInfos");
		if(shipInfos!=null){
			
			// Ends as the option that compared smallest; it starts null, so the first compareTo
			// call receives null and ShipInfo.compareTo decides whether the first option is taken.
			ShipInfo mostCommendShip = null;
			int shipLen = shipInfos.length();
			JSONObject shipObj = null;
			ShipInfo shipInfo = null;
			for(int j = 0; j<shipLen; j++){
				shipObj = shipInfos.optJSONObject(j);
				if(shipObj!=null){
					shipInfo = ShipInfo.fromJSONObject(shipObj);
					orderPackage.addShipInfo(shipInfo);
					
					if(shipInfo.compareTo(mostCommendShip)<0){
						mostCommendShip = shipInfo;
					}
				}
				
			}
			
			if(mostCommendShip!=null){
				orderPackage.selectShipInfo(mostCommendShip);
			}
			
		}
		
		return orderPackage;
	}
	
	/**
	 * Empty package used to gather problem items: zero total, null seller uin, empty shop name.
	 */
	public static ConfirmedOrderPackage getDefaultProblemPackage(){
		return new ConfirmedOrderPackage(0, null, "", false);
	}
	
	/**
	 * A coupon qualifies when the goods total minus red package discounts reaches its
	 * lowCostInFen. A selected coupon that fails is cleared through selectShopCoupon(null), which
	 * also rechecks the promotion.
	 */
	public List<ShopCoupon> getAvailableShopCoupon(){
		int totalRedPackDiscount = getRedPackageDiscount();
		int totalRealPrice = totalCmdyPrice - totalRedPackDiscount;
		List<ShopCoupon> validCoupons = new ArrayList<ShopCoupon>();
		if(couponList!=null){
			for(ShopCoupon coupon : couponList){
				// The selected coupon stays listed only while it meets its threshold, so it is
				// dropped below once the price falls under it or it has left couponList.
				if(coupon.equals(selectedCoupon) && totalRealPrice >= coupon.lowCostInFen){
					validCoupons.add(coupon);
				}else if(totalRealPrice >= coupon.lowCostInFen){
					validCoupons.add(coupon);
				}
			}
		}
		if(selectedCoupon!=null){
			int index = validCoupons.indexOf(selectedCoupon);
			if(index<0){
				this.selectShopCoupon(null);
			}
		}
		if(validCoupons.size()>0){
			ShopCoupon emptyCoupon = ShopCoupon.getEmptyShopCoupon();
			validCoupons.add(0, emptyCoupon);
		}
		
		return validCoupons;
	}
	
	private int getRedPackageDiscount(){
		int totalOff = 0;
		if(cmdyList!=null){
			for(ConfirmedCmdyPo cmdyCpo : cmdyList){
				totalOff += cmdyCpo.getDiscountByRedPackage();
			}
		}
		return totalOff;
	}
	
	private int getCmdyNum(){
		int totalNum = 0;
		if(cmdyList!=null){
			for(ConfirmedCmdyPo cmdyCpo : cmdyList){
				totalNum += cmdyCpo.buyNum;
			}
		}
		return totalNum;
	}
	
	
	/**
	 * Price here is the goods total less red packages and the clamped coupon. A rule qualifies by
	 * item count when minNum is non-zero, or by price when minTotalPriceInFen is non-zero, so a
	 * rule with minNum 3 and only 2 items still passes if its price threshold is met; a rule with
	 * both zero never qualifies.
	 */
	public List<PromotionRule> getAvailablePromotionRule(){
		int redPackDiscount = getRedPackageDiscount();
		int totalRealPrice = totalCmdyPrice - redPackDiscount;
		int couponPrice = (selectedCoupon == null) ? 0 : selectedCoupon.valueInFen;
		couponPrice = verifyDiscount(couponPrice,totalRealPrice);
		totalRealPrice -= couponPrice;
		
		List<PromotionRule> validPromRules = new ArrayList<PromotionRule>();
		if(promList!=null){
			int totalCmdyNum = getCmdyNum();
			
			for(PromotionRule promRule : promList){
				if(promRule.minNum != 0 && totalCmdyNum>= promRule.minNum){
					validPromRules.add(promRule);
				}else if(promRule.minTotalPriceInFen!=0 && totalRealPrice>=promRule.minTotalPriceInFen){
					validPromRules.add(promRule);
				}
			}
		}
		
		if(validPromRules.size()>0){
			PromotionRule emptyPromRule = PromotionRule.getEmptyPromotonRule();
			validPromRules.add(0, emptyPromRule);
		}
		
		return validPromRules;
	}
	
	/**
	 * Caps a discount so at least 1 fen remains: with 800 left, a 1000 discount becomes 799.
	 * Smaller discounts pass unchanged, negative ones included.
	 */
	private int verifyDiscount(int disocunt, int payTotal){
		if(disocunt >= payTotal){
			disocunt = payTotal-1;
		}
		return disocunt;
	}
	
	public int getTotalPriceToPay(){
		int totalRealPrice = totalCmdyPrice;
		//先算红包满减
		int redPackDiscount = getRedPackageDiscount();
		totalRealPrice -= redPackDiscount;
		//再算优惠券
		int couponPrice = (selectedCoupon == null) ? 0 : selectedCoupon.valueInFen;
		couponPrice = verifyDiscount(couponPrice,totalRealPrice);
		totalRealPrice -= couponPrice;
		
		if(selectedProm != null){
			int promOff = 0;
			// A fixed amount off wins over a percentage; discountInPercent is the share kept, so
			// 10000 at 85 keeps 8500 and promOff is 1500.
			if(selectedProm.freeMoneyInFen != 0){
				promOff = selectedProm.freeMoneyInFen;
			}else if(selectedProm.discountInPercent != 0){
				double afterOff = (double)totalRealPrice * selectedProm.discountInPercent;
				afterOff = afterOff / 100;
				promOff = totalRealPrice - (int)Math.round(afterOff);
			}
			// barterMoneyInFen reduces the amount taken off; if it exceeds promOff the result is
			// negative and raises the total.
			if(selectedProm.barterMoneyInFen != 0){
				promOff = promOff - selectedProm.barterMoneyInFen;
			}
			promOff = verifyDiscount(promOff,totalRealPrice);
			totalRealPrice -= promOff;
		}
		
		// Shipping is added after all discounts and is not clamped; a free-ship promotion skips
		// it.
		if(!isFreeShip()){
			if(this.selectedShip != null){
				totalRealPrice += this.selectedShip.costInFen;
			}
		}
		return totalRealPrice;
	}
		
	protected void appendCmdy(ConfirmedCmdyPo cmdyPo){
		cmdyList.add(cmdyPo);
	}
	
	
	/**
	 * Re-sorts after every insert so shipList stays in ShipInfo's natural order; always returns
	 * true.
	 */
	protected boolean addShipInfo(ShipInfo shipInfo){
		if(this.shipList == null){
			shipList = new ArrayList<ShipInfo>();
		}
		shipList.add(shipInfo);
		Collections.sort(shipList);
		return true;
	}
	
	protected ShipInfo selectedShip;
	
	/**
	 * Null is ignored, so the current choice cannot be cleared here.
	 */
	public void selectShipInfo(ShipInfo shipInfo){
		if(shipInfo != null){
			this.selectedShip = shipInfo;
			String sout = "choose ship [" + shipInfo.name + "] for [" + this.shopName +"]";
			Log.d("PPCartActivity", sout);
		}
	}
	
	public ShipInfo getSelectedShip(){
		
		return this.selectedShip;
	}
	
	//店铺优惠卷
	protected List<ShopCoupon> couponList;
	protected ShopCoupon selectedCoupon;
	protected void setShopCoupon(List<ShopCoupon> shopCoupons){
		this.couponList = shopCoupons;
		
		String hint = "setShopCouponList for [" + this.shopName + "] :";
		Log.d("PPCartActivity", hint);
		if(shopCoupons != null){
			Log.d("PPCartActivity", shopCoupons.toString());
		}else{
			Log.d("PPCartActivity", "NULL");
		}
	}
	
	/**
	 * Stores the coupon without checking it against the current price, then clears the promotion
	 * if it no longer qualifies.
	 */
	public void selectShopCoupon(ShopCoupon shopCoupon){
		this.selectedCoupon = shopCoupon;
		String hint = "select ShopCoupon [" + (shopCoupon == null ? "null":shopCoupon.toString()) 
				+ "] for[" + this.shopName + "]" ;
		Log.d("PPCartActivity", hint);
		
		ensurePromotionSelection();
	}
	
	/**
	 * Called by an item after its red package changes; getAvailableShopCoupon clears a coupon the
	 * new price no longer meets and rechecks the promotion.
	 */
	protected void ensureShopCouponSelection(){
		if(selectedCoupon == null)
			return;
		List<ShopCoupon> coupons = getAvailableShopCoupon();
		if(coupons != null && !coupons.contains(selectedCoupon))
			selectedCoupon = null;
	}
	
	public ShopCoupon getSelectedCoupon(){
		return this.selectedCoupon;
	}
	
	//PromotionRule运费基础数据
	protected List<PromotionRule> promList;
	protected PromotionRule selectedProm;
	
	public void setPromotionRules(List<PromotionRule> promList){
		this.promList = promList;
		
		String hint = "setPromList for [" + this.shopName + "] :";
		Log.d("PPCartActivity", hint);
		if(promList != null){
			Log.d("PPCartActivity", promList.toString());
		}else{
			Log.d("PPCartActivity", "NULL");
		}
	}
	
	/**
	 * Stores the rule unchecked; its freeShipCost decides isFreeShip.
	 */
	public void selectPromotionRule(PromotionRule promRule){
		this.selectedProm = promRule;
		String hint = "select Prom [" + (promRule == null ? "null":promRule.toString()) 
				+ "] for[" + this.shopName + "]" ;
		Log.d("PPCartActivity", hint);
		
		ensureShipSelection();
	}
	
	/**
	 * Drops a selected promotion that getAvailablePromotionRule no longer lists, e.g. after a
	 * coupon pushes the price below minTotalPriceInFen.
	 */
	protected void ensurePromotionSelection(){
		if(selectedProm == null)
			return;
		List<PromotionRule> promList = this.getAvailablePromotionRule();
		if(promList != null && !promList.contains(selectedProm)){
			selectedProm = null;
		}
	}
	
	public PromotionRule getSelectedProm(){
		return this.selectedProm;
	}
	
	protected void ensureShipSelection(){
		//to implement if needed.
	}
	
	public boolean isFreeShip(){
		boolean freeShip = false;
		if(selectedProm!=null){
			freeShip = selectedProm.freeShipCost;
		}
		return freeShip;
	}
	

}
