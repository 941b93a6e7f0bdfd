/*
 * Parses the response to placing an order into a PPDealResult. parseJsonObj first lets JsonResult
 * parse the raw response and check its status. It then copies each field of the "data" object into
 * ppDealResult, using an empty string or 0 for absent keys. It returns true only after every field
 * has been read. Any exception along the way records error code -2 and returns false.
 */
package com.qq.buy.pp.deal;

import com.qq.buy.common.JsonResult;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * @Description:  用于解析一站式下单返回参数的实体
 */
public class MakePPDealResult extends JsonResult {

	/**
	 * Created once per result object and filled in place. A failed parse can leave it holding the
	 * fields read before the failure, with defaults for the rest.
	 */
	public PPDealResult ppDealResult = new PPDealResult();

	@Override
	public boolean parseJsonObj() {
		boolean success = false;
		// Order matters here: isSucceed is consulted only after the base class has parsed jsonObj.
		// If either check fails, the data object is never read and the method returns false
		// without setting error -2.
		if (super.parseJsonObj() && isSucceed()) {
			try {
				// optJSONObject yields null when "data" is missing or is not an object. The next
				// optString call then throws NullPointerException, which the catch below turns
				// into error -2.
				JSONObject dataJson = jsonObj.optJSONObject("data");
				ppDealResult.buyerName = dataJson.optString("buyerName", "");
				// Ids and amounts use optLong/optInt with 0 as the default, so to callers a
				// missing value and a real zero look the same.
				ppDealResult.buyerUin = dataJson.optLong("buyerUin", 0);
				ppDealResult.buyerRemark = dataJson.optString("buyerRemark", "");
				ppDealResult.dealCode = dataJson.optString("dealCode", "");
				ppDealResult.dealDesc = dataJson.optString("dealDesc", "");
				ppDealResult.dealDetailLink = dataJson.optString("dealDetailLink", "");
				ppDealResult.dealNoteType = dataJson.optString("dealNoteType", "");
				ppDealResult.dealNote = dataJson.optString("dealNote", "");
				ppDealResult.dealState = dataJson.optString("dealState", "");
				ppDealResult.dealStateDesc = dataJson.optString("dealStateDesc", "");
				ppDealResult.dealType = dataJson.optString("dealType", "");
				ppDealResult.dealTypeDesc = dataJson.optString("dealTypeDesc", "");
				ppDealResult.dealPayType = dataJson.optString("dealPayType", "");
				ppDealResult.dealPayTypeDesc = dataJson.optString("dealPayTypeDesc", "");
				ppDealResult.dealRateState = dataJson.optString("dealRateState", "");
				ppDealResult.dealRateStateDesc = dataJson.optString("dealRateStateDesc", "");
				ppDealResult.createTime = dataJson.optString("createTime", "");
				ppDealResult.dealEndTime = dataJson.optString("dealEndTime", "");
				ppDealResult.lastUpdateTime = dataJson.optString("lastUpdateTime", "");
				ppDealResult.payTime = dataJson.optString("payTime", "");
				ppDealResult.payReturnTime = dataJson.optString("payReturnTime", "");
				ppDealResult.recvfeeReturnTime = dataJson.optString("recvfeeReturnTime", "");
				ppDealResult.recvfeeTime = dataJson.optString("recvfeeTime", "");
				ppDealResult.sellerConsignmentTime = dataJson.optString("sellerConsignmentTime", "");
				// hasInvoice and whoPayShippingfee are read as ints, and a value that cannot be
				// coerced to a number also falls back to 0.
				ppDealResult.hasInvoice = dataJson.optInt("hasInvoice", 0);
				ppDealResult.invoiceContent = dataJson.optString("invoiceContent", "");
				ppDealResult.invoiceTitle = dataJson.optString("invoiceTitle", "");
				ppDealResult.tenpayCode = dataJson.optString("tenpayCode", "");
				ppDealResult.transportType = dataJson.optString("transportType", "");
				ppDealResult.transportTypeDesc = dataJson.optString("transportTypeDesc", "");
				ppDealResult.whoPayShippingfee = dataJson.optInt("whoPayShippingfee", 0);
				ppDealResult.wuliuId = dataJson.optString("wuliuId", "");
				ppDealResult.receiverAddress = dataJson.optString("receiverAddress", "");
				ppDealResult.receiverMobile = dataJson.optString("receiverMobile", "");
				ppDealResult.receiverName = dataJson.optString("receiverName", "");
				ppDealResult.receiverPhone = dataJson.optString("receiverPhone", "");
				ppDealResult.receiverPostcode = dataJson.optString("receiverPostcode", "");
				ppDealResult.sellerRecvRefund = dataJson.optLong("sellerRecvRefund", 0);
				ppDealResult.buyerRecvRefund = dataJson.optLong("buyerRecvRefund", 0);
				ppDealResult.couponFee = dataJson.optLong("couponFee", 0);
				ppDealResult.dealPayFeePoint = dataJson.optLong("dealPayFeePoint", 0);
				ppDealResult.dealPayFeeTicket = dataJson.optLong("dealPayFeeTicket", 0);
				ppDealResult.dealPayFeeTotal = dataJson.optLong("dealPayFeeTotal", 0);
				ppDealResult.freight = dataJson.optLong("freight", 0);
				ppDealResult.shippingfeeCalc = dataJson.optLong("shippingfeeCalc", 0);
				ppDealResult.totalCash = dataJson.optLong("totalCash", 0);
				ppDealResult.sellerCrm = dataJson.optString("sellerCrm", "");
				ppDealResult.sellerName = dataJson.optString("sellerName", "");
				ppDealResult.sellerUin = dataJson.optLong("sellerUin", 0);
				// Set only after the last field, so true means every assignment above ran.
				success = true;
			} catch (Exception e) {
				// Marks a failure while reading the data object; success stays false.
				setError(-2);
			}
		}
		return success;
	}

	/**
	 * Fields are public and written directly by parseJsonObj. Each starts at an empty string or 0,
	 * the same defaults parseJsonObj uses, so an unparsed instance reads like a response with
	 * every key absent.
	 */
	public static class PPDealResult implements Serializable {
		private static final long serialVersionUID = 4997406698918395837L;
		// 用户昵称
		public String buyerName = "";
		// 用户QQ号码
		public long buyerUin = 0;
		// 订单备注
		public String buyerRemark = "";
		// 订单流水号
		public String dealCode = "";
		// 订单描述
		public String dealDesc = "";
		// 订单详情链接
		public String dealDetailLink = "";
		// 订单属性 normal普通订单,insales疑似秒杀订单,inbargain疑似特价订单
		public String dealNoteType = "";
		// 订单关注状态
		public String dealNote = "";
		// 订单状态
		public String dealState = "";
		// 订单状态描述
		public String dealStateDesc = "";
		// 订单交易类型 1.一口价和代购 3.议价和委托 4.拍卖
		public String dealType = "";
		// 订单交易类型描述
		public String dealTypeDesc = "";
		// 订单支付类型 1.一手交易 2.二手交易(支持易购) 3.二手交易(仅支持定位,下单时生效，其他时候无定位信息)
		public String dealPayType = "";
		// 订单支付类型描述
		public String dealPayTypeDesc = "";
		// 评价状态
		public String dealRateState = "";
		// 评价状态描述
		public String dealRateStateDesc = "";
		// 订单创建时间
		public String createTime = "";
		// 订单结束时间
		public String dealEndTime = "";
		// 订单最后更新时间
		public String lastUpdateTime = "";
		// 订单付款时间
		public String payTime = "";
		// 订单付款转账时间
		public String payReturnTime = "";
		// 订单收款转账时间
		public String recvfeeReturnTime = "";
		// 订单收款时间
		public String recvfeeTime = "";
		// 订单发货时间
		public String sellerConsignmentTime = "";
		// 0:不需要发票,1:需要发票
		public int hasInvoice = 0;
		//支付成功时的订单发票内容
		public String invoiceContent = "";
		// 支付成功时的订单发票抬头
		public String invoiceTitle = "";
		// 支付成功后，得到的tenpayCode
		public String tenpayCode = "";
		// 订单交易运送类型
		public String transportType = "";
		// 订单交易运送类型描述
		public String transportTypeDesc = "";
		// 邮费支付方，1：买方出运费 2：卖方出运费 3：买卖双方出运费 4：交易完成后再计算运费
		public int whoPayShippingfee = 0;
		// 物流单号
		public String wuliuId = "";
		// 邮寄地址
		public String receiverAddress = "";
		// 移动电话
		public String receiverMobile = "";
		// 收件人姓名
		public String receiverName = "";
		// 固定电话
		public String receiverPhone = "";
		// 邮政编码
		public String receiverPostcode = "";
		// 卖家在该订单收到的退款总额，单位为 分
		public long sellerRecvRefund = 0;
		// 买家在该订单收到的退款总额，单位为 分
		public long buyerRecvRefund = 0;
		// 优惠券总额，单位为 分
		public long couponFee = 0;
		// 用户在订单中使用财付通积分，单位为 分
		public long dealPayFeePoint = 0;
		// 用户在订单中使用财付通积分抵消的优惠券总额，单位为 分
		public long dealPayFeeTicket = 0;
		// 冻结资产，单位为 分
		public long dealPayFeeTotal = 0;
		// 支付成功时的订单运费，单位为 分
		public long freight = 0;
		// 订单运费计算
		public long shippingfeeCalc = 0;
		// 用户在订单中实际支付资金总额，单位为 分,若用户使用财付通支付，此字段无意义
		public long totalCash = 0;
		public String sellerCrm = "";
		//卖家昵称
		public String sellerName = "";
		//卖家QQ号码
		public long sellerUin = 0;
	}
}
