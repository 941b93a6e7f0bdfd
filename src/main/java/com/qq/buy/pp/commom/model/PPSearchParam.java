/*
 * Holds the path, keywords, classId and displaystyle values read from query-style text. Each is
 * trimmed once in the constructor and afterwards only read through getters.
 */
package com.qq.buy.pp.commom.model;

import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

public class PPSearchParam implements Serializable {
	public static final long serialVersionUID = 1L;

	private String path = "";
	private String keywords = "";
	private String classId = "";
	private String displaystyle = "";
	
	public PPSearchParam(String value) {
		Map<String, String> params = Util.getParam(value);

		path = params.get("path");
		keywords = params.get("keywords");
		classId = params.get("classId");
		displaystyle = params.get("displaystyle");
		
		// Trimming after lookup keeps surrounding spaces out of the search condition and out of
		// the comparison of displaystyle against "1" and "2".
		path = StringUtils.trim(path);
		keywords = StringUtils.trim(keywords);
		classId = StringUtils.trim(classId);
		displaystyle = StringUtils.trim(displaystyle);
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
