/*
 * Holds the string codes and display tips for deal states, plus pay-type and rating codes and the
 * integer indexes of deal categories. getDealStateTips looks a state code up in a map that the
 * static initializer fills once when the class loads. The IDX_ values 0 to 5 index
 * MyPPDealActivity's dealData rows and also match its list positions and click cases. The
 * WAIT_RECV_IDX values 1, 2, 4 and 8 are distinct powers of two, so each one takes its own bit and
 * any sum of them is unique.
 */
package com.qq.buy.pp.main.my;

import java.util.HashMap;
import java.util.Map;

public class MyPPDealConstants {
	
	/***************************************************************************
	 * delivery_status, 订单状态
	 **************************************************************************/
	/** 未付款未成功 */
	public static final String DS_WAIT_BUYER_PAY = "DS_WAIT_BUYER_PAY";
	/** 等待买家确认收货 */
	public static final String DS_WAIT_BUYER_RECEIVE = "DS_WAIT_BUYER_RECEIVE";
	/** 交易成功 */
	public static final String DS_DEAL_END_NORMAL = "DS_DEAL_END_NORMAL";
	
	/**
	 * Keys are exact, case-sensitive state codes. Only three keys come from the constants above
	 * and the rest are literals, so a new state needs its own put line below.
	 */
	private static Map<String, String> dealStateTips = new HashMap<String, String>();
	
	static {
		// Each put runs once at class load; HashMap keeps one value per key, so a repeated key
		// would replace the earlier tip.
		dealStateTips.put(DS_WAIT_BUYER_PAY, "等待买家付款");
		dealStateTips.put("DS_WAIT_SELLER_DELIVERY", "等待卖家发货");
		dealStateTips.put("DS_BUYER_PAID_CFT", "买家已生成财付通支付单号");
		dealStateTips.put(DS_WAIT_BUYER_RECEIVE, "卖家已发货");
		dealStateTips.put("DS_DEAL_CANCELLED", "订单取消");
		dealStateTips.put("DS_DEAL_REFUNDING", "退款处理中");
		dealStateTips.put("DS_DEAL_SHIPPING_PREPARE", "卖家配货中");
		dealStateTips.put("DS_DEAL_END_REFUND", "订单退款结束");
		dealStateTips.put(DS_DEAL_END_NORMAL, "交易成功");
		dealStateTips.put("DS_BUYER_EVALUATED", "买家已评价");
		dealStateTips.put("DS_REFUND_START", "开始退款流程");
		dealStateTips.put("DS_REFUND_WAIT_BUYER_DELIVERY", "等待买家发送退货");
		dealStateTips.put("DS_REFUND_WAIT_SELLER_RECEIVE", "等待卖家确认收货");
		dealStateTips.put("DS_REFUND_WAIT_SELLER_AGREE", "等待卖家同意退款");
		dealStateTips.put("DS_REFUND_OK", "退款成功");
		dealStateTips.put("DS_REFUND_CANCEL", "退款取消");
		dealStateTips.put("DS_REFUND_ALL_WAIT_SELLER_AGREE", "等待卖家同意全额退款");
		dealStateTips.put("DS_REFUND_ALL_CANCEL", "全额退款取消");
		dealStateTips.put("DS_REFUND_ALL_OK", "全额退款成功");
		dealStateTips.put("DS_TIMEOUT_BUYER_RECEIVE", "等待买家确认收货超时");
		dealStateTips.put("DS_TIMEOUT_SELLER_RECEIVE", "等待卖家确认收货超时");
		dealStateTips.put("DS_TIMEOUT_SELLER_PASS_RETURN", "等待卖家响应买家退货请求超时");
		dealStateTips.put("DS_TIMEOUT_SELLER_PASS_REFUND_ALL", "等待卖家确认全额退款超时");
		dealStateTips.put("DS_CLOSED", "订单已关闭");
		dealStateTips.put("DS_UNKNOWN", "系统处理中");
		dealStateTips.put("DS_SYSTEM_PAYING", "款项处理中");
	}
	
	/**
	 * 获取订单状态提示语
	 * @param dealState
	 * @return
	 */
	public static String getDealStateTips(String dealState) {
		// Unknown codes, and null, since no null key is stored, return an empty string, so the
		// result is never null.
		return (dealStateTips.containsKey(dealState) ? dealStateTips.get(dealState) : "");
	}
	
	/***************************************************************************
	 * pay_type, 支付类型
	 **************************************************************************/
	public static final String DEAL_PAY_TYPE_TENPAY = "TENPAY";
	public static final String DEAL_PAY_TYPE_OFF_LINE = "OFF_LINE";
	
	/***************************************************************************
	 * wait_buyer_rate买家评价数字
	 **************************************************************************/
	public static final int DEAL_RATE_BUYER_NO = 100;
	/** 未评价,买家未确认收货,卖家也没有评价 */
	public static final String DEAL_RATE_NO_EVAL = "DEAL_RATE_NO_EVAL";
	public static final String DEAL_RATE_BUYER_NO_SELLER_NO = "DEAL_RATE_BUYER_NO_SELLER_NO";
	public static final String DEAL_RATE_BUYER_NO_SELLER_DONE = "DEAL_RATE_BUYER_NO_SELLER_DONE";
	public static final String DEAL_RATE_BUYER_DONE_SELLER_NO = "DEAL_RATE_BUYER_DONE_SELLER_NO";
	/** 买家已确认收货，卖家已评价 */
	public static final String DEAL_RATE_BUYER_DONE_SELLER_DONE = "DEAL_RATE_BUYER_DONE_SELLER_DONE";

	/***************************************************************************
	 * 订单列表的种类索引
	 **************************************************************************/
	
	/**
	 *  等待买家付款
	 */
	public static final int IDX_WAIT_FOR_PAY_DEAL = 0;
	
	/**
	 * 待发货
	 */
	public static final int IDX_WAIT_FOR_DELIVERY_DEAL = 1;
	
	/**
	 * 待确认收货
	 */
	public static final int IDX_WAIT_FOR_RECEIVE_DEAL = 2;
	
	/**
	 * 等待评价
	 */
	public static final int IDX_WAIT_FOR_EVAL_DEAL = 3;
	
	/**
	 * 已完成订单
	 */
	public static final int IDX_FINISHED_DEAL = 4;
	
	/**
	 * 所有订单
	 */
	public static final int IDX_ALL_DEAL = 5;
	
	/***************************************************************************
	 * 订单的二级列表页面的索引
	 **************************************************************************/
	// 待发货 
	public static final int WAIT_RECV_IDX_ONLINE_WAIT_DELIVER = 1;
	// 待发货 
	public static final int WAIT_RECV_IDX_COD__WAIT_DELIVER = 2;
	// 待确认收货在线
	public static final int WAIT_RECV_IDX_ONLINE_WAIT_RECV = 4;
	// 待确认收货cod
	public static final int WAIT_RECV_IDX_COD_WAIT_RECV = 8;
		

}
