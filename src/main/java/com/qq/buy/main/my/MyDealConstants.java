/*
 * Holds constants for the deal screens: string key names, tab indexes, server deal-state codes and
 * commodity and package type values. The state codes come in two families, online payment (1 to
 * 10) and cash on delivery (52 to 59). getState turns a code from either family into a display
 * label, and isSendState tells whether a code means waiting to ship or shipped.
 */
package com.qq.buy.main.my;

/**
 * 我的交易信息
 * 
 */
public class MyDealConstants {
    public static final String PACKAGEID = "packageId";
    public static final String LOGISTICS_COMANY_NAME = "logisticsName";
    public static final String LOGISTICS_COMANY_ID = "logisticsId";
    public static final String SHIPID = "shipId";
    public static final String LOGISTICSSTATE = "logisticsState";
    public static final String LOGISTICSINFO = "logisticsInfo";
    public static final String ADDRESINFO = "addresInfo";
    
    /** 下拉刷新按钮索引值 */
    public static final int IDX_HISTORY_DEAL = 4;
    public static final int IDX_FINISHED_DEAL = 3;
    public static final int IDX_ONGOING_DEAL = 2;
    public static final int IDX_WAIT_FOR_PAY_DEAL = 1;
    public static final int IDX_ALL_DEAL = 0;

    /** 有关服务器传过来的dealState的值. */
    public static final int DEAL_STATE_POL_FAILED = 10;
    public static final int DEAL_STATE_REFUSE_CONFIRM = 9;
    public static final int DEAL_STATE_POL_REFUNDING = 8;
    public static final int DEAL_STATE_POL_END = 7;
    public static final int DEAL_STATE_POL_CANCLE = 6;
    public static final int DEAL_STATE_POL_SUCCESS = 5;
    public static final int DEAL_STATE_POL_WAIT_CONFIRM = 4;
    public static final int DEAL_STATE_POL_WAIT_SEND = 3;
    public static final int DEAL_STATE_POL_WAIT_CHECK = 2;
    public static final int DEAL_STATE_POL_WAIT_PAY = 1;

    /**
     * 获取交易的状态值
     * 
     * @param wdealState
     *            int
     * @return 交易状态
     */
    public static String getState(int wdealState) {
        // Each label covers the matching code of both families, checked in this order. Wait-pay
        // (1) and refunding (8) have no cash-on-delivery code. Any other value, such as 0 or 51,
        // returns "未知状态". For example, 54 and 4 both give "已发货".
        if (wdealState == COD_WAIT_CHECK || wdealState == DEAL_STATE_POL_WAIT_CHECK) {
            return "待确认";
        }
        if (wdealState == DEAL_STATE_POL_WAIT_PAY) {
            return "待付款";
        }
        if (wdealState == COD_WAIT_SEND || wdealState == DEAL_STATE_POL_WAIT_SEND) {
            return "待发货";
        }
        if (wdealState == COD_WAIT_CONFIRM || wdealState == DEAL_STATE_POL_WAIT_CONFIRM) {
            return "已发货";
        }
        if (wdealState == COD_WAIT_SUCCESS || wdealState == DEAL_STATE_POL_SUCCESS) {
            return "交易完成";
        }
        if (wdealState == COD_WAIT_END || wdealState == DEAL_STATE_POL_END) {
            return "已结束";
        }
        if (wdealState == COD_CHECK_FAILED || wdealState == DEAL_STATE_POL_FAILED) {
            return "确认失败";
        }
        if (wdealState == DEAL_STATE_POL_REFUNDING) {
            return "退款中";
        }
        if (wdealState == COD_REFUSE || wdealState == DEAL_STATE_REFUSE_CONFIRM) {
            return "拒绝收货";
        }
        if (wdealState == COD_CANCLE || wdealState == DEAL_STATE_POL_CANCLE) {
            return "已取消";
        }
        return "未知状态";
    }

    /**
     * 判断交易是否处于待发货或已发货状态.
     * 
     * @param wdtype
     */
    public static boolean isSendState(int wdtype) {
        // Returns true for 53, 3, 54 and 4 only. Every other code, including the completed states
        // 55 and 5, gives false.
        if (wdtype == MyDealConstants.COD_WAIT_SEND
                || wdtype == MyDealConstants.DEAL_STATE_POL_WAIT_SEND) {
            return true;
        } else if (wdtype == MyDealConstants.COD_WAIT_CONFIRM
                || wdtype == MyDealConstants.DEAL_STATE_POL_WAIT_CONFIRM) {
            return true;
        } else {
            return false;
        }
    }

    // 商品类型
    public static final int DEAL_ONLINE = 0; // 在线支付的商品
    public static final int DEAL_COD = 1; // 货到付款的商品
    /**
     * These COD_ values are state codes for cash-on-delivery deals. getState and isSendState read
     * them alongside the DEAL_STATE_POL_ codes.
     */
    public static final int COD_WAIT_CHECK = 52; // 待检查（待确认）
    public static final int COD_WAIT_SEND = 53; // 待发货
    public static final int COD_WAIT_CONFIRM = 54; // 待确认
    public static final int COD_WAIT_SUCCESS = 55; // 交易成功
    public static final int COD_WAIT_END = 56; // 交易结束
    public static final int COD_CHECK_FAILED = 57; // 检查失败（确认失败）
    public static final int COD_REFUSE = 58; // 拒绝收货
    public static final int COD_CANCLE = 59; // 已取消

    /**
     * Commodity type values. PKG_COUPON_TYPE below shares the value 1, so only the constant names
     * tell these apart.
     */
    public static final int CMDY_PRSENT_TYPE = 1;                         // 礼包
    public static final int CMDY_PKG_TYPE = 2;                         //  常规

    public static final int PKG_COUPON_TYPE = 1; // 优惠券包裹的订单类型
}
