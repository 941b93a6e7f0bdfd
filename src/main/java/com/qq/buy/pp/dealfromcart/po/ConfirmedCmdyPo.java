/*
 * Represents one confirmed cart item parsed from JSON and the platform red packages that may apply
 * to it. The order parser offers each red package through addRedPackageIfMatch. Callers then list
 * the choices with getAvailableRedPackages and pick one with selectRedPackage, which makes the
 * owning package recheck its shop coupon. Red package objects are shared across items, so their
 * selection state is seen by every item that holds them.
 */
package com.qq.buy.pp.dealfromcart.po;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConfirmedCmdyPo {
	public final String itemCode;
	public final String itemTitle;
	public final String itemAttr;
	//单位:分
	public final int price;
	public final int priceType;
	public final String priceTypeDesc;
	
	public final int buyNum;
	public final String imgUrl80x80; 
	
	private final ConfirmedOrderPackage ownerPkg;
	//单位:分
	private final int redPackageValue;


	
	private ConfirmedCmdyPo(ConfirmedOrderPackage pkg, String title, String itemCode,
			String itemAttr, int price, int priceType, String priceTypeDesc, int buyNum, int redPackageValue, String url){
		this.ownerPkg = pkg;
		this.itemTitle = title;
		this.itemCode = itemCode;
		this.itemAttr = itemAttr;
		this.price = price;
		this.priceType = priceType;
		this.priceTypeDesc = priceTypeDesc;
		this.buyNum = buyNum;
		this.redPackageValue = redPackageValue;
		this.imgUrl80x80 = url;
	}
	
	public static ConfirmedCmdyPo fromJSONObject(ConfirmedOrderPackage pkg, JSONObject obj){
		
		String title = obj.optString("itemTitle", "");
		String itemCode = obj.optString("itemCode", null);
		String itemAttr = obj.optString("itemAttr", "");
		
		int buyNum = obj.optInt("buyNum", 0);
		int value = obj.optInt("redPacketValue", 0);
		
		int price = 0;
		int priceType = 0;
		String priceTypeDesc = "";
		
		// Price fields come only from the nested mostLowPrice object; without it price stays 0, so
		// only red packages with a threshold of 0 or below can match.
		JSONObject mostLowPriceObj = obj.optJSONObject("mostLowPrice");
		if(mostLowPriceObj != null){
			price = mostLowPriceObj.optInt("priceValue", 0);
			priceType = mostLowPriceObj.optInt("priceType", 0);
			priceTypeDesc = mostLowPriceObj.optString("priceTypeDesc", "");
		}
		
		String url = obj.optString("mainLogoUrl", null);
		
		
		ConfirmedCmdyPo cmdyPo = new ConfirmedCmdyPo(pkg, title, itemCode, itemAttr, price, priceType, priceTypeDesc, buyNum, value, url);
		return cmdyPo;
	}
	
	/**
	 * Discount is the smaller of the selected package's value and this item's redPackageValue,
	 * e.g. selected 500 and item 300 gives 300; a discount equal to price is cut by 1, so price
	 * 300 yields 299. Returns 0 when nothing is selected.
	 */
	public int getDiscountByRedPackage(){
		int discount = 0;
		if(selectedRedPackage != null){
			int redPackageValue = selectedRedPackage.valueInFen;
			if(redPackageValue > this.redPackageValue){
				discount = this.redPackageValue;
			}else{
				discount = redPackageValue;
			}
			
			if(discount==this.price){
				discount -= 1;
			}
		}
		return discount;
	}
	protected List<RedPackage> redPackageList = new ArrayList<RedPackage>();
	protected RedPackage selectedRedPackage;
	
	/**
	 * Accepts a package only if it is non-null and not used, this item has a non-zero
	 * redPackageValue, and price reaches the package's lowCostInFen; returns whether it was added.
	 */
	protected boolean addRedPackageIfMatch(RedPackage redPackage){
		boolean matched = false;
		if(redPackage!=null&&!redPackage.isUsed() && this.redPackageValue!=0 && this.price>=redPackage.lowCostInFen){
			if(redPackageList == null){
				redPackageList = new ArrayList<RedPackage>();
			}
			redPackageList.add(redPackage);
			matched = true;
		}
		return matched;
	}
	
	/**
	 * Keeps the selected package even if it reports used, plus every unused candidate, and drops a
	 * selection that is no longer listed. Calling it can therefore change the selection; a
	 * non-empty result gets the empty package first.
	 */
	public List<RedPackage> getAvailableRedPackages(){
		List<RedPackage> validList = new ArrayList<RedPackage>();
		
		if(redPackageList!=null){
			for(RedPackage redPackage : redPackageList){
				if(selectedRedPackage!=null
						&& selectedRedPackage.equals(redPackage)){
					validList.add(redPackage);
				}else if(!redPackage.isUsed()){
					validList.add(redPackage);
				}
			}
		}
		
		if(selectedRedPackage != null && !validList.contains(selectedRedPackage)){
			clearRedPackageSelection();
		}
		
		if(validList.size()>0){
			validList.add(0, RedPackage.getEmptyRedPackage());
		}
		
		return validList;
		
	}
	
	public RedPackage getSelectedRedPackage(){
		return selectedRedPackage;
	}
	
	/**
	 * Null clears the selection, and re-selecting the current package does nothing; a new choice
	 * releases the old one, marks itself selected, then has the owning package recheck its coupon
	 * against the lowered price.
	 */
	public void selectRedPackage(RedPackage redPackage){
		if(redPackage==null||!redPackage.equals(selectedRedPackage)){
			clearRedPackageSelection();
			if(redPackage!=null){
				redPackage.setSelection(true);
				selectedRedPackage = redPackage;
				String sout = itemTitle + " Choose to Use RedPackage[" + selectedRedPackage.name + "]";
				Log.d("PPCartActivity", sout);
				
				ownerPkg.ensureShopCouponSelection();
			}
			
		}
		
	} 
	
	private void clearRedPackageSelection(){
		if(selectedRedPackage == null)
			return;
		
		String sout = itemTitle + " Give Up RedPackage[" + selectedRedPackage.name + "]";
		Log.d("PPCartActivity", sout);
		selectedRedPackage.setSelection(false);
		selectedRedPackage = null;
	}
	
}
