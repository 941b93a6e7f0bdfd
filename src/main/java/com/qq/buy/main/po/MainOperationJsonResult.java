/*
 * Parses data.rowsOfScreen and data.moduleList into public fields once the base class parse
 * succeeds. Each module copies four strings, each defaulting to empty, and the result is true only
 * if every entry parses.
 */
package com.qq.buy.main.po;

import com.qq.buy.common.TemplateJsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainOperationJsonResult extends TemplateJsonResult { 
	public int rowsOfScreen;
	
	public class MainOperationModule{
		public String imageUrl = "";
		public String title = "";
		public String titleColor = "";
		public String jump = "";
	}
	
	public List<MainOperationModule> modules = new ArrayList<MainOperationModule>();
	
	@Override
	public boolean parseJsonObj(){
		boolean rc = false;
		do{
			if(!super.parseJsonObj() || !isSucceed()){
				break;
			}
				
			try {
				JSONObject dataObj = jsonObj.optJSONObject("data");
				// Defaults to 0 when the key is absent.
				rowsOfScreen = dataObj.optInt("rowsOfScreen", 0);
				
				JSONArray moduleList = dataObj.optJSONArray("moduleList"); 
				JSONObject moduleObj;
				MainOperationModule module;
				int size = moduleList.length();
				
				for(int i = 0; i < size; ++i){
					// getJSONObject throws on an entry that is not an object, which ends parsing
					// with false while keeping the modules already added.
					moduleObj = moduleList.getJSONObject(i);
					module = new MainOperationModule();
					
					module.imageUrl				= moduleObj.optString("imageUrl", "");
					module.title 				= moduleObj.optString("title", "");
					module.titleColor			= moduleObj.optString("titleColor", "");
					module.jump					= moduleObj.optString("jump", "");
					
					modules.add(module);
				}
				rc = true;
			} catch (Exception e) {
			}
		}while(false);
		return rc;
	}
}
