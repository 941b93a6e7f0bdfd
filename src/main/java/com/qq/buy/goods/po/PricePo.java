/*
 * A plain holder of a price type code and its formatted text; type can only be written from
 * outside.
 */
package com.qq.buy.goods.po;

/**
 * 价格（类型及格式化后的价格）
 */
public class PricePo {

	// 0：活动价，1：QQ价，2：市场价
	private int type;

	// 格式化后的价格，如"￥19.99"，可能为null
	private String price;

	public void setType(int type) {
		this.type = type;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
}
