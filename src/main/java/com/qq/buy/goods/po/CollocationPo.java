/*
 * Holds one item offered alongside a main item: its prices, images, selection state, type and the
 * most that may be chosen. It implements Serializable, so it can be written through Java
 * serialization.
 */
package com.qq.buy.goods.po;

import java.io.Serializable;

public class CollocationPo implements Serializable {
	private static final long serialVersionUID = 1573957488041762932L;

	public long deltaPrice;

	public long dispPrice;

	public String id;

	public boolean isSelected;

	public String itemCode;

	public String mainLogoUrl60;

	public String mainLogoUrl80;

	public long skuReferPrice;

	public String skuSaleAttr;

	public String skuTitle;

	public long stockPrice;

	public int type;
	
	public int viceLimitNum; //最大可以选择的数量

	/**
	 * String fields start empty, while the prices, type and viceLimitNum stay 0, so a fresh
	 * instance never yields null text.
	 */
	public CollocationPo() {
		id = "";
		isSelected = false;
		itemCode = "";
		skuTitle = "";
		skuSaleAttr = "";
		mainLogoUrl60 = "";
		mainLogoUrl80= "";
	}

	/**
	 * Lists every field by name and value on a single line.
	 */
	@Override
	public String toString() {
		return "CollocationPo [deltaPrice=" + deltaPrice + ", dispPrice="
				+ dispPrice + ", id=" + id + ", isSelected=" + isSelected
				+ ", itemCode=" + itemCode + ", mainLogoUrl60=" + mainLogoUrl60
				+ ", mainLogoUrl80=" + mainLogoUrl80 + ", skuReferPrice="
				+ skuReferPrice + ", skuSaleAttr=" + skuSaleAttr
				+ ", skuTitle=" + skuTitle + ", stockPrice=" + stockPrice
				+ ", type=" + type + ", viceLimitNum=" + viceLimitNum + "]";
	}
}
