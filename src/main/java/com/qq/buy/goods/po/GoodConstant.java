/*
 * Collects the shared keys, request and result codes, logo sizes, time units and region settings
 * used by the goods screens. It also has one helper that tells whether a SKU carries stock data.
 */
package com.qq.buy.goods.po;

public class GoodConstant {
	public static final String ITEM_CODE = "ItemCode";
	
	//主商品Key
	public static final String MAIN_GOOD_INTENT_KEY = "MainGood";
	
	//QQ空间的URL前缀
	public static final String QQ_ZONE_URL = "http://logo.images.example/zone/";
	
	//logo的小尺寸
	public static String SMALL_SIZE = "200x200";
	
	//logo 的大尺寸
	public static String LARGE_SIZE = "400x400";
	
	//remark -> 和网络请求相关的需要记住上次选择的地区，所以需要一个存放上次选择地区唯一标识符的地方
	//用于存放上次选择的地区的参数名
	public static final String NAME_OF_LAST_SELECT_REGIONID = "com.qq.buy.lastSelect.regionId";
	//用于存放上次选择地区的变量名
	public static final String LAST_SELECT_REGIONID = "lastSelectRegionId";
	
	/**
	 * 打开套装商品列表的requestCode 
	 */
	public static final int REQUEST_CODE_SELECT_PACKAGE = 10;
	
	/**
	 * 选择完成打包商品的resultType 
	 */
	public static final int SELECT_PACKAGE_FINISHED = 11;
	
	/**
	 * 套装搭售的商品列表 
	 */
	public static final String PACKAGE_LIST = "PackageList";
	
	/**
	 * 已经选中的套装商品列表 
	 */
	public static final String SELECTED_PACKAGE_LIST = "SelectedPackageList";
	
	/**
	 * 赠品列表
	 */
	public static final String GIFT_LIST = "GiftList";

	
	//pp拍拍小店的地区配置
	public static final String PP_DEFAULT_REGIONID = "28";
	/**
	 * These two keys copy NAME_OF_LAST_SELECT_REGIONID and LAST_SELECT_REGIONID with a "pp"
	 * prefix, so the pp shop's last-selected region is stored under different names from the main
	 * one.
	 */
	public static final String PP_NAME_OF_LAST_SELECT_REGIONID = "pp.com.qq.buy.lastSelect.regionId";
	public static final String PP_LAST_SELECT_REGIONID = "pp.lastSelectRegionId";
	
	/**
	 * Returns true only when skuPo, its stock list and the first stock are all non-null and the
	 * list is non-empty. Only the first entry is checked and its realNum is not read, so a stock
	 * with quantity 0 still counts.
	 */
	public static boolean existStock(SkuPo skuPo) {
		if (skuPo != null && skuPo.stocks != null && skuPo.stocks.size() > 0
				&& skuPo.stocks.get(0) != null) {
			return true;
		}
		return false;
	}
	
	//日期格式
	public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";
	/**
	 * Seconds per day, hour and minute: 86400, 3600 and 60.
	 */
	public static final int SECOND_IN_DAY = 24*60*60;
	public static final int SECOND_IN_HOUR = 60*60;
	public static final int SECOND_IN_MINUTE = 60;
}
