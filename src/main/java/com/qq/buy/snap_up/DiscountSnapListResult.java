/*
 * Parses a JSON response whose "data" object maps each brand to an array of sale items, turning it
 * into per-brand lists of SnapListResult.Snap. Parsed brands are cached in discountInnerMap. On
 * later calls, a brand that already holds a non-empty list is skipped, so cached entries are kept
 * rather than replaced. After each successful parse, discountMap is rebuilt in ascending brand
 * order. setJsonObj() must be called before parseJsonObj().
 */
package com.qq.buy.snap_up;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscountSnapListResult extends JsonResult {
	protected JSONObject jsonObj = null;
	
	/**<K: 品牌></K><V: 品牌下的秒杀list></V>*/
	public Map<String, ArrayList<SnapListResult.Snap>> discountMap = new LinkedHashMap<String, ArrayList<SnapListResult.Snap>>();
	
	/**<K: 品牌></K><V: 品牌下的秒杀list></V>*/
	private Map<String, ArrayList<SnapListResult.Snap>> discountInnerMap = new HashMap<String, ArrayList<SnapListResult.Snap>>();
	
	@Override
	public void setJsonObj(JSONObject jsonObj){
		this.jsonObj = jsonObj;
	}

	/**
	 * 解析数据
	 */
	@Override
	public synchronized boolean parseJsonObj(){
		if(jsonObj == null) {
			return false;
		}
		JSONObject discountListJson = jsonObj.optJSONObject("data");
		if(discountListJson == null) {
			return false;
		}
		JSONArray discountJsonNames = discountListJson.names();
		if(discountJsonNames == null) {
			return false;
		}
		for(int i = 0 ; i < discountJsonNames.length() ; i++) {
			String brand = discountJsonNames.optString(i);
			JSONArray snapsJson = discountListJson.optJSONArray(brand);
			// A cached non-empty list takes priority over new data for that brand; a brand cached
			// with an empty list is parsed again.
			if(discountInnerMap.get(brand)!=null && discountInnerMap.get(brand).size()>0) {
				continue;
			}
			ArrayList<SnapListResult.Snap> snaps = new ArrayList<SnapListResult.Snap>();
			for(int j=0; j < snapsJson.length();j++) {
				JSONObject snapJson = snapsJson.optJSONObject(j);
				
				SnapListResult.Snap snap = new SnapListResult.Snap();
				
				snap.commodityId = snapJson.optString("comdyId", "");
				snap.inventory = snapJson.optInt("restStock", 0);
				snap.picUrl = snapJson.optString("img200x200", "");
				snap.picUrl120 = snapJson.optString("img120x120", "");
				// Prices are multiplied by 100 and kept as strings, so 12.5 becomes "1250.0". A
				// missing field yields NaN and so the string "NaN".
				snap.marketPrice = String.valueOf(snapJson.optDouble("marketPrice") * 100);
				// Falls back to saleType, then to 0, when comdyType is absent.
				snap.comdyType = snapJson.optInt("comdyType", snapJson.optInt("saleType", 0));
				snap.price = String.valueOf(snapJson.optDouble("activePrice") * 100);
				snap.title = snapJson.optString("recmdShortName", "");
				
				// state 0/1/2 maps to status 2 (not started), 1 (in progress), 3 (ended)
				int state = snapJson.optInt("state", 0);
				switch (state) {
				case 0:
					snap.currentStatus = SnapConstant.UN_START_STATUS;
					break;
				case 1:
					snap.currentStatus = SnapConstant.ALREADY_START_STATUS;
					break;
				case 2:
					snap.currentStatus = SnapConstant.ALREADY_END_STATUS;
					// Ended items are forced to zero stock whatever restStock said.
					snap.inventory = 0;
					break;
				default:
					break;
				}

				snaps.add(snap);
			}
			discountInnerMap.put(brand,snaps);
		}
		Set<String> set = discountInnerMap.keySet();
		// Sorting the keys and reinserting them into the LinkedHashMap fixes iteration to
		// ascending String order. Clearing first drops the previous order.
		Object[] brands = set.toArray();
		Arrays.sort(brands);
		discountMap.clear();
		for(Object brand:brands){
			String key = brand.toString();
			discountMap.put(key,discountInnerMap.get(key));
		}
		return true;
	}
}
