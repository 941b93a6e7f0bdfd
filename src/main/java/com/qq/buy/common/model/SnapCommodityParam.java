/*
 * Parses a query-style parameter string once, in the constructor, through Util.getParam, and keeps
 * the five named values as strings.
 */
package com.qq.buy.common.model;

import com.qq.buy.util.Util;

import java.io.Serializable;
import java.util.Map;

/**
 * 抢购商品参数对象：commodityId、startTime、endTime（秒）、snapPrice、marketPrice（分）。
 * 缺少的参数为null。
 */
public class SnapCommodityParam implements Serializable {
	public static final long serialVersionUID = 1L;
	private String commodityId = "";
	private String startTime = "";
	private String endTime = "";
	private String snapPrice = "";
	private String marketPrice = "";

	public SnapCommodityParam(String param) {
		Map<String, String> map = Util.getParam(param);
		// These assignments overwrite every "" initializer, so the getters return only what the
		// map holds.
		commodityId = map.get("commodityId");
		startTime = map.get("startTime");
		endTime = map.get("endTime");
		snapPrice = map.get("snapPrice");
		marketPrice = map.get("marketPrice");
	}

	public String getCommodityId() {
		return commodityId;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getSnapPrice() {
		return snapPrice;
	}

	public String getMarketPrice() {
		return marketPrice;
	}
}
