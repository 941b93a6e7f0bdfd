/*
 * Parses a favourites JSON reply into Favorite records plus total item and page counts, after the
 * base JsonResult parse succeeds. Each array element is copied field by field, with empty-string
 * or zero defaults. A missing data object, a missing favoriteItemList or a non-object element
 * throws inside the try, which records error -2 and returns false.
 */
package com.qq.buy.main.my;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteListResult extends JsonResult {
	/**
	 * Each successful parse appends to this list, and nothing here clears it.
	 */
	public List<Favorite> favoriteList = new ArrayList<Favorite>();
	public int countTotal = 0;
	public int pageTotal = 0;
	
	/**
	 * 解析 Json 数据
	 * 注意：当返回false时，不能使用java 的 Object对象，否则容易造成 NullPointException
	 * 
	 * @return 如果解析成功返回true，否则返回false
	 */
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		
		if (super.parseJsonObj()) {
			try {
				JSONObject data = jsonObj.optJSONObject("data");
				JSONArray favoriteItemList = data.optJSONArray("favoriteItemList");
				countTotal = data.optInt("countTotal", 0);
				pageTotal = data.optInt("pageTotal", 0);
				
				
				for (int i = 0; i < favoriteItemList.length(); ++i) {
					Favorite favorite = new Favorite();
					
					JSONObject favoriteJson = favoriteItemList.optJSONObject(i);
					favorite.favoriteId = favoriteJson.optString("favoriteId", "");
					favorite.spuId = favoriteJson.optString("spuId", "");
					
					// saleAttr is split on commas and used only when it yields exactly two parts.
					// "a,b" gives saleAttr "a" and saleAttrDesc "b". "a", "a,b,c" and "a," (split
					// drops the trailing empty part) leave both fields empty.
					String[] saleAttrArr = favoriteJson.optString("saleAttr", "").split(",");
					if (2 == saleAttrArr.length) {
						favorite.saleAttr = saleAttrArr[0];
						favorite.saleAttrDesc = saleAttrArr[1];
					} else {
						favorite.saleAttr = "";
						favorite.saleAttrDesc = "";
					}
								
					favorite.commodityId = favoriteJson.optString("commodityId", "");
					favorite.cateId = favoriteJson.optString("cateId", "");
					favorite.skuTitle = favoriteJson.optString("skuTitle", "");
					favorite.picLink = favoriteJson.optString("picLink", "");
					favorite.rawPrice = favoriteJson.optString("rawPrice", "");
					favorite.stockPrice = favoriteJson.optString("stockPrice", "");
					favorite.stockNum = favoriteJson.optInt("stockNum", 0);
					favorite.refPrice = favoriteJson.optString("refPrice", "");
				
					favoriteList.add(favorite);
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
	
	public class Favorite {
		String favoriteId = "";
		String spuId = "";
		String saleAttr = "";
		String saleAttrDesc = "";
		String commodityId = "";
		String cateId = "";
		String skuTitle = "";
		String picLink = "";
		String rawPrice = "";
		String stockPrice = "";
		String refPrice = "";
		int stockNum = 0;
	}
}
