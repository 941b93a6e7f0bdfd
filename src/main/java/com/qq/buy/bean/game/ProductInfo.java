/*
 * Mutable holder for one face value. The charge-type list starts empty rather than null, while the
 * charge-number array stays null until set.
 */
package com.qq.buy.bean.game;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏充值商品：面额、可选的充值类型和充值数量
 */
public class ProductInfo {

	// 面额（元）
	private String amount;

	// 充值类型，同面额的商品合并在一起
	private List<String> chargeType = new ArrayList<String>();

	// 可选的充值数量
	private String[] chargeNum;

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public List<String> getChargeType() {
		return chargeType;
	}

	public void setChargeType(List<String> chargeType) {
		this.chargeType = chargeType;
	}

	public String[] getChargeNum() {
		return chargeNum;
	}

	public void setChargeNum(String[] chargeNum) {
		this.chargeNum = chargeNum;
	}
}
