/*
 * Parses a two-level list of topics, each holding its own list of sub-topics, from data.moduleList
 * once the base class parse succeeds. Every moduleList entry becomes a MainTopicModule, and its
 * subList entries become MainSubTopicModule items. Missing string keys default to empty. Any
 * exception leaves the method returning false, but topics added before it stay in topicModules.
 */
package com.qq.buy.main.po;

import com.qq.buy.common.TemplateJsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainTopicJsonResult extends TemplateJsonResult {
	
	public class MainSubTopicModule{
		public String imageUrl = "";
		public String title = "";
		public String titleColor = "";
		public String subTitle = "";
		public String subTitleColor = "";
		public String jump = "";
	}

	/**
	 * Has the same text fields as a sub-topic plus the nested list filled from the entry's
	 * subList.
	 */
	public class MainTopicModule{
		public String imageUrl = "";
		public String title = "";
		public String titleColor = "";
		public String subTitle = "";
		public String subTitleColor = "";
		public String jump = "";
		public List<MainSubTopicModule> subTopicModules = new ArrayList<MainSubTopicModule>();
	}
	
	public List<MainTopicModule> topicModules = new ArrayList<MainTopicModule>();
	
	@Override
	public boolean parseJsonObj(){
		boolean rc = false;
		do{
			if(!super.parseJsonObj() || !isSucceed()){
				break;
			}
				
			try {
				JSONObject dataObj = jsonObj.optJSONObject("data");
				JSONArray moduleList = dataObj.optJSONArray("moduleList"); 
				JSONObject moduleObj;
				MainTopicModule topicModule;
				
				int moduleSize = moduleList.length();
				
				
				for(int i = 0; i < moduleSize; ++i){
					// getJSONObject throws on an entry that is not an object, which stops the
					// whole parse.
					moduleObj = moduleList.getJSONObject(i);
					topicModule = new MainTopicModule();
					
					topicModule.imageUrl 		= moduleObj.optString("imageUrl", "");
					topicModule.title 			= moduleObj.optString("title", "");
					topicModule.subTitle 		= moduleObj.optString("subTitle", "");
					topicModule.titleColor		= moduleObj.optString("titleColor", "");
					topicModule.subTitleColor 	= moduleObj.optString("subTitleColor", "");
					topicModule.jump			= moduleObj.optString("jump", "");
					
					// A topic without a subList gets null here, so the length call throws and the
					// parse returns false.
					JSONArray subList = moduleObj.optJSONArray("subList");
					int subSize = subList.length();
					// The list is sized to the array length because each element adds exactly one
					// item.
					List<MainSubTopicModule> subTopicModules = new ArrayList<MainSubTopicModule>(subSize);
					JSONObject subObj;
					MainSubTopicModule subTopicModule;
					for(int j = 0; j < subSize; ++j){
						// optJSONObject returns null for an entry that is not an object, so the
						// reads below throw and fail the parse.
						subObj = subList.optJSONObject(j);
						subTopicModule = new MainSubTopicModule();
						
						subTopicModule.imageUrl  		= subObj.optString("imageUrl", "");
						subTopicModule.title  			= subObj.optString("title", "");
						subTopicModule.titleColor  		= subObj.optString("titleColor", "");
						subTopicModule.subTitle  		= subObj.optString("subTitle", "");
						subTopicModule.subTitleColor  	= subObj.optString("subTitleColor", "");
						subTopicModule.jump  			= subObj.optString("jump", "");
						subTopicModules.add(subTopicModule);
					}
					// Replaces the empty list the field started with.
					topicModule.subTopicModules = subTopicModules;
					topicModules.add(topicModule);
				}
				
				// Reached only after every topic and sub-topic has been read.
				rc = true;
			} catch (Exception e) {
			}
		}while(false);
		return rc;
	}
}
