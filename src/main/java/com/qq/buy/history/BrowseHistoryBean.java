/*
 * Holds one browse history row; each field matches a provider column written and read by the
 * history activity and helper.
 */
package com.qq.buy.history;

/**
 * 浏览记录实体
 *
 */
public class BrowseHistoryBean {
	public String itemCode;
	public String itemTitle;
	public String qqPrice;
	public String saleAttrDesc;
	public String imgUrl;
	public String itemType;
	public long lastModifyTime;

	/**
	 * Text fields start empty and lastModifyTime starts at 0.
	 */
	public BrowseHistoryBean() {
		itemCode = "";
		itemTitle = "";
		qqPrice = "";
		saleAttrDesc = "";
		imgUrl = "";
		itemType = "";
	}
}
