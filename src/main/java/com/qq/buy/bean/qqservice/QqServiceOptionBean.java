/*
 * Mutable row for one top-up choice; each int field is 0 until its setter runs.
 */
package com.qq.buy.bean.qqservice;

/**
 * QQ服务充值选项
 */
public class QqServiceOptionBean {

	// 面额
	private int amount;

	// 数量（个数或月数）
	private int count;

	// 单价（分）
	private int price;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}
}
