/*
 * A plain holder of an activity status code and the list of prices to show; prices stays null
 * until set.
 */
package com.qq.buy.goods.po;

import java.util.List;

/**
 * 商品显示价格：活动状态及要显示的价格列表
 */
public class PriceOutterPo {

	// 0：活动未开始，1：活动已结束，2：活动进行中，3：没有活动
	private int status;

	private List<PricePo> prices;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public List<PricePo> getPrices() {
		return prices;
	}

	public void setPrices(List<PricePo> prices) {
		this.prices = prices;
	}
}
