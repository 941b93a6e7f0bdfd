/*
 * Parses the navigation response on top of the base JSON result. Once the base parse succeeds with
 * error code zero, it copies the page title, the last modify time and the version. It then
 * collects each JSON object in data.moduleList for the view classes to build modules from.
 */
package com.qq.buy.navigation.bean;

import com.qq.buy.common.JsonResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationJsonResult extends JsonResult implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String navTitle = "";
	public String lastModifyTime = "";
	public int navVer = 0;
	public List<JSONObject> moduleJsonObjList = new ArrayList<JSONObject>();

	@Override
	public boolean parseJsonObj() {
		boolean bRet = super.parseJsonObj();
		// A failed base parse, a nonzero errCode or a missing jsonObj makes the method return
		// false without touching the fields. Entries that are not objects are skipped. The list is
		// only appended to, so a second call adds the modules again.
		if (bRet && 0 == errCode && null != jsonObj) {
			navTitle = jsonObj.optString("title", "").trim();
			lastModifyTime = jsonObj.optString("lastModifyTime", "").trim();
			navVer = jsonObj.optInt("ver", 0);
			JSONObject data = jsonObj.optJSONObject("data");
			if (null != data) {
				JSONArray jsonAarry = data.optJSONArray("moduleList");
				if (null != jsonAarry && jsonAarry.length() > 0) {
					JSONObject moduleJson;
					int length = jsonAarry.length();
					for (int i = 0; i < length; i++) {
						moduleJson = jsonAarry.optJSONObject(i);
						if (null != moduleJson) {
							moduleJsonObjList.add(moduleJson);
						}
					}
				}
			}
		} else {
			bRet = false;
		}
		return bRet;
	}


}
