/*
 * Serializable holder for one stock entry of an item: attribute text and id, stock id, remaining
 * count, price, activity price and per-stock price string lists, all filled in by the JSON
 * parsers.
 */
package com.qq.buy.pp.goods;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PPStock implements Serializable {
	private static final long serialVersionUID = 5077474875290768914L;
	public String stockAttr;
	public long stockId;
	public int stockCount;
	public int stockPrice;
	public long stockAttrId;
	//商品执行价格
	public int activityPrice;
	
	//颜色价格
	public List<String> colorPrice = new ArrayList<String>();
		
	//会员价格
	public List<String> shopVipPrice = new ArrayList<String>();

	
}
