/*
 * Holds one warehouse stock entry: its price as text, the areas it covers and its real quantity.
 * SkuPo.showPrice formats the first entry's price.
 */
package com.qq.buy.goods.po;

import java.io.Serializable;
import java.util.List;

/**
 * 库存实体类
 */
public class StockPo implements Serializable {
	private static final long serialVersionUID = 1957902573826913336L;

	// 库存id
	public String id;

	// 价格
	public String price;

	// 主键id
	public String houseId;
	
	//覆盖地区
	public List<String> coverArea;
	
	// 真实库存量
	public int realNum;

	/**
	 * coverArea starts null and realNum starts at 0.
	 */
	public StockPo() {
		id = "";
		price = "";
		houseId = "";
		coverArea = null;
	}
}
