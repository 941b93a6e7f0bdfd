/*
 * Holds search options parsed from a parameter string by Util.getParam and exposes them through
 * read-only getters.
 */
package com.qq.buy.common.model;

import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

public class SearchParam implements Serializable {
	public static final long serialVersionUID = 1L;
	
	private String	path			= "";
	private String  keywords		= "";
	private String classId			= "";
	private String displaystyle 	= "";
	
	public SearchParam(String param) {
		Map<String,String> map = Util.getParam(param);
		// A key missing from the parsed map yields null, which replaces the "" default, so these
		// getters can return null.
		path = map.get("path");
		keywords = map.get("keywords");
		classId = map.get("classId");
		displaystyle = map.get("displaystyle");
	}
	
	public String getPath() {
		return path;
	}
	public String getKeywords() {
		return keywords;
	}
	public String getClassId() {
		return classId;
	}
	public String getDisplaystyle() {
		return displaystyle;
	}
}
