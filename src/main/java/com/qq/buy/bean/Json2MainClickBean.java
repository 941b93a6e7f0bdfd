/*
 * Turns the navigation-icon JSON into a MainClickBean with one item per entry in the "data" array.
 * It never returns null. Missing keys fall back to defaults, and unreadable input gives a bean
 * holding only its initial values.
 */
package com.qq.buy.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json2MainClickBean {

	
	/**
	 * 将json转化为MainClickBean
	 * @param json
	 * @return
	 */
	public static MainClickBean json2MainClick(JSONObject json){
		MainClickBean ret = new MainClickBean();
		// A null object gives a bean with ver 1, an empty time and an empty list.
		if (json == null){	//判空处理
			return ret;
		}
		ret.setVer(json.optInt("ver", 1));//版本
		ret.setLastModifyTime(json.optString("lastModifyTime", ""));	//最后修改时间
		JSONArray jsonAarry = json.optJSONArray("data");
		List<MainClickItemBean> data = new ArrayList<MainClickItemBean>();
		if(jsonAarry != null){
			int lenth = jsonAarry.length();//解析数据
			JSONObject jsonItem = null;
			for(int i = 0; i < lenth; i++){
				// A non-object entry comes back null and becomes an empty item, so the list keeps
				// the array's length and order.
				jsonItem = jsonAarry.optJSONObject(i);
				data.add(json2MainClickItem(jsonItem));
			}
		}
		ret.setData(data);
		return ret;
	}
	
	public static MainClickBean string2MainClick(String str){
		MainClickBean ret = null;
		try {
			JSONObject object = new JSONObject(str);
			ret = json2MainClick(object);
		} catch (JSONException e) {
			// Text that is not valid JSON gives an empty bean instead of an exception.
			ret = new MainClickBean();
		}
		return ret;
	}
	
	/**
	 * 将一个json转化我MainClickItemBean
	 * @param json
	 * @return
	 */
	public static MainClickItemBean json2MainClickItem(JSONObject json){
		MainClickItemBean ret = new MainClickItemBean();
		if(json == null){
			return ret;
		}
		// Only the icon is trimmed; the other strings are stored as received.
		ret.setIcon(json.optString("icon", "").trim()); //这里把空格去掉了
		ret.setMainTitle(json.optString("mainTitle", ""));
		ret.setSubTitle(json.optString("subTitle", ""));
		ret.setColor(json.optString("color", MainClickItemBean.DEFAULTCOLOR));
		ret.setActiveColor(json.optString("activeColor", MainClickItemBean.DEFAULTACTIVECOLOR));
		ret.setAction(json.optString("action", ""));
		ret.setParam(json.optString("param", ""));
		ret.setJumpStr(json.optString("jump", ""));
		// Missing layout keys default to "1.png", sizeType 1 and belong 1.
		ret.setBgUrl(json.optString("bgUrl", "1.png"));
		ret.setSizeType(json.optInt("sizeType", 1));
		ret.setBelong(json.optInt("belong", 1));
		final long now = System.currentTimeMillis();
		// A missing lastModified is stamped with the parse time, so two parses of the same text
		// can differ here.
		ret.setLastModifiedTime(json.optLong("lastModified", now));
		return ret;
	}
	
}
