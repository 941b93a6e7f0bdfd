/*
 * Extracts the commodityId parameter from query-style text and keeps it only if it passes a format
 * check; otherwise it stores an empty string. Callers therefore test for emptiness to decide
 * whether the id can be used.
 */
package com.qq.buy.pp.commom.model;

import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PPCommodityParam implements Serializable {
	public static final long serialVersionUID = 1L;
	private String commodityId = "";

	public PPCommodityParam(String value) {
		Map<String, String> params = Util.getParam(value);
		commodityId = params.get("commodityId");
		commodityId = StringUtils.trim(commodityId);
		if (StringUtils.isBlank(commodityId) || !checkcommodityId(commodityId)) {
			commodityId = "";
		}
	}

	private static final int COMMODITY_ID_LENGTH = 32;

	/**
	 * Accepts only ids of exactly 32 characters that still satisfy StringUtils.isNumeric after
	 * lowercasing and turning every a–f into 0. A 31- or 33-character id is rejected before any
	 * replacement.
	 */
	private boolean checkcommodityId(String commodityId) {
		boolean result = false;
		String checckingStr = new String(commodityId);
		if (checckingStr.length() == COMMODITY_ID_LENGTH) {
			checckingStr = checckingStr.toLowerCase();
			Set<String> wordSet = new HashSet<String>();
			wordSet.add("a");
			wordSet.add("b");
			wordSet.add("c");
			wordSet.add("d");
			wordSet.add("e");
			wordSet.add("f");
			for (String aWord : wordSet) {
				// replaceAll takes a regex, but each single letter here matches only itself.
				checckingStr = checckingStr.replaceAll(aWord, "0");
			}
			if (StringUtils.isNumeric(checckingStr)) {
				result = true;
			}
		}
		return result;
	}

	public String getCommodityId() {
		return commodityId;
	}
}
