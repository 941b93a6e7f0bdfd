/*
 * Turns the server's JSON reply for a list of favourite shops into FavoriteShop objects. After the
 * base JsonResult parse succeeds, each entry of data.items is copied into favoriteShopList in
 * reply order. Missing fields become an empty string or zero.
 */
package com.qq.buy.pp.main.my.favorite;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * 描述： 收藏的店铺页面的数据结果
 * 
 */
public class FavoriteShopListResult extends JsonResult {
	/**
	 * Only ever appended to, so each reply needs a fresh instance.
	 */
	public List<FavoriteShop> favoriteShopList = new ArrayList<FavoriteShop>();
	
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		if (super.parseJsonObj()) {
			try {
				JSONObject dataObj = this.jsonObj.optJSONObject("data");
				if (dataObj != null) {
					// A missing items array leaves result false, while an empty array still counts
					// as success.
					JSONArray itemsArray = dataObj.optJSONArray("items");
					if (itemsArray != null) {
						int itemSize = itemsArray.length();
						for (int i = 0; i < itemSize; i++) {
							// A non-object entry yields null, so the field reads throw and the
							// catch block below handles it.
							JSONObject itemObj = itemsArray.optJSONObject(i);
							FavoriteShop favoriteShop = new FavoriteShop();
							favoriteShop.shopId = itemObj.optString("shopId", "");
							favoriteShop.shopName = itemObj.optString("shopName", "");
							favoriteShop.shopGoodRate = itemObj.optString("shopGoodRate", "");
							favoriteShop.shopCredit = itemObj.optInt("shopCredit", 0);
							favoriteShop.favoriteHeat = itemObj.optInt("favoriteHeat", 0);
							favoriteShopList.add(favoriteShop);
						}
						result = true;
					}
				}
			} catch (Exception e) {
				// Records error code -2 and returns false; shops parsed before the failure stay in
				// the list.
				this.setError(-2);
			}
		}
		return result;
	}
	/**
	 * Fields are package-private and are set only by parseJsonObj.
	 */
	public class FavoriteShop {
		String shopId = "";//店铺id
		String shopName = "";//店铺名
		String shopGoodRate = ""; // 店铺好评率
		int shopCredit;  // 店铺信用
		int favoriteHeat;  // 当前收藏人数
	}
}
