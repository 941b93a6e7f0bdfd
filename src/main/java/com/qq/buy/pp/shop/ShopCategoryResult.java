/*
 * Parses the shop category response. The "items" array under "data" becomes a tree of
 * ShopCatItemResult, and each node reads categoryId, parentId, desc, picUrl and its own "childs"
 * array. parseJsonObj returns true only when that items array exists; a failed base parse, a
 * missing data or items, or any exception gives false.
 */
package com.qq.buy.pp.shop;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopCategoryResult extends JsonResult {
	
	public ArrayList<ShopCatItemResult> shopCatItemsList = new ArrayList<ShopCatItemResult>();
	
	@Override
	public boolean parseJsonObj() {
		
		if (!super.parseJsonObj()) {
			return false;
		}
		
		try {
			JSONObject shopComdysJsonObj = jsonObj.optJSONObject("data");
			if(shopComdysJsonObj != null){
				JSONArray shopComdysJsonArray = shopComdysJsonObj.optJSONArray("items");
				if (shopComdysJsonArray != null ) {
					recurParseItems(shopComdysJsonArray, shopCatItemsList);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Fills the given list in place and recurses into each element's "childs", adding straight
	 * into that element's pre-created children list. A null or empty array adds nothing.
	 */
	private void recurParseItems(JSONArray jsonArray, ArrayList<ShopCatItemResult> childrenList) {
		if (jsonArray == null || jsonArray.length() == 0) {
			return;
		}
		
		int length = jsonArray.length();
		ShopCatItemResult catItem ;
		for (int i=0; i<length; i++) {
			catItem = new ShopCatItemResult();
			JSONObject catItemJsonObject = jsonArray.optJSONObject(i);
			catItem.catId = catItemJsonObject.optInt("categoryId", 0);
			catItem.parentId = catItemJsonObject.optInt("parentId", 0);
			catItem.desc = catItemJsonObject.optString("desc", "");
			catItem.imgUrl = catItemJsonObject.optString("picUrl", "");
			JSONArray childrenArray = catItemJsonObject.optJSONArray("childs");
			recurParseItems(childrenArray, catItem.children);
			childrenList.add(catItem);
		}
	}
	
	
	public static class ShopCatItemResult {
		public int parentId;
		public int catId;
		public String imgUrl;
		public String desc;
		public ArrayList<ShopCatItemResult> children = new ArrayList<ShopCatItemResult>();
	}
	
}
