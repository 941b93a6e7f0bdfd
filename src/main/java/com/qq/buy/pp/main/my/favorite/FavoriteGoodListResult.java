/*
 * Turns the server's JSON reply for one page of favourite goods into FavoriteGood objects. Once
 * the base JsonResult parse succeeds, each entry of data.favItemList is copied into a new
 * FavoriteGood and appended to favoriteGoodList. Missing fields fall back to an empty string or
 * zero.
 */
package com.qq.buy.pp.main.my.favorite;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <pre>
 * 描述： 收藏的商品页面的数据结果
 * 
 */
public class FavoriteGoodListResult extends JsonResult {
	/**
	 * Filled in reply order by parseJsonObj. Entries are appended and never cleared, so each page
	 * of results needs a fresh instance.
	 */
	public List<FavoriteGood> favoriteGoodList = new ArrayList<FavoriteGood>();
	
	@Override
	public boolean parseJsonObj() {
		// Stays false if the base parse fails, if there is no data object or if there is no
		// favItemList array.
		boolean result = false;
		if (super.parseJsonObj()) {
			try {
				JSONObject dataObj = this.jsonObj.optJSONObject("data");
				if (dataObj != null) {
					JSONArray itemsArray = dataObj.optJSONArray("favItemList");
					// An empty array still counts as success, and the caller reads a short or
					// empty page as the end of the list.
					if (itemsArray != null) {
						int itemSize = itemsArray.length();
						for (int i = 0; i < itemSize; i++) {
							// optJSONObject gives null for a non-object entry, so the next line
							// throws and the catch block below handles it.
							JSONObject itemObj = itemsArray.optJSONObject(i);
							FavoriteGood favoriteGood = new FavoriteGood();
							favoriteGood.itemCode =itemObj.optString("itemId", "");
							favoriteGood.itemPicUrl =itemObj.optString("itemPic120", "");
							favoriteGood.itemTitle = itemObj.optString("itemTitle", "");
							favoriteGood.oldPrice = itemObj.optLong("oldPrice", 0);
							favoriteGood.price = itemObj.optLong("price", 0);
							favoriteGood.state = itemObj.optInt("state", 0);
							favoriteGoodList.add(favoriteGood);
						}
						result = true;
					}
				}
			} catch (Exception e) {
				// Records error code -2 and returns false; entries parsed before the failure stay
				// in favoriteGoodList.
				this.setError(-2);
			}
		}
		return result;
	}
	/**
	 * Fields are package-private and read directly by FavoriteGoodView. The state codes 0 to 3 are
	 * handled in that view.
	 */
	public class FavoriteGood {
		String itemCode = "";
		String itemPicUrl = "";
		String itemTitle = ""; // 商品标题
		long oldPrice;//原始价格
		long price;//购买价格
		int state;  // 商品状态
	}
}
