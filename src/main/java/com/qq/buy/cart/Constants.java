/*
 * Holds the integer codes and keys shared by the cart code: row types, request types, commodity
 * types, payment and invoice flags, Bundle keys and a map of delivery time slots. Values in
 * different groups overlap, for example ISVALID and VIEW_CART_LIST_TYPE are both 1 and ISEMPTY and
 * ADD_CMDY_TYPE are both 4. A code therefore has meaning only together with the field it is
 * compared against.
 */
package com.qq.buy.cart;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    /**
     * Row types returned by CartListItem.getType: the adapter binds data only for ISVALID and
     * ISINVALID, shows the tips view for ISTIPS, and allows quantity editing only for ISVALID.
     */
    public final static int ISVALID = 1;
    public final static int ISINVALID =2;
    public final static int ISTIPS =3;
    public final static int ISEMPTY =4;

    // 商品列表
    public final static int VIEW_CART_LIST_TYPE = 1;
    // 购物车内修改商品
    public final static int MODIFY_CART_CMDY_NUM_TYPE = 2;
    // 购物车内删除商品
    public final static int RMV_CMDY_TYPE = 3;
    // 添加商品到购物车
    public final static int ADD_CMDY_TYPE = 4;
    // 立即购买
    public final static int DEMOLITEDEAL_TYPE = 5;

    public final static int GET_COUPON_TYPE = 7;

    public final static int USE_COUPON_TYPE = 8;

    /**
     * 确认价格
     */
    public final static int CONFIRMDEAL_TYPE = 6;

    public final static int GO_GET_LISTS = 9;

    public final static int ADD_CMDY_WITH_COLLOCATIONS_TYPE = 11;

    public final static int IMMEDIATELY_DARMV_CMDY_TYPE = 10;

    /**
     * Operation codes kept apart from the request types above, even though their values 1 and 2
     * reuse numbers from that group.
     */
    public final static int USE_COUPON_OPR_TYPE = 2;
    public final static int GET_COUPON_OPR_TYPE = 1;

    /**
     * 数据编解码采用的字符集
     */
    public static final String CHARSET = "UTF-8";

    /**
     * Values compared with CartListItem.getCommodityType; gifts cannot be deleted or edited in the
     * cart rows.
     */
    public static final int CMDY_TYPE_NORMAL = 0; // 普通商品

    public static final int CMDY_TYPE_GIFT = 1; // 被赠送（赠品）的商品

    public static final int CMDY_TYPE_COLLOCATIONS = 2; // 搭配商品中的主商品

    /**
     * UI事件回调信息： 请求网络错误
     */
    public final static int NETWORK_NOT_AVAILABLE = 14;

    public static final String BUNDLE_KEY_FOR_DEAL = "PAY_DEAL";

    public static final String BUNDLE_KEY_FOR_ADDRESS = "PAY_ADDRESS";

    public static final String BUNDLE_KEY_FOR_PAY_TYPE = "PAY_TYPE";
    
    
    public static final String BUNDLE_KEY_FOR_DELIVERY_SERVICE = "DELIVERY_SERVICE";
    
    /**
     * 配送时间
     */
    public static final String BUNDLE_KEY_FOR_DELIVERY = "DELIVERY";
    
    /**
     * 送货时段
     */
    public static final String BUNDLE_KEY_FOR_TIMEOPTS = "TIMEOPTS";
    
    public static final String BUNDLE_KEY_FOR_FIANL_DEAL = "PAY_FINAL_DEAL";

    public static final int PAY_ONLINE_TYPE = 0; // 在线支付

    public static final int PAY_COD_TYPE = 1; // 货到付款

    /**
     * 发票相关
     */
    public static final int IS_NEED_INVOICE = 1; // 要发票

    public static final int IS_NO_NEED_INVOICE = 0; // 不要发票

    public static final int PAYMENT_FOR_COD = 1; // 货到付款

    /**
     * A static mutable HashMap filled once in the static block below, mapping each time-of-day
     * label to its hour range text.
     */
    public final static Map<String, String> timeOptMap = new HashMap<String, String>();
    static {
        timeOptMap.put("上午", "( 08:00-12:00 )");
        timeOptMap.put("下午", "( 12:00-18:00 )");
        timeOptMap.put("晚上", "( 18:00-22:00 )");
    }
}
