/*
 * Turns a jump string of the form action?params into an activity launch. The two-argument
 * goActivity splits the string at its first '?', and the three-argument goActivity maps a short
 * action name to a target class and builds a Bundle from the parameter text. go then starts the
 * activity. Web pages must pass the domain check in isValidUrl. Any other action name is treated
 * as a full class name, with its parameters passed as string extras. go launches only classes
 * under com.qq.buy. and retargets the intent at NewVersionActivity if the first launch throws.
 */
package com.qq.buy.pp.commom.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.qq.buy.common.model.SnapCommodityParam;
import com.qq.buy.common.model.TopicParam;
import com.qq.buy.navigation.NewVersionActivity;
import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.web.WebKitActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 页面级别通用跳转实现
 */
public class CommonJumpUtils {
	public static final String GOODS_FOR_PAIPAI = "com.qq.buy.v2.goods.V2GoodsDetailActivity";
	public static final String SEARCH_FOR_PAIPAI = "com.qq.buy.pp.search.PPSearchResultActivity";
	public static final String HTML_CLASS = "com.qq.buy.web.WebKitActivity";
	public static final String NAV = "com.qq.buy.navigation.NavigationActivity";
	public static final String POOL = "com.qq.buy.special.SpecialListActivity";
	/**
	 * go refuses any class name that does not start with this prefix, so an action name outside
	 * the package never launches anything.
	 */
	public static final String PREFIX = "com.qq.buy.";
	public static final String ACTIONTYPE = "actionName";
	public static final String SNAPUP = "com.qq.buy.snap_up.SnapUpActivity";
	public static final String GOODS_FOR_SNAP = "com.qq.buy.pp.goods.PPSnapGoodsDetailsActivity";

	public static Map<String, String> ACTIVITYS = null;
	static {
		// Maps short action keys to activity class names and is filled once when the class loads.
		ACTIVITYS = new HashMap<String, String>();
		ACTIVITYS.put("topic", NAV);
		ACTIVITYS.put("snapUp", SNAPUP);
		ACTIVITYS.put("html", HTML_CLASS);
		ACTIVITYS.put("snapPool", POOL);
		ACTIVITYS.put("detail_pp", GOODS_FOR_PAIPAI);
		ACTIVITYS.put("search_pp", SEARCH_FOR_PAIPAI);
	}

	public static void go(Context context, String className, Bundle bundle) {
		// A null context or class name, or a class outside PREFIX, returns silently with no jump.
		if (context == null || className == null || !className.startsWith(PREFIX, 0)) {
			return;
		}
		Intent intent = new Intent();
		// WebKitActivity reads its page from "title" and "url" extras, so the
		// navigatioin_key/navigatioin_value pair built by the html branch is renamed here rather
		// than copied as is.
		if (className.equals(HTML_CLASS)) {
			intent.setClass(context, WebKitActivity.class);
			if (bundle != null) {
				String title = bundle.getString("navigatioin_key");
				String url = bundle.getString("navigatioin_value");
				intent.putExtra("title", title);
				intent.putExtra("url", url);
			}
		} else {
			// Other targets are resolved by name at launch time and receive the bundle unchanged.
			intent.setClassName(context, className);
			if (bundle != null) {
				intent.putExtras(bundle);
			}
		}
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			intent.setClass(context, NewVersionActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	public static void goActivity(Context context, String actionName, String actionParam) {
		if (context == null || actionName == null) {
			return;
		}
		// Each recognised action builds its own bundle. Any other name falls through to the
		// generic branch at the end.
		if (actionName.equals("topic")) {
			TopicParam topicParam = TopicParam.parseString(actionParam);
			Bundle bundle = new Bundle();
			bundle.putString("navigatioin_key", topicParam.key);
			bundle.putString("topic_id", topicParam.newKey);
			bundle.putString("navigatioin_value", topicParam.value);
			bundle.putInt("pp_nav_version", topicParam.version);
			// A non-blank zkey1 replaces the navigatioin_value set two lines above.
			if (!StringUtils.isBlank(topicParam.zkey1)) {
				bundle.putString("navigatioin_value", topicParam.zkey1);
			}
			go(context, NAV, bundle);
		} else if (actionName.equals("snapUp")) {
			go(context, SNAPUP, null);
		} else if (actionName.equals("detail")) {
			PPCommodityParam commodityParam = new PPCommodityParam(actionParam);
			String commodityId = commodityParam.getCommodityId();
			// PPCommodityParam blanks an id that fails its format check, so an invalid id means no
			// jump at all.
			if (!StringUtils.isEmpty(commodityId)) {
				Bundle bundle = new Bundle();
				bundle.putString("itemCode", commodityId);
				go(context, GOODS_FOR_PAIPAI, bundle);
			}
		} else if (actionName.equals("search")) {
			PPSearchParam searchParam = new PPSearchParam(actionParam);
			String keyword = searchParam.getKeywords();
			String category = searchParam.getPath();
			PPSearchCondition condition = new PPSearchCondition();
			if (StringUtils.isNotEmpty(keyword)) {
				condition.setKeyword(keyword);
			}
			if (StringUtils.isNotEmpty(category)) {
				condition.setPathStr(category);
			}
			Bundle bundle = new Bundle();
			bundle.putSerializable("pp_search_condition", condition);
			// Only "2" (grid) and "1" (list) set pp_search_display_grid. Any other value leaves
			// the key absent, so the search screen keeps its own default.
			String displaystyleStr = searchParam.getDisplaystyle();
			if (!StringUtils.isBlank(displaystyleStr)) {
				if (displaystyleStr.equals("2")) {
					bundle.putBoolean("pp_search_display_grid", true);
				} else if (displaystyleStr.equals("1")) {
					bundle.putBoolean("pp_search_display_grid", false);
				}
			}
			go(context, SEARCH_FOR_PAIPAI, bundle);
		} else if (actionName.equals("html") || HTML_CLASS.equals(actionName)) {
			PPUrlParam urlParam = new PPUrlParam(actionParam);
			String url = urlParam.getUrl();
			// Both the scheme test and isValidUrl must pass. A blank url, a non-http(s) url or a
			// host outside VALID_DOMAINS results in no jump.
			if (!StringUtils.isBlank(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url))) {
				if (isValidUrl(url)) {// 判断是否在允许的白名单里面
					Bundle bundle = new Bundle();
					bundle.putString("navigatioin_key", urlParam.getTitle());
					bundle.putString("navigatioin_value", url);
					go(context, HTML_CLASS, bundle);
				}
			}
		} else if (actionName.equals("snapPool")) {
			// Every parsed key/value pair becomes a string extra for the pool screen. With no
			// parameters, nothing is launched.
			Map<String, String> params = Util.getParam(actionParam, "&");
			if (params != null && params.size() > 0) {
				Bundle bundle = new Bundle();
				Set<String> keySet = params.keySet();
				Iterator<String> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					String akey = iterator.next();
					String value = params.get(akey);
					bundle.putString(akey, value);
				}
				go(context, POOL, bundle);
			}
		} else if (actionName.equals("snapDetail")) {
			SnapCommodityParam snapCommodityParam = new SnapCommodityParam(actionParam);
			String commodityId = snapCommodityParam.getCommodityId();
			// Only the commodity id is required. Times and prices are passed on as the strings
			// SnapCommodityParam returns, without checks.
			if (!StringUtils.isEmpty(commodityId)) {
				Bundle bundle = new Bundle();
				bundle.putString("itemCode", commodityId);
				bundle.putString("ppGoodsSnapStart", snapCommodityParam.getStartTime());
				bundle.putString("ppGoodsSnapEnd", snapCommodityParam.getEndTime());
				bundle.putString("ppGoodsSnapPrice", snapCommodityParam.getSnapPrice());
				bundle.putString("ppGoodsMarketPrice", snapCommodityParam.getMarketPrice());
				go(context, GOODS_FOR_SNAP, bundle);
			}
		} else {
			// In this generic branch actionName is used as a fully qualified activity name. For
			// example, "com.qq.buy.X?a=1" starts com.qq.buy.X with the parsed pairs as string
			// extras, while a name outside PREFIX is dropped by go.
			Map<String, String> params = Util.getParam(actionParam, "&");
			if (params != null && params.size() > 0) {
				Bundle bundle = new Bundle();
				Set<String> keySet = params.keySet();
				Iterator<String> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					String akey = iterator.next();
					String value = params.get(akey);
					bundle.putString(akey, value);
				}
				// 安全检查：网页跳转时，URL非法的将被拦截
				if (!HTML_CLASS.equals(actionName) || !params.containsKey("url")
						|| isValidUrl(params.get("url"))) {
					go(context, actionName, bundle);
				}
			} else {
				// When there are no parsable parameters, the class is still launched, just without
				// extras.
				go(context, actionName, null);
			}
		}
	}

	/**
	 * For example, "detail?commodityId=abc" gives action "detail" and parameter text
	 * "commodityId=abc". A string without '?' becomes the action with empty parameters. Only the
	 * first '?' splits, so any later ones stay in the parameter text.
	 */
	public static void goActivity(Context context, String jumpStr) {
		if (context == null || jumpStr == null) {
			return;
		}

		String actionName = jumpStr;
		String actionParam = "";
		if (jumpStr.contains("?")) {
			int actionParamStart = jumpStr.indexOf("?");
			actionName = jumpStr.substring(0, actionParamStart);
			actionParam = jumpStr.substring(actionParamStart + 1, jumpStr.length());
		}
		goActivity(context, actionName, actionParam);
	}

	/**
	 * Hosts accepted by isValidUrl. A host matches a domain exactly or as one of its subdomains.
	 */
	private static final String[] VALID_DOMAINS = { "qq.com", "paipai.com", "51buy.com", "icson.com",
			"tenpay.com", "paipaiimg.com" };

	private static boolean isValidUrl(String url) {
		// A backslash anywhere rejects the url outright, before Uri parsing can interpret it.
		if (url == null || url.indexOf('\\') >= 0) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
			return false;
		}
		String host = uri.getHost();
		if (host == null) {
			return false;
		}
		// Lowercased with a fixed locale, so the comparison does not depend on the device
		// language.
		host = host.toLowerCase(Locale.US);
		for (String domain : VALID_DOMAINS) {
			// The leading dot in the suffix test means "m.paipai.com" passes but "xpaipai.com"
			// does not.
			if (host.equals(domain) || host.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}
}
