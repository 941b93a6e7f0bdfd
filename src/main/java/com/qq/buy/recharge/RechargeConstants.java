/*
 * Holds the relative server paths used to list options and place orders for mobile, QQ service and
 * game recharges, plus the two unit labels. Screens add the unit labels to option text and compare
 * them to service units.
 */
package com.qq.buy.recharge;

/**
 * 充值常量类
 */
public class RechargeConstants {

    public static final String URL_LIST_MOBILE_OPTIONS = "vb2c/listOptionsmobile.xhtml";

    public static final String URL_LIST_QQSERVICE_OPTIONS = "vb2c/list4cqqService.xhtml";

    public static final String URL_LIST_GAME_OPTIONS = "vb2c/listonlineGame.xhtml";

    public static final String URL_LIST_GAME_DETAIL = "vb2c/queryDetailonlineGame.xhtml";

    public static final String URL_MAKE_MOBILE_RECHARGE_ORDER = "vb2c/orderDealmobile.xhtml";

    /** 查询移动手机是否有库存 */
    public static final String URL_CHECK_MOBILE_STOCK = "vb2c/checkstockmobile.xhtml";

    public static final String URL_MAKE_QQSERVICE_RECHARGE_ORDER = "vb2c/recharge4cqqService.xhtml";

    public static final String URL_MAKE_GAME_RECHARGE_ORDER = "vb2c/orderDealonlineGame.xhtml";

    public static final String UNIT_MONTH = "月";

    public static final String UNIT_QB = "Q币";

}
