/*
 * Plain holder for one coupon; every String field starts as "" rather than null, and price starts
 * at 0.
 */
package com.qq.buy.bean;

public class TicketBean {
	
	public String id;
	public String traderId;// 卖家id
	public String traderName;// 卖家名称
	public String type;// 优惠券类型
	public String retailPrice;// 零售价
	public String end;// 优惠券过期时间
	public int price;// 面值
	
	public TicketBean() {
		id = "";
		traderId = "";
		traderName = "";
		type = "";
		retailPrice = "";
		end = "";
	}
}
