/*
 * Models home page floors parsed from JSON shaped as data.floorBo[], where each floor carries a
 * layout index, a background code, a title and an items array. fromJson builds one MainFloorInfo
 * per array entry through the JSON constructor. That constructor in turn builds one
 * MainFloorItemInfo per item. Missing keys fall back to defaults.
 */
package com.qq.buy.main;

import com.qq.buy.common.JsonResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainFloorInfo extends JsonResult implements Serializable  {
	public List<MainFloorItemInfo> Items = new ArrayList<MainFloorInfo.MainFloorItemInfo>();
	
	/**
	 * An inner, non-static class, so each item is created through an enclosing MainFloorInfo
	 * instance. A null JSON object leaves the fields at their Java defaults.
	 */
	public class MainFloorItemInfo extends JsonResult implements Serializable {
	    
		public MainFloorItemInfo() {
        }
		
		public MainFloorItemInfo(JSONObject json) {
	            	if (json != null) {
	            	    imgSrc = json.optString("imgSrc", "");
	            	    itemCode = json.optString("itemCode", "");
	            	    itemName = json.optString("itemName", "");
	            	    isAsset = json.optInt("isAsset", 0);
	            	}
        }
		
		public String imgSrc;
		public String itemCode;
		public String itemName;
		public int isAsset;
	}
	
    public String areaName;
    
    public int index;
    public int areaSrc;	
	
	public MainFloorInfo() {
	}
	
	public MainFloorInfo(JSONObject json) {
		if (json != null) {
		    index = json.optInt("layout", 0);
			// 999 lies outside the background codes 0 to 7 handled by MainFloorViewV2, so a floor
			// without "areaSrc" keeps its existing header background.
			areaSrc = json.optInt("areaSrc", 999);
			areaName = json.optString("areaName", "");
			
			JSONArray array = json.optJSONArray("items");

			if (array != null) {
				int len = array.length();

				for (int i = 0; i < len; i++) {					
					JSONObject itemjason = array.optJSONObject(i);

					if (json != null) {
						MainFloorItemInfo item = new MainFloorItemInfo(itemjason);

						Items.add(item);
					}
				}
			}
		}
	}
	
	/**
	 * Callers need a MainFloorInfo instance to call this, for example one made with the
	 * no-argument constructor. It returns an empty list when "data" or "floorBo" is missing.
	 */
	public List<MainFloorInfo> fromJson (JSONObject json) {
        List<MainFloorInfo> list = new ArrayList<MainFloorInfo>();

        if (json != null) {
        	JSONObject object = json.optJSONObject("data");
        	
        	if(object != null){
	            JSONArray array = object.optJSONArray("floorBo");
	
	            if (array != null) {
	                int len = array.length();
	
	                for (int i = 0; i < len; i++) {
	                    JSONObject itemjason = array.optJSONObject(i);
	
	                    if (object != null) {
	                    	MainFloorInfo item = new MainFloorInfo(itemjason);
	
	                        list.add(item);
	                    }
	                }
	            }
        	}
        }

        return list;
    }
}
