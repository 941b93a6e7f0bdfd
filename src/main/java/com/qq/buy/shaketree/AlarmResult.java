/*
 * Parses the alarm image response: each entry of data.items becomes an AlarmImg holding its
 * trimmed url and jump string, and the urls are also appended in order to AllImgUrls.
 */
package com.qq.buy.shaketree;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmResult extends JsonResult{

	public List<AlarmImg> imgList = new ArrayList<AlarmImg>();
	
	/**
	 * 是通过都拼接了的URL来判断是否有新的AlarmImg的
	 */
	public String AllImgUrls = "";
	
	/**
	 * 用来判断是否闹钟图片有改变没有
	 */
	public boolean isChanged = false;
	
	/**
	 * 标识闹钟widget是否可见
	 */
	public boolean isVisible = false;
	
	@Override
	public boolean parseJsonObj() {
		boolean isParseSucc = super.parseJsonObj();
		
		if(isParseSucc){
			JSONArray itemsJson;
			try{
				// A missing data or items makes this throw, and the catch turns that into false.
				// Entries added before a failing one stay in imgList.
				itemsJson = jsonObj.optJSONObject("data").optJSONArray("items");
				int len = itemsJson.length();
				for(int index=0; index<len; index++){
					JSONObject itemJson = itemsJson.getJSONObject(index);
					String url = itemJson.optString("url", "").trim();
					// Urls are joined without a separator, so "a" and "b" give "ab".
					AllImgUrls += url;
					String jump = itemJson.optString("jump", "").trim();
					AlarmImg imgItem = new AlarmImg(url, jump);
					imgList.add(imgItem);
				}
			}catch (Exception e) {
				isParseSucc = false;
				e.printStackTrace();
			}
		}
		
		return isParseSucc;
	}
	
	public static class AlarmImg{
		
		public String imgUrl;
		
		public String jumpStr;
		
		public AlarmImg(String imgUrl, String jumpStr) {
			this.imgUrl = imgUrl;
			this.jumpStr = jumpStr;
		}
	} 
}
