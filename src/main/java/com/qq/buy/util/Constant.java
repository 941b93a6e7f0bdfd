/*
 * Holds the app's shared constants. These are network timeouts and default request headers, string
 * keys for stored preferences and passed values, table and column names for a content provider,
 * numeric ids for dialogs, screens and picture quality, and a table that turns numeric result
 * codes into Chinese messages shown to the user. There are no methods. The only setup is the
 * static block, which fills ERR_MSG once when the class is first initialized, so every reader sees
 * the full table.
 */
package com.qq.buy.util;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 常量类
 */
public class Constant {

	/**
	 * @Fields SO_TIME_OUT : 返回超时 默认15000
	 */
	public static final int SO_TIME_OUT = 15000;

	/**
	 * @Fields CONN_TIME_OUT : 连接超时 默认15000
	 */
	public static final int CONN_TIME_OUT = 15000;

	// CMWAP连网的代理IP地址
	public static final String CMWAP_PROXY_HOST = "10.0.0.172";

	public static final String SORT_KEY = "sort_key";

	/**
	 * @Fields PAGE_TAG : 埋点tag
	 */
	public static final String PAGE_TAG = "ptag";

	/**
	 * @Fields NETWORK_HEADER_REFERER : request header referer key
	 */
	public static final String NETWORK_HEADER_REFERER = "Referer";

	/**
	 * @Fields NETWORK_HEADER_USER_AGENT : request header user-agent key
	 */
	public static final String NETWORK_HEADER_USER_AGENT = "User-Agent";

	/**
	 * @Fields NETWORK_HEADER_HOST : request header host key
	 */
	public static final String NETWORK_HEADER_HOST = "Host";

	/**
	 * @Fields DEFAULT_REFERER : request default value of referer
	 */
	public static final String DEFAULT_REFERER = "http://buy.qq.com";

	/**
	 * @Fields DEFAULT_USER_AGENT : request default value of user-agent
	 */
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.1 (KHTML, like Gecko) Chrome/21.0.1180.15 Safari/537.1";

	/**
	 * @Fields NETWORK_TYPE : 网络类型
	 */
	public static final String NETWORK_TYPE = "network_type";

	/**
	 * @Fields NETWORK_CMWAP : cmwap网络标识
	 */
	public static final String NETWORK_CMWAP = "cmwap";

	/**
	 * @Fields NETWORK_CMWAP_HEADER : cmwap网络请求头
	 */
	public static final String NETWORK_CMWAP_HEADER = "X-Online-Host";

	/**
	 * @Fields NETWORK_INFO : 网络类型：wifi或2g
	 */
	public static final String NETWORK_INFO = "network_info";

	/**
	 * @Fields NETWORK_WIFI : 网络标识：wifi
	 */
	public static final String NETWORK_WIFI = "WIFI";

	/**
	 * @Fields DOWNLOADING : 下载中
	 */
	public static final int DOWNLOADING = 1;

	/**
	 * @Fields DOWNLOAD_FINISHED : 已完成
	 */
	public static final int DOWNLOAD_FINISHED = 2;

	/**
	 * @Fields DOWNLOAD_FAILED : 下载失败
	 */
	public static final int DOWNLOAD_FAILED = -1;

	/**
	 * @Fields GAME_MODIFY_TIME : 游戏资产更新时间
	 */
	public static final String GAME_MODIFY_TIME = "Fgame_modify_time";
	/**
	 * @Fields MOBILE_MODIFY_TIME : 手机资产更新时间
	 */
	public static final String MOBILE_MODIFY_TIME = "Fmobile_modify_time";

	/**
	 * @Fields QQ_SERVICE_MODIFY_TIME : qqeservice资产更新时间
	 */
	public static final String QQ_SERVICE_MODIFY_TIME = "Fqq_service_modify_time";

	/**
	 * @Fields MOBILE_RETURN_CODE : 手充城市选择界面 返回码，第一次会从首页进入搜索手机号，第二次会从城市选择界面进入搜索手机号
	 */
	public static final int MOBILE_RETURN_CODE = 2;
	/**
	 * @Fields SEARCH_PROVINCE_RETURN_CODE : 手充省份选择界面返回码
	 */
	public static final int SEARCH_PROVINCE_RETURN_CODE = 3;
	/**
	 * @Fields TICKET_CITY_RETURN_CODE : 电影票城市选择界面返回码
	 */
	public static final int TICKET_CITY_RETURN_CODE = 2;

	public static final String TICKET_CITY_NAME = "cityName";

	/**
	 * @Title 数据库相关常量
	 */
	public static final String DATABASE_URI = "content://com.qq.buy.RechargeContentProvider/";
	public static final int UPDATE_APK_ID = 123456;

	public static final String UPDATE_APK_TAG = "QQ_BUY_UPDATE";

	public static final String MOBILE_URI = "mobile";
	public static final String MOBILE_TABLE_NAME = "t_mobile";
	/**
	 * Unlike every other column name in these table groups, this one has no F prefix and no table
	 * name, so it reads as a column name that any of the three tables could share.
	 */
	public static final String ID = "id";
	/**
	 * Mobile columns follow the pattern F plus mobile_ plus field, matching the earlier
	 * MOBILE_MODIFY_TIME key Fmobile_modify_time.
	 */
	public static final String MOBILE_USER_NAME = "Fmobile_username";
	public static final String MOBILE_NUM = "Fmobile_num";
	public static final String MOBILE_SUM_TYPE = "Fmobile_sum_type";

	public static final String QQ_SERVICE__URI = "qqservice";
	public static final String QQ_SERVICE_TABLE_NAME = "t_qqservice";
	/**
	 * QQ service columns use the prefix Fqq_service_ or Fqq_, so SELF_QQ_NUM (Fself_qq_num) and
	 * QQ_NUM (Fqq_num) are separate columns.
	 */
	public static final String QQ_SERVICE_COUNT = "Fqq_service_count";
	public static final String QQ_SERVICE_TYPE = "Fqq_service_type";
	public static final String SELF_QQ_NUM = "Fself_qq_num";
	public static final String QQ_NUM = "Fqq_num";

	public static final String GAME_URI = "game";
	public static final String GAME_TABLE_NAME = "t_game";
	public static final String GAME_NAME = "Fgame_name";
	/**
	 * Unlike the mobile and QQ service columns, most game columns carry only F plus the field, for
	 * example GAME_NUM is Fnum and GAME_FEE is Ffee; only GAME_NAME keeps the game_ part.
	 */
	public static final String GAME_NUM = "Fnum";
	public static final String GAME_TYPE = "Ftype";
	public static final String GAME_FEE = "Ffee";
	public static final String GAME_ACOUNT = "Facount";
	public static final String GAME_SERVER = "Fserver";
	public static final String GAME_SECTION = "Fsection";

	// 图片质量模式（ 1：低质量、2：中间、3：高质量）
	public static final String PIC_MODE = "pic_mode";

	// 图片信息
	public static final String PIC_INFO = "pic_info";

	// 包含在ItemInfo中的ID属性
	public static final String ITEM_CODE = "itemCode";
	// 包含在ItemInfo中的Name属性
	public static final String NAME = "name";
	// 包含在ItemInfo中的ItemNum属性
	public static final String ITEM_NUM = "itemNum";
	// 包含在ItemInfo中的Score属性
	public static final String SCORE = "score";
	// 包含在ItemInfo中的goodRate属性
	public static final String GOOD_RATE = "goodRate";
	// 保存在共享参数中的key值
	public static final String INTENT_KEY = "INTENT_KEY";
	// 保存最近购买列表在SharedPreference中的key值
	public static final String RENCENT_GAME = "recentGame";
	// 保存热门游戏列表在SharedPreference中的key值
	public static final String HOT_GAME = "hotGame";
	// 保存游戏列表在SharedPreference中的key值
	public static final String GAME_CHARGE = "qqGameCharge";
	// 保存手机话费列表在SharedPreference中的key值
	public static final String MOBILE_CHARGE = "mobileCharge";

	// 保存QQ服务列表在SharedPreference中的key值
	public static final String QQSERVICE_CHARGE = "qqServiceCharge";
	// 返回错误码key
	public static final String RETURN_JSON_SUCC = "success";

	// 网络响应返回数据使用的编码
	public static final String ENCODE_CHARSET = "utf-8";
	/**
	 * Kept as a constant separate from ENCODE_CHARSET even though both are utf-8, so one can be
	 * changed without touching the other.
	 */
	public static final String DECODE_CHARSET = "utf-8";

	// 年度销售总数
	public static final String TOTAL_COUNT = "totalCount";

	// 销售终端ID
	public static final String TERM_ID = "termId";

	// 产品主ID
	public static final String SPU_ID = "spuId";

	// 区域ID
	public static final String AREA_ID = "areaId";
	public static final long CONSUMETIME = 40L;

	/**
	 * Shares the value -1 with DOWNLOAD_FAILED, so code comparing an int against either must
	 * already know which kind of value it holds.
	 */
	public static final int LOGIN_SUCC = -1;

	/**
	 * The six dialog ids here, 0 progress, 1 service unavailable, 2 custom, 3 info, 4 yes/no and 5
	 * refresh, are all different; a new dialog id has to avoid 0 through 5 to stay unique.
	 */
	public static final int DIALOG_PROGRESS = 0;
	public static final int DIALOG_REFRESH = 5;

	public static final int DIALOG_SERVICE_UNAVALIABLE = 1;

	public static final int DIALOG_CUSTOM = 2;

	public static final int DIALOG_INFO = 3;
	public static final int DIALOG_YESNO = 4;

	// 编辑保存收货地址返回码
	public static final int REQ_CODE_EDIT_ADDRESS = 100111;
	// 收货地址选择界面返回码
	public static final int REQ_CODE_CHOOSE_ADDRESS = 100110;
	// 自提时间段
	public static final int REQ_CODE_CHOOSE_SHIP_TIME = 100113;
	// 自提日期
	public static final int REQ_CODE_CHOOSE_SHIP_DATE = 100112;
	// 付款方式
	public static final int REQ_CODE_CHOOSE_PAYTYPE = 100109;

	/**
	 * Each of these keys is the constant's name in lowerCamelCase, for example TEL_NUM is telNum
	 * and SELLER_UIN is sellerUin.
	 */
	public static final String TEL_NUM = "telNum";

	public static final String PHONES = "phones";

	public static final String SELLER_UIN = "sellerUin";

	public static final String POOL_ID = "poolId";

	public static final String DEAL_ID = "dealId";

	public static final String DETAILS_SPU = "detailsSpu";
	public static final String DETAILS_SKU = "detailsSku";
	public static final String COLLOCATION_PRICE = "collocationPrice";

	/**
	 * The ppGoodsSnap keys share one prefix and differ only in their suffix: Status, Price, Start
	 * and End.
	 */
	public static final String CURR_SNAP = "currSnap";
	public static final String PP_GOODS_SNAP_STATUS = "ppGoodsSnapStatus";
	public static final String PP_GOODS_SNAP_PRICE = "ppGoodsSnapPrice";
	public static final String PP_GOODS_SNAP_START = "ppGoodsSnapStart";
	public static final String PP_GOODS_SNAP_END = "ppGoodsSnapEnd";
	public static final String PP_GOODS_MARKET_PRICE = "ppGoodsMarketPrice";
	public static final String SNAP_UP_TYPE = "snapUpType";
	public static final String KEEP_SKU = "keepSku";

	// i抢购
	public static final String COOP_ID = "coopId";
	
	/**
	 * Here the key string, addressInfoBean, does not follow the constant's name, unlike most keys
	 * above.
	 */
	public static final String BUNDLE_KEY_FOR_CHOOSE_ADDRESS = "addressInfoBean";

	public static final int TOAST_NORMAL_LONG = 2000;

	/**
	 * The two history types take different values, 2 for update and 1 for view list, so one int
	 * field can tell them apart.
	 */
	public static final int UPDATE_HISTORY_TYPE = 2;
	public static final int VIEW_HISTORY_LIST_TYPE = 1;

	public static final String SERVICE_UNAVALIABE = "serviceUnavaliable";

	/**
	 * The values 1 to 3 match the modes listed in the comment on PIC_MODE: 1 low, 2 middle and 3
	 * high.
	 */
	public static final int PIC_LOW_QUALITY = 1;

	public static final int PIC_MIDDLE_QUALITY = 2;

	public static final int PIC_HIGH_QUALITY = 3;

	/**
	 * Maps an integer result code to the text shown to the user. HashMap.get returns null for any
	 * code not put in the static block, so callers need their own fallback text.
	 */
	public static final Map<Integer, String> ERR_MSG;
	static {
		// This runs once when the class is initialized, before any code can read ERR_MSG, so
		// readers never see a half-filled map.
		ERR_MSG = new HashMap<Integer, String>();
		// Codes 0 and 1 sit beside the 70xx codes in the same map, and code 0 shares its text with
		// 7022.
		ERR_MSG.put(0, "很遗憾！这次没有抢到，再加把劲重试吧！");
		ERR_MSG.put(1, "抢的人太多了，返回再试一次吧！");
		ERR_MSG.put(7016, "抱歉，您输入的信息有误，无法识别，去看看其他商品吧！");

		// Several codes map to the same text: 7017, 7018 and 7044 all give the "not available to
		// buy" message, and 1 and 7061 both say too many people are buying.
		ERR_MSG.put(7017, "抱歉，该商品暂时不可抢购，去看看其它商品吧。");
		ERR_MSG.put(7018, "抱歉，该商品暂时不可抢购，去看看其它商品吧。");

		ERR_MSG.put(7022, "很遗憾！这次没有抢到，再加把劲重试吧！");
		ERR_MSG.put(7023, "用户信用等级不够");
		ERR_MSG.put(7024, "彩钻为熄灭状态");
		ERR_MSG.put(7025, "彩钻等级不够");
		ERR_MSG.put(7026, "绿钻为熄灭状态");
		ERR_MSG.put(7027, "没有开通会员");
		ERR_MSG.put(7028, "没有开通红钻");
		ERR_MSG.put(7029, "没有开通黄钻");
		ERR_MSG.put(7030, "没有开通蓝钻");
		ERR_MSG.put(7031, "没有开通nba会员");
		ERR_MSG.put(7032, "没有开通超级QQ");
		ERR_MSG.put(7033, "检查规则失败");

		ERR_MSG.put(7044, "抱歉，该商品暂时不可抢购，去看看其它商品吧。");
		ERR_MSG.put(7047, "抱歉，购买数量超额了，请检查购买数量再试吧。");

		ERR_MSG.put(7054, "您最近已经抢购过此商品，请把机会留给别人吧。");

		ERR_MSG.put(7059, "抱歉，您要买的商品没找到哟。");
		// This entry is put out of numeric order, between 7059 and 7060. Order does not matter for
		// get, and a HashMap does not promise iteration order.
		ERR_MSG.put(7045, "您的订单将在一小时内生成成功，请您稍后在\"我的订单\"查询。");
		ERR_MSG.put(7060, "您的订单将在一小时内生成成功，请您稍后在\"我的订单\"查询。");
		ERR_MSG.put(7061, "抢的人太多了，返回再试一次吧！");
		ERR_MSG.put(7065, "您最近已经抢购过商品，请把机会留给别人吧。");
		// Codes 7066 and 7067 both ask the user to pay again, and 7045 and 7060 both say the order
		// will appear later.
		ERR_MSG.put(7066, "您可能未完成付款，请重新付款");
		ERR_MSG.put(7067, "您可能未完成付款，请重新付款");
		ERR_MSG.put(7069, "请先确认收货地址");
		ERR_MSG.put(7070, "此活动为新用户专享，您已经不是拍拍的新用户了，建议您逛逛其它活动。");
		ERR_MSG.put(7071,
				"您好！新人特权只能专享一项，您已参与过此活动，感谢您的参与！建议您逛逛其它活动。");
		// The map holds 31 different codes and none is put twice, so no entry overwrites another;
		// putting an existing code again would replace its message.
		ERR_MSG.put(7079, "亲，您的积分不够哦！");
	}
}
