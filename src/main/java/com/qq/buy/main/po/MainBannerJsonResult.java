/*
 * Parses a JSON response into a list of banners, keeping only entries whose version and channel
 * lists match the values passed to the constructor. parseJsonObj lets the base class parse first
 * and stops unless it reports success. It then walks data.moduleList and sends each entry through
 * validateBanner, which needs both validateVersion and validateChannel to pass. Those two share
 * one rule: an item equal to the value includes the banner, an item equal to minus the value
 * excludes it, and "0" includes every value.
 */
package com.qq.buy.main.po;

import com.qq.buy.common.TemplateJsonResult;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainBannerJsonResult extends TemplateJsonResult{
	
	private String		version;
	private String		exceptVersion;
	private String		channel;
	private String		exceptChannel;
	
	/**
	 * Keeps each value in two forms for string matching, e.g. version 5 gives "5" to include and
	 * "-5" to exclude.
	 */
	public MainBannerJsonResult(int version, int channel){
		this.version = version+"";
		this.exceptVersion = "-"+version;
		
		this.channel = channel+"";
		this.exceptChannel = "-"+channel;
	}
	
	public List<MainBanner>	bannerList	= new ArrayList<MainBanner>();
	
	public static class MainBanner{
		public String			bannerName	= "";
		public String			imageUrl	= "";
		public String 			jump		= "";
	}
	
	@Override
	public boolean parseJsonObj(){
		boolean rc = false;
		// The do/while(false) lets a failed base parse break straight to returning false.
		do{
			if(!super.parseJsonObj() || !isSucceed())
				break;
			try{
				JSONObject dataObj = jsonObj.optJSONObject("data");
				JSONArray moduleList = dataObj.optJSONArray("moduleList"); 
				JSONObject moduleObj;
				MainBanner	 banner;
				int size	 = moduleList.length();
				String vStr	="0";
				String cStr	="0";
				for(int i = 0; i < size; ++i){
					moduleObj = moduleList.optJSONObject(i);
					// An entry with no version or channel key defaults to "0", so it applies to
					// every version or channel.
					vStr = moduleObj.optString("version", "0");
					cStr = moduleObj.optString("channel", "0");
					if (!validateBanner(vStr, cStr))
						continue;
					banner = new MainBanner();
					banner.bannerName	= moduleObj.optString("bannerName","");
					banner.imageUrl		= moduleObj.optString("imageUrl","");
					banner.jump			= moduleObj.optString("jump","");
					bannerList.add(banner);
				}
				// Reached only when the loop finishes; any exception, such as a missing data
				// object or moduleList, leaves false, though banners added before the failure stay
				// in bannerList.
				rc = true;
			} catch (Exception e) {
			}
		} while(false);
		return rc;
	}

	protected boolean validateBanner(String vStr, String cStr) {
		return validateVersion(vStr) && validateChannel(cStr);
	}

	protected boolean validateVersion(String vStr) {
		boolean allSuite = false; //标识是否设置为适用所有版本
		boolean thisSuit = false; //标识是否设置为适用某指定版本
		boolean thisExcept = false; //标识是否设置为排除某指定版本
		if(!StringUtils.isBlank(vStr)){
			String [] verArray = vStr.split(",");
			for(String ver : verArray){
				// Items are compared as exact strings, so an item with surrounding spaces never
				// matches.
				if(ver.equals(version)){
					thisSuit = true;
				} else if(ver.equals(exceptVersion)){
					thisExcept = true;
				} else if(ver.equals("0")){
					allSuite = true;
				}
			}
		}
		// Exclusion wins over inclusion: for version 5, "0,-5" gives false, "3,5" gives true, and
		// a blank string gives false.
		return !thisExcept && (thisSuit || allSuite);
	}
	
	protected boolean validateChannel(String cStr){
		boolean allSuite = false; //标识是否设置为适用所有渠道
		boolean thisSuit = false; //标识是否设置为适用某指定渠道
		boolean thisExcept = false; //标识是否设置为排除某指定渠道
		if(!StringUtils.isBlank(cStr)){
			String [] verArray = cStr.split(",");
			for(String ver : verArray){
				if(ver.equals(channel)){
					thisSuit = true;
				} else if(ver.equals(exceptChannel)){
					thisExcept = true;
				} else if(ver.equals("0")) {
					allSuite = true;
				}
			}
		}
		return !thisExcept && (thisSuit || allSuite);
	}
}
