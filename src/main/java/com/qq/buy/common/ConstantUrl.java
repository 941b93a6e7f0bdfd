/*
 * Holds the string constants the app uses to address its server: relative endpoint paths for cart,
 * orders, flash sales, item details, favorites, logistics, coupons, the shake-tree game, reporting
 * and home page data, plus JSON config file names and template IDs. There is no state and no
 * method; callers read the fields directly and build requests from them. Most paths end with "?"
 * so parameters can follow at once, while those without it leave that separator to whatever builds
 * the request.
 */
package com.qq.buy.common;

public class ConstantUrl {

    /**
     * The only entry holding a scheme and host; every other value here is relative.
     */
    public static final String URL_DOMAIN = "http://item.wanggou.com/";// 商品详情

    public static final String VIEW_CART_LIST_URL = "cart/viewCmdy.xhtml?";// 查看购物车

    public static final String ADD_CMDY_URL = "cart/addCmdy.xhtml?";// 加入购物车

    public static final String RMV_CMDY_URL = "cart/rmvCmdy.xhtml?";// 删除购物车中的商品

    public static final String SNAP_UP_MAKE_URL = "snapup/snapUp.xhtml?";// 秒杀订单处理

    /**
     * Shares the snapup path with SNAP_UP_MAKE_URL but points at a different endpoint.
     */
    public static final String SNAP_UP_QUERY_QUEUE_URL = "snapup/getDealResult.xhtml?";

    /**
     * Same value as QUERYDEALDETAIL_URL, so changing one does not change the other.
     */
    public static final String SNAP_UP_QUERY_DEAL_URL = "deal/detailQuery.xhtml?";// 订单详细信息

    public static final String QUERYDEALDETAIL_URL = "deal/detailQuery.xhtml?";// 订单详细信息

    public static final String CONFIRMDEAL_URL = "deal/makeOrder.xhtml?";// 下单确认

    /**
     * Points at deal/confirmOrder, while CONFIRMDEAL_URL points at deal/makeOrder; choose these by
     * path, not by name.
     */
    public static final String DEMOLITEDEAL_URL = "deal/confirmOrder.xhtml?";

    public static final String CANCEL_DEAL_URL = "deal/cancelOpr.xhtml?";

    /**
     * No trailing "?", unlike most entries, so the separator must be added before any parameters.
     */
    public static final String QUERYDEAL_URL = "deal/listQuery.xhtml";// 查询多个订单信息

    public static final String MODIFY_CART_CMDY_NUM_URL = "cart/modifyCmdyNum.xhtml?";// 修改购物车中商品数量

    public static final String SNAP_UP_QUERY_ITEMS_URL = "bargain/getVoiceItems.xhtml?";// 查询秒杀和新上商品

    public static final String DISCOUNT_ITEMS_URL = "bargain/specail.xhtml?";// 查询特惠商品

    public static final String MY_SHOW_LIST = "show/myShow.xhtml?";// 我的秀

    public static final String NAV_ITIL_URL = "itil/nav.xhtml?";// 获取ITIL配置信息

    /**
     * Already carries a query (t=2), so any further parameters must be joined with "&", not "?".
     */
    public static final String REPORT_ITIL_TOUCH_MSG_URL = "itil/report.xhtml?t=2";// 上报触屏消息ITIL配置信息

    /**
     * Same endpoint as the touch report but with t=1; again extra parameters need "&".
     */
    public static final String REPORT_ITIL_GET_MSG_URL = "itil/report.xhtml?t=1";// 上报接收消息ITIL配置信息

    public static final String VIEW_CART_LIST_NUM_URL = "cart/viewCmdyNum.xhtml?";// 查询购物车中的商品种类数

    /**
     * Same endpoint as the two reports above, but with no t value, so the caller supplies all
     * parameters.
     */
    public static final String REPORT_ITIL_WECHAT_SHARE_URL = "itil/report.xhtml?";// 上报微信分享ITIL配置信息

    /**
     * A template ID, not a path.
     */
    public static final String HOT_SEARCH_TEMPLATE_ID = "t_android_hot_search";// 获取热门搜索接口

    /**
     * Uses the same vb2c prefix as the PP_VB2C_* entries.
     */
    public static final String MOBILE_LOCATION_URL = "vb2c/mobileLocation.xhtml?";

    public static final String NORMAL_POOL_QUERY_ITEMS_URL = "itempool/batchItemPool.xhtml?";// 商品池去易迅抓取商品

    /**
     * A parameter name, not a path.
     */
    public static final String PAGE_TAG = "ptag";// 页面标识

    public static final String CATEGORY_QUERY_URL = "s/qchildClass.xhtml?";// 分类查询

    /**
     * Holds the same file name as CATEGORY_JSON_NAME with a "cat/" directory in front.
     */
    public static final String CATEGORY_SOURCE_URL = "cat/category_source_new.json"; // 黑白名单分类数据
    public static final String CATEGORY_JSON_NAME = "category_source_new.json";

    public static final String SHOW_LIST = "show/recent.xhtml?";// 最近的秀

    public static final String PENDING_SHOW_URL = "show/pending.xhtml";

    /**
     * A bare JSON file name, not an xhtml endpoint.
     */
    public static final String HOME_ITEM_URL = "main_home_opr_new.json";// 首页大图

    public static final String ICSON_ITEMS_URL = "icson/index.xhtml?";// 查询ICSON体验馆商品

    public static final String GOOD_DETAIL_URL = "item/getItem.xhtml";//商品详情接口

    public static final String GOOD_RATE_URL = "item/getItemRate.xhtml";//用户晒单接口

    public static final String GOOD_PiC_URL = "item/getItemPicDetail.xhtml";//商品图文详情

    public static final String GOOD_COLLOCATION_URL = "collocations/list.xhtml";//活动接口

    public static final String GOOD_ADD_FAVORITE_URL = "favorite/addFavorite.xhtml";//加入收藏

    public static final String GOOD_RECOMMENDATION_URL = "item/listRecommends.xhtml";//相关推荐接口

    public static final String GOOD_COMMENT_URL = "item/getItemComments.xhtml";//商品评价接口

    /**
     * Differs from GOOD_COMMENT_URL (item/getItemComments) by path, though the names are close.
     */
    public static final String GOOD_COMMENTS_URL = "item/itemComments.xhtml";
    
    /**
     * Same value as GET_COUPON_URL.
     */
    public static final String USE_COUPON_URL = "coupon/findDiscountAndCoupon.xhtml?";

    public static final String CANCEL_PP_DEAL_URL = "deal/cancleQuery.xhtml";

    public static final String PP_LOGISTICS_INF0_URL = "wuliu/getWuliuInfoList.xhtml";
	
    public static final String QUERY_LOGISTICS_URL = "logistic/getLogisticDealById.xhtml?";

    public static final String SHAKE_TREE_GRADE = "tree/doGrade.xhtml?";

    public static final String SHAKE_TREE_ACTIVITY = "tree/queryActivity.xhtml?";

    public static final String SHAKE_GIFT_ACTIVITY = "tree/joinActivity.xhtml?";

    public static final String SHAKE_QUERY_GIFT = "tree/queryGiftRecords.xhtml?";

    /**
     * Already carries its tid parameter, so further parameters follow with "&".
     */
    public static final String SHAKE_ALARM = "t/showAct.xhtml?tid=tree_alarm";

    public static final String GET_TOKEN_URL = "pay/getToken.xhtml?";

    /**
     * findDiscount, not the findDiscountAndCoupon path used by USE_COUPON_URL.
     */
    public static final String GRANT_PRICE = "coupon/findDiscount.xhtml";
	
    public static final String GOOD_SCORE_URL = "item/itemScore.xhtml";
	public static final String GOOD_INTEGRAL_URL = "integral/item.xhtml";

    public static final String GET_COUPON_URL = "coupon/findDiscountAndCoupon.xhtml?";

    public static final String ADD_CMDY_WITH_COLLOCATIONS_URL = "cart/addActCmdy.xhtml?";

    public static final String PAY_S_DEAL_PP_DEAL_URL = "pay/getTokenApi.xhtml";

    public static final String QUERY_PP_DEAL_NUM_URL = "deal/statesListQuery.xhtml?";

    public static final String QUERY_PP_DEAL_URL = "deal/dealListQuery.xhtml";

    public static final String QUERY_PP_DEAL_DETAIL_URL = "deal/dealInfoQuery.xhtml";

    public static final String CONFIRM_PP_DEAL_URL = "deal/submitOrder.xhtml";

    public static final String PP_HOME_CLICK_REPORT = "home/click.xhtml?";

    public static final String PP_SHOP_CATEGORYS_URL = "shop/getShopCategorys.xhtml?";

    public static final String PP_SHOP_COMDYS_URL = "shop/getShopComdys.xhtml?";

    public static final String PP_SHOP_INFO_URL = "shop/getShopInfo.xhtml?";

    /**
     * Same value as GOOD_DETAIL_URL.
     */
    public static final String PP_GOODS_DETAIL_URL = "item/getItem.xhtml";

    public static final String PP_GOODS_COMMENTS_URL = "item/getCmt.xhtml";

    /**
     * item/getDetail, distinct from GOOD_PiC_URL's item/getItemPicDetail.
     */
    public static final String PP_GOODS_DETAIL_DETAIL_URL = "item/getDetail.xhtml";

    public static final String SPECIAL_DETAIL_URL = "snapup/snapupDetail.xhtml";// 商品详情

    public static final String PP_GET_FAV_ITEMS_URL = "fav/getFavItemsApi.xhtml?";

    public static final String PP_GET_FAV_SHOPS_URL = "fav/getFavShopsApi.xhtml?";

    public static final String PP_ADD_FAV_ITEMS_URL = "fav/addFavItemsApi.xhtml?";

    public static final String PP_ADD_FAV_SHOP_URL = "fav/addFavShopApi.xhtml?";

    public static final String PP_DEL_FAV_ITEMS_URL = "fav/delFavItemsApi.xhtml?";

    public static final String PP_DEL_FAV_SHOPS_URL = "fav/delFavShopsApi.xhtml?";

    /**
     * The path fetches user info (user/getUserInfo) despite the constant's name.
     */
    public static final String USER_LOGIN_URL = "user/getUserInfo.xhtml?";

    public static final String PP_SNAP_GOODS_URL = "snapup/getStocksApi.xhtml";

    public static final String PP_SHIP_FEE_TEMPLATE_URL = "shippingfee/get.xhtml";

    /**
     * Together with CURRENT_STOCK_NUM_URL, these are two separate snapup endpoints, one for time
     * and one for stock.
     */
    public static final String CURRENT_TIME_URL = "snapup/getTime.xhtml";

    public static final String CURRENT_STOCK_NUM_URL = "snapup/detail.xhtml";

    public static final String PP_SNAP_UP_MAKE_URL = "snapup/snapUpApi.xhtml";

    /**
     * The queue query for the PP flash-sale path, paired with PP_SNAP_UP_MAKE_URL.
     */
    public static final String PP_SNAP_UP_QUERY_QUEUE_URL = "snapup/getQDealApi.xhtml";

    public static final String PP_QUERY_RED_PACKAGE_URL = "redpacket/query.xhtml";

    public static final String PP_QUERY_RED_PACKAGE_COUNT_URL = "redpacket/count.xhtml";

    public static final String PP_MY_SUMMARY_URL = "my/summary.xhtml?";// 我的信息汇总(包含红包数量)

    public static final String PP_VB2C_GETTOKEN_URL = "vb2c/getToken.xhtml?";// 获取token

    public static final String PP_VB2C_GETLIST_URL = "vb2c/getDeals.xhtml?";// 获取S单列表

    public static final String PP_VB2C_GETINFO_URL = "vb2c/getDealInfo.xhtml?";// 获取S单详情

    /**
     * Uses the bargain path, distinct from PP_SNAP_GOODS_URL's snapup/getStocksApi.
     */
    public static final String PP_SNAP_UP_GET_STOCKS = "bargain/getStocks.xhtml";		
    
    // 首页专题版本配置JSON文件名
    public static final String MAIN_TOPIC_JSON_NAME = "activityTopic2.json";
    // 首页专题版本配置模板ID
    public static final String MAIN_TOPIC_TEMPLATE_ID = "activityTopic_android";
    
    // 首页运营版本配置JSON文件名
    public static final String MAIN_OPERATION_JSON_NAME = "moreTopic.json";
    // 首页运营版本配置模板ID
    public static final String MAIN_OPERATION_TEMPLATE_ID = "moreTopic_android_v2";
    
    // 首页banner版本配置JSON文件名
    public static final String MAIN_BANNER_JSON_NAME = "banner.json";
    // 首页banner版本配置模板ID
    public static final String MAIN_BANNER_TEMPLATE_ID = "banner_android";
    
    // 首页运营Floor版本配置JSON文件名
    public static final String MAIN_Floor_JSON_NAME = "activityFloor.json";
    // 首页运营Floor接口
    public static final String MAIN_FLOORV2URL = "home/martc.xhtml";
    
    // 首页运营TOPIC接口
    public static final String MAIN_TOPICV2URL = "home/favor.xhtml";

}
