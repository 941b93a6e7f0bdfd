/*
 * Parses a snap-up stock response. It takes the first element of data.items, keeps its uploadTime
 * and price, and builds one PPStock from each entry of its stocks array using attr, remainNum and
 * price. If that yields nothing, a single stock is built from the item's own fields. An absent
 * data object returns true with an empty list. Any exception sets error -2 and returns false.
 */
package com.qq.buy.pp.goods;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPSnapGoodsDetailsJsonResult extends JsonResult {
	
	public ArrayList<PPStock> stocks;

	public String uploadTime = "";
	
	/**抢购价格*/
	public int    price = 0;
	
	public PPSnapGoodsDetailsJsonResult()
	{
		super();
	
		stocks = new ArrayList<PPStock>();
	
	}

	@Override
	public boolean parseJsonObj() {
		if (super.parseJsonObj()) {
			
			try {
				JSONObject data = jsonObj.optJSONObject("data");
				if (data!=null) {
					
					JSONObject itemJO = data.optJSONArray("items").getJSONObject(0);
					uploadTime = itemJO.optString("uploadTime");
					
					price = itemJO.optInt("price", 0);
					
					JSONArray stocksJA = itemJO.optJSONArray("stocks");
					// A missing stocks array just ends the loop, and the fallback below then
					// supplies one stock.
					for (int i = 0; stocksJA != null && i < stocksJA.length(); i++) {
						JSONObject stockJO = stocksJA.optJSONObject(i);
						
						PPStock stock = new PPStock();
						stock.stockAttr = stockJO.optString("attr");
						stock.stockCount = stockJO.optInt("remainNum");
						stock.stockPrice = stockJO.optInt("price");
						stocks.add(stock);
					}
					
					if (stocks.size() == 0) {
						
						PPStock stock = new PPStock();
						stock.stockAttr = itemJO.optString("attr");
						stock.stockCount = itemJO.optInt("remainNum");
						stock.stockPrice = itemJO.optInt("price");
						stocks.add(stock);
					}
					
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				super.setError(-2);
			}
		}
		
		return false;
	}

}
