/*
 * Gathers the shared string keys, numeric codes, user-facing labels and relative request paths of
 * the shopping client as static fields of one class. The class has no methods and no state beyond
 * these values, so callers read them by name. Whoever writes an extra, a preference entry or a
 * request and whoever reads it back must use the same constant, because only the string or number
 * value is matched.
 */
package com.qq.buy.pp;

public class PPConstants {

	/**
	 * Both app IDs are compile-time constants, so changing them means rebuilding the client.
	 */
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
	// 客户端调用QQ相关接口appId
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	// 跳转导航key接口相关值
	public static final String URL_TEMPLATE = "template.xhtml?";

	// 商品搜索关键词
	public static final String INTENT_SEARCH_KEYWORD = "pp_search_keyword";
	/**
	 * Each INTENT_ string names one entry, so writer and reader must use the same constant; a
	 * lookup under a different string just finds nothing.
	 */
	public static final String INTENT_SEARCH_PATHS = "pp_search_path"; // 商品搜索路径
	public static final String INTENT_SEARCH_CONDITION = "pp_search_condition"; // 搜索相关条件配置项
	public static final String INTENT_SEARCH_PROPS = "pp_search_props"; // 搜索属性条件
	public static final String INTENT_SHOP_ID = "shop_id"; // 店内搜索（商家ID）
	public static final String INTENT_SHOP_ORDER_TYPE = "shop_order_type"; // 店内搜索（排序类型）
	public static final String INTENT_SHOP_DISPLAY_TYPE = "shop_display_type"; // 店内搜索（展示方式：大图模式，小图模式）
	public static final String INTENT_SEARCH_LOCATION = "search_location"; // 搜索页中位置
	public static final String INTENT_SEARCH_CHILDREN_CLUSTERS = "pp_search_children_clusters";
	public static final String INTENT_SEARCH_BROTHER_CLUSTERS = "pp_search_brother_clusters";
	public static final String INTENT_CHOOSED_PROS = "pp_search_chosed_props";
	public static final String INTENT_TOPIC_ID = "topic_id"; // 主题（专题）ID
	public static final String INTENT_SEARCH_RESULT_DISPLAY_GRID = "pp_search_display_grid"; // 搜索结果展示方式（true:表格展式，false:列表展式）
	public static final String INTENT_ORDER_STRING = "order_string";
	public static final String INTENT_ORDER_FROM_TYPE = "order_from_type";
	public static final String INTENT_MAKE_ORDER_PRESENTS = "pp_make_order_presents";
	public static final String INTENT_LIST_POS = "list_position";
	public static final String INTENT_ADDRESS = "PAY_ADDRESS";
	public static final String INTENT_LATEST_LOGISTIC = "latest_logistic";

	/**
	 * The string values, not the field names, are what get matched, so any change to a value has
	 * to be made on the writing and reading sides together.
	 */
	public static final String NAVIGATIONKEY = "navigatioin_key";
	public static final String NAVIGATIONVALUE = "navigatioin_value";
	public static final String NAVIGATIONZKEY1 = "zkey1";
	public static final String NAVIGATIOPAGID = "navigatioin_PAGID";

	public static final String INTENT_COMDYS_TYPE = "comdys_type";
	public static final String INTENT_COUPON_TYPE = "coupon_type";

	// 店铺类型paipai：0 qqshop：1
	public static final String SHOP_TYPE_PAIPAI = "0";
	/**
	 * Shop types are strings, so compare them with equals; == on equal strings built at run time
	 * can be false.
	 */
	public static final String SHOP_TYPE_QQ_SHOP = "1";

	// 商品确认订单页带进来的参数
	public static final String INTENT_ITEM_LIST_STRING = "item_list_str";
	/**
	 * Order-confirmation keys use camelCase names such as shipType and dealCode, unlike the
	 * snake_case keys above, so copy each name exactly.
	 */
	public static final String INTENT_PAY_TYPE_STRING = "pay_type_str";
	public static final String INTENT_SHIP_TYPE = "shipType";
	public static final String INTENT_SHIP_FEE = "shipFee";
	public static final String INTENT_SHIP_EXPRESS_PRICE = "expressPrice";
	public static final String INTENT_SHIP_EMS_PRICE = "emsPrice";
	public static final String INTENT_SHIP_MAIL_PRICE = "mailPrice";
	public static final String INTENT_INTENT = "intent_intent_key";
	public static final String INTENT_DEAL_CODE = "dealCode";
	public static final String INTENT_SELLER_UIN = "sellerUin";
	public static final String INTENT_ITEM_NAME = "itemName";
	public static final String INTENT_ITEM_PRICE = "itemPrice";
	public static final String INTENT_ITEM_PIC = "itemPicUrl";
	public static final String INTENT_ITEM_NUM = "itemNum";
	public static final String INTENT_ITEM_CODE = "itemCode";
	public static final String INTENT_ITEM_UPLOADTIME = "itemUploadTime";
	public static final String INTENT_ITEM_STOCKATTR = "itemStockAttr";
	public static final String INTENT_ITEM_SNAP_ADDRESS = "itemSnapAddress";
	public static final String INTENT_RECEIVER_ADDR = "receiverAddress";
	public static final String INTENT_CONTACT_NAME = "contact_name";

	public static final String INTENT_CONFIRM_DEAL_RESULT = "confirm_deal_result";

	public static final String INTENT_NAVIGATION_VERSION = "pp_nav_version"; // 跳转导航key中版本号
	public static final String SEARCH_DISPLAY_STYLE_SP_NAME = "search_result_display_style"; // 搜索结果显示样式
																								// Sp配置文件名
	public static final String SEARCH_DISPLAY_STYLE_NAME = "mDisplayStyle"; // Sp配置项中显示列表样式名
	/**
	 * List and grid are the distinct values 0x01 and 0x02 of the mDisplayStyle item inside the
	 * preference file named by SEARCH_DISPLAY_STYLE_SP_NAME.
	 */
	public static final int SEARCH_DISPLAY_STYLE_LIST = 0x01; // 0x01
																// 列表类型,列表全屏
	public static final int SEARCH_DISPLAY_STYLE_GRID = 0x02; // 0x02 表格类型
	public static final String SEARCH_RESULT_FILTER_PAIPAI = "mFilterPaipai"; // 站内平台过滤名
	/**
	 * Region and address IDs are held as strings, not numbers.
	 */
	public static final String DEFAULT_REGION_ID = "28"; // 默认地区id
	public static final String DEFAULT_SELECTED_ADDRESS_ID = "default_selected_id"; // 默认寄送地址id

	public static final int SHOP_COUPON_TYPE = 2; // 店铺优惠券

	/**
	 * These ints are 1 and 2, while the PAY_TYPE_ strings for the same ways of paying are "1" and
	 * "0", so the two sets cannot be compared with each other directly.
	 */
	public static final int ALL_COD_TYPE = 1; // 全部货到付款
	public static final int ALL_ONLINE_TYPE = 2; // 全部在线支付

	/**
	 * MSG_ values occupy 111 to 113.
	 */
	public static final int MSG_PP_CART_TOAST = 111;
	public static final int MSG_START_INPUT = 112;// 启动输入框
	public static final int MSG_CHOOSE_LOCATION = 113;

	/************* 请求码 *******************************/
	public static final int REQ_CODE_QUERY_LOGISTIC = 117;// 物流详情
	/**
	 * Request codes are ints sent with a request and compared when its result comes back; most
	 * count down from 117, while REQ_CODE_CHOOSE_SHIP stands apart at 1000.
	 */
	public static final int REQ_CODE_ADD_FAV_LOGIN = 116;// 收藏登录
	public static final int REQ_CODE_LOGIN = 115;// 普通登录
	public static final int REQ_CODE_IM_BUY_LOGIN = 114;
	public static final int REQ_CODE_ADD_CART_LOGIN = 113;// 加入购物车登录
	public static final int REQ_CODE_CHOOSE_PROPERTY = 112;// 选择属性
	public static final int REQ_CODE_CHOOSE_CATEGORY = 111;// 选择种类
	public static final int REQ_CODE_CHOOSE_ADDRESS = 111;// 选择地址
	public static final int REQ_CODE_CHOOSE_SHIP = 1000;// 选择运费

	public static final String IF_NEED_RESULT = "need_result";
	public static final String ADDR_IF_NEED_BOOKMARK = "need_bookmark";

	/*************** 订单评价与状态 标识 ********************************/
	public static final String INTENT_DEAL_EVAL = "dealEval";// 订单评价
	public static final String INTENT_DEAL_STATE = "dealState"; // 订单状态码

	/********************* 运费相关 *******************************/
	public static final String SHIP_NAME_NORMAL = "平邮";
	/**
	 * The shipping names are user-facing Chinese labels that line up with SHIP_TYPE_NORMAL 1,
	 * SHIP_TYPE_EXPRESS 2 and SHIP_TYPE_EMS 3 below.
	 */
	public static final String SHIP_NAME_EXPRESS = "快递";
	public static final String SHIP_NAME_EMS = "EMS";
	public static final String SHIP_FEE_FREE = "免运费";
	public static final String SHIP_RULE_TYPE_DEFAULT = "默认";
	public static final String SHIP_RULE_TYPE_SAME_CITY = "同城";
	public static final String ITEM_BUYER_REMARK = "itemBuyerRemark";

	// 运费类型 1 平邮 2快递 3 EMS
	public static final int SHIP_TYPE_NORMAL = 1;
	public static final int SHIP_TYPE_EXPRESS = 2;
	public static final int SHIP_TYPE_EMS = 3;

	/********************** 支付相关常量 ***********************/
	public static final String PAY_TYPE_ONLINE = "0"; // 在线支付
	/**
	 * Payment types are the strings "0", "1" and "2", not ints, so compare them with equals.
	 */
	public static final String PAY_TYPE_COD = "1"; // 货到付款
	public static final String PAY_TYPE_WX = "2"; // 微信支付

	/**
	 * Recharge indexes run "0" for mobile, "1" for QQ service and "2" for game, all in string
	 * form.
	 */
	public static final String QQ_SERVICE_RECHARGE_INDEX = "1";
	public static final String GAME_RECHARGE_INDEX = "2";
	public static final String MOBILE_RECHARGE_INDEX = "0";

	public static final String PAY_NAME_TEN_PAY = "财付通";
	public static final String TENPAY_SOURCE = "m_paipai_android"; // 财付通支付来源
	public static final String ORDER = "order"; // 订单号

	// 商品的价格类型
	public static final int PRICE_TYPE_NORMAL = 0; // 正常价格
	/**
	 * Price types leave out 1 and 2: only 0, 3 and 4 are defined here.
	 */
	public static final int MIXED_TYPE = 3; // 商品与代金券混合购买
	public static final int VOUCHER_TYPE = 4; // 代金券

	/**
	 * Twenty strictly ascending bounds; each entry is the smallest value of its band, so a value
	 * of 7 lies in the band starting at 5 (index 1), and any value of 10000001 or more lies in the
	 * last band (index 19).
	 */
	public static int[] SHOP_LEVEL = { 1, 5, 11, 21, 41, 101, 301, 1001, 3001,
			5001, 10001, 20001, 50001, 100001, 200001, 500001, 1000001,
			2000001, 5000001, 10000001 };

	// 搜索显示为"全部"的标识
	public static final String SEARCH_LABEL_FOR_ALL = "全部";

	// 请求地址
	public static final String URL_SHOP_NAME = "shop/getShopName.xhtml"; // 请求商家名称
	/**
	 * Each URL_ value is a path ending in .xhtml with no host and no leading slash, so it has to
	 * be joined to a base address; URL_TEMPLATE ends in a question mark so query parameters follow
	 * it directly.
	 */
	public static final String URL_SEARCH = "s/list.xhtml"; // 搜索列表url
	public static final String URL_ADDR_LIST = "recvaddr/list.xhtml"; // 收货地址列表
	public static final String URL_ADDR_ADD = "recvaddr/add.xhtml"; // 添加收货地址
	public static final String URL_ADDR_DELETE = "recvaddr/del.xhtml"; // 删除收货地址列表
	public static final String URL_ADDR_UPDATE = "recvaddr/update.xhtml"; // 更新收货地址列表
	public static final String URL_COD_QUERY = "shippingfee/getCod.xhtml"; // 查询是否支持货到付款
	public static final String URL_MAKE_DEAL = "cart/makeOrder.xhtml"; // 下单提交
	public static final String URL_CONFIRM_DEAL = "cart/confirmOrder.xhtml"; // 确认订单
	/**
	 * The V2 confirm path is a separate constant next to URL_CONFIRM_DEAL, so each caller picks
	 * one of the two by name.
	 */
	public static final String URL_CONFIRM_DEAL_V2 = "cart/confirmOrderV2.xhtml"; // 确认订单
	public static final String URL_SUBMIT_DEAL = "deal/submitV2Order.xhtml"; // 订单提交
	public static final String URL_DEAL_EVAL = "deal/makeEval.xhtml"; // 订单评价
	public static final String URL_VIEW_CART = "cart/viewCmdy.xhtml"; // 查看购物车(详情)
	public static final String URL_VIEW_CART_NUM = "cart/viewCmdyNum.xhtml"; // 查看购物车（数量）
	public static final String URL_ADD_CART = "cart/addCmdy.xhtml"; // 商品加入购物车
	public static final String URL_MODIFY_CART = "cart/modifyCmdy.xhtml"; // 更新购物车数量
	public static final String URL_DELETE_CART = "cart/rmvCmdy.xhtml"; // 删除购物车中商品
	/**
	 * The token path and the receipt-confirmation path are separate requests, and the token one is
	 * listed as the source of the token used when the buyer confirms receipt.
	 */
	public static final String URL_CFMRECV_TOKEN = "pay/getCfmRcvTkApi.xhtml"; // 买家确认收货获取token
	public static final String URL_CFMRECV_DEAL = "deal/cfmRecv.xhtml"; // 买家确认收货
	public static final String URL_GET_MERGE_TOKEN = "pay/gettksApi.xhtml"; // 获取合并支付token

	/**
	 * Subscription info has one path to fetch it and another to update it.
	 */
	public static final String URL_GET_SUBSCR_INFO = "subscribe/fetchSubscribe.xhtml"; // 获取商品订阅信息
	public static final String URL_UPDATE_SUBSCR_INFO = "subscribe/updateSubscribe.xhtml"; // 更新商品订阅信息
	public static final String URL_QUERY_PROM = "promote/queryPromote.xhtml"; // 轻站传播广告推广
	public static final String URL_GET_SHOP_ACTIVE = "market/getActive.xhtml"; // 获取店铺活动

}
