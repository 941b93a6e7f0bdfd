/*
 * Turns a search response's JSON into a PPSearchResult stored in searchResult. parseJsonObj first
 * lets the base class parse. It then reads the "data" object: keyType, totalNum, and the paths,
 * cluster, properties and items arrays, copying each field into the nested value classes.
 * parseOptionList converts both the top-level cluster array and every property's options array, so
 * both become lists of Cluster. A missing or empty array leaves its list null rather than empty,
 * and searchResult is replaced only once a data object is found.
 */
package com.qq.buy.pp.search;

import com.qq.buy.common.JsonResult;
import com.qq.buy.pp.search.PPSearchResult.Cluster;
import com.qq.buy.pp.search.PPSearchResult.Path;
import com.qq.buy.pp.search.PPSearchResult.Property;
import com.qq.buy.pp.search.PPSearchResult.SearchItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPSearchJsonResult extends JsonResult {
	
	public static final String IMAGE_FORMAT_200 = "200x200";
	public static final String IMAGE_FORMAT_120 = "120x120";
	
	public PPSearchResult searchResult;

	/**
	 * Returns false, leaving searchResult untouched, when the base parse fails or there is no JSON
	 * or no "data" object. Otherwise it returns true, however many of the lists were found.
	 */
	@Override
	public boolean parseJsonObj() {
		if (!super.parseJsonObj()) {
			return false;
		}
		
		JSONObject obj = getJsonObj();
		if (obj == null) {
			return false;
		}
		
		JSONObject data = obj.optJSONObject("data");
		if (data == null) {
			return false;
		}
		
		// Only a keyType of exactly 1 turns on showRecharge; a missing key or any other value
		// gives false.
		int keyType = data.optInt("keyType", 0);
		boolean showRecharge = (keyType == 1) ? true : false;
		searchResult = new PPSearchResult(showRecharge);
		
		// 商品数量
		int totalNum = data.optInt("totalNum", 0);
		searchResult.count = totalNum;
		
		// path 信息
		JSONArray pathJsonArray = data.optJSONArray("paths");
		// pathList stays null when "paths" is missing or empty, and PPSearchResult.getPathCount
		// reports that as 0.
		if (pathJsonArray != null && pathJsonArray.length() > 0) {
			int len = pathJsonArray.length();
			List<Path> pathArray = new ArrayList<Path>(len);
			for (int i = 0;i < len;i++) {
				Path pathVo = new Path();
				
				JSONObject path = pathJsonArray.optJSONObject(i);
				
				pathVo.pathId = path.optString("pathId", "");
				pathVo.pathName = path.optString("pathName", "");
				pathVo.itemId = path.optString("itemId", "");
				pathVo.itemName = path.optString("itemName", "");
				pathVo.pathStr = path.optString("path", "");
				
				pathArray.add(pathVo);
			}
			
			searchResult.pathList = pathArray;
		}
		
		// 类别搜索列表
		JSONArray clusterArray = data.optJSONArray("cluster");
		searchResult.clusterList = parseOptionList(clusterArray);
		
		// 属性筛选列表
		JSONArray proArray = data.optJSONArray("properties");
		if (proArray != null && proArray.length() > 0) {
			int len = proArray.length();
			List<Property> properties = new ArrayList<Property>(len);
			for (int i = 0;i < len;i++) {
				Property pro = new Property();
				
				JSONObject proJson = proArray.optJSONObject(i);
				pro.name = proJson.optString("name", "");
				
				JSONArray optArray = proJson.optJSONArray("options");
				pro.options = parseOptionList(optArray);
				
				properties.add(pro);
			}
			
			searchResult.propList = properties;
		}
		
        // 搜索结果列表
		JSONArray itemsArray = data.optJSONArray("items");
		if (itemsArray != null && itemsArray.length() > 0) {
			int len = itemsArray.length();
			List<SearchItem> itemList = new ArrayList<SearchItem>(len);
			for (int i = 0;i < len;i++) {
				JSONObject itemJson = itemsArray.optJSONObject(i);
				SearchItem item = new SearchItem();

				// The image keys are "mainImg200" and "mainImg120"; a missing one gives an empty
				// string.
				item.mainImg200 = itemJson.optString("mainImg" + "200", "");
				item.mainImg120 = itemJson.optString("mainImg" + "120", "");
                // itemCode is the only item field whose default is null rather than an empty
                // string or zero.
                item.itemCode = itemJson.optString("itemCode", null);
				item.itemName = itemJson.optString("title", "");
				// price stays as the text the server sent, and a missing value becomes "0".
				item.price = itemJson.optString("price", "0");
				item.soldNum = itemJson.optInt("soldNum", 0);
				// qqShop, codStatus and promotion are integer flags where only 1 means true, while
				// freeMail is read directly as a JSON boolean.
				int qqShop = itemJson.optInt("qqShop", 0);
				item.isQQBuy = ((qqShop == 1) ? true : false);
				int codStatus = itemJson.optInt("codStatus", 0);
				item.isCod = ((codStatus == 1) ? true : false);
				item.cmdyLocation = itemJson.optString("shopAddr", "");
				item.isFreeMail = itemJson.optBoolean("freeMail", false);
				int promotion = itemJson.optInt("promotion", 0);
				item.isPromotion = ((promotion == 1) ? true : false);
				
				itemList.add(item);
			}
			
			searchResult.itemList = itemList;
		}
		
		return true;
	}
	
	/**
	 * Builds one Cluster per element, in array order, from clusterId, clusterName, clusterCount
	 * (stored as count) and path. A null or empty array gives null, not an empty list, so users of
	 * clusterList or options must check for null.
	 */
	private ArrayList<Cluster> parseOptionList(JSONArray array) {
		if (array != null && array.length() > 0) {
			int len = array.length();
			ArrayList<Cluster> list = new ArrayList<Cluster>(len);
			for (int i = 0;i < len;i++) {
				Cluster opt = new Cluster();
				
				JSONObject cluster = array.optJSONObject(i);
				opt.clusterId = cluster.optString("clusterId", "");
				opt.clusterName = cluster.optString("clusterName", "");
                opt.count = cluster.optInt("clusterCount", 0);
				opt.path = cluster.optString("path", "");
				
				list.add(opt);
			}
			
			return list;
		}
		
		return null;
	}
}
