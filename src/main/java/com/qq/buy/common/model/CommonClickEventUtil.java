/*
 * Turns an action code, or a class name, plus a parameter string into an Activity launch.
 * goActivity parses codes "1" to "6" with TopicParam, CommodityParam, UrlParam or Util.getParam
 * into a Bundle and treats any other value as a class name. startActivity copies a string map into
 * a Bundle and swaps codes for class names through ACTIVITYS. Both end in go, which starts only
 * classes under PREFIX, sends web pages to WebKitActivity and falls back to NewVersionActivity
 * when the launch throws.
 */
package com.qq.buy.common.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.qq.buy.navigation.NewVersionActivity;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;
import com.qq.buy.web.WebKitActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 跳转地址工具类
 *
 */
public class CommonClickEventUtil {
    // 内部页面的公共路径
    public static final String PREFIX = "com.qq.buy.";
    public static final String ACTIONTYPE = "actionName";
    public static final String NAV = "com.qq.buy.navigation.NavigationActivity";
    public static final String GOODS = "com.qq.buy.goods.GoodsDetailsActivity";
    public static final String SEARCH = "com.qq.buy.search.SearchResultActivity";
    public static final String SNAPUP = "com.qq.buy.snap_up.SnapUpActivity";
    public static final String URLACTION = "com.qq.buy.navigation.AdvertActivity";
    public static final String POOL = "com.qq.buy.special.SpecialListActivity";
    private static final String[] URL_DOMAINS = { "qq.com", "paipai.com", "51buy.com", "icson.com", "tenpay.com", "paipaiimg.com", "wanggou.com" };
    /**
     * Maps the string action codes "1" to "6" to class names; it is filled once by the static
     * block and read by isActivity and startActivity.
     */
    public static Map<String, String> ACTIVITYS = null;
    static {
        ACTIVITYS = new HashMap<String, String>();
        ACTIVITYS.put("1", NAV);
        ACTIVITYS.put("2", SNAPUP);
        ACTIVITYS.put("3", GOODS);
        ACTIVITYS.put("4", SEARCH);
        ACTIVITYS.put("5", URLACTION);
        ACTIVITYS.put("6", POOL);
    }

    /**
     * 是否是合法的类
     * 
     * @param className 类名
     * @return 是否是合法类
     */
    public static boolean isActivity(String className) {
        if (className == null) {
            return false;
        }
        // True for any name under PREFIX or any code key of ACTIVITYS; it does not check that such
        // a class exists.
        return (className.startsWith(PREFIX, 0) || ACTIVITYS.get(className) != null);
    }

    /**
     * Returns silently for a null context or a name outside PREFIX, so codes must already be
     * resolved through ACTIVITYS.
     */
    private static void go(Context packageContext, String className, Bundle bundle) {
        if (packageContext == null) {
            return;
        }
        if ((className == null) || (!className.startsWith(PREFIX, 0))) {
            return;
        }
        Intent intent = new Intent();
        // URLACTION itself is never started: the navigatioin_key and navigatioin_value extras
        // become WebKitActivity's title and url, and any other bundle entries are dropped.
        if (className.equals(URLACTION)) {
            intent.setClass(packageContext, WebKitActivity.class);
            if (bundle != null) {
                String title = bundle.getString("navigatioin_key");
                String url = bundle.getString("navigatioin_value");
                intent.putExtra("title", title);
                intent.putExtra("url", url);
            }
        } else {
            intent.setClassName(packageContext, className);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
        }
        // If starting fails, e.g. when no Activity matches the class name, the same intent keeps
        // its extras and is retargeted at NewVersionActivity, with CLEAR_TOP replacing any flags.
        try {
            packageContext.startActivity(intent);
        } catch (Exception e) {
            intent.setClass(packageContext, NewVersionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            packageContext.startActivity(intent);
        }
    }

    /**
     * Returns without launching when extData is null or className is blank, while an empty map
     * still launches with an empty Bundle. Each entry becomes a String extra, and a code key is
     * swapped for its class, e.g. "6" becomes POOL.
     */
    public static void startActivity(Context packageContext, String className, Map<String, String> extData) {
        if (extData == null || StringUtils.isBlank(className)) {
            return;
        }
        Bundle bundle = new Bundle();
        for (String key : extData.keySet()) {

            String value = extData.get(key);
            bundle.putString(key, value);
        }
        if (ACTIVITYS.get(className) != null) {
            go(packageContext, ACTIVITYS.get(className), bundle);
        } else {
            go(packageContext, className, bundle);
        }
    }

    /**
     * 页面跳转。
     * 
     * @param packageContext
     * @param className 动态的跳转类
     * @param param 跳转参数
     */
    public static void goActivity(Context packageContext, String className, String param) {
        if ((packageContext == null) || (className == null)) {
            return;
        }
        if (className.equals("1")) {
            TopicParam cat = TopicParam.parseString(param);
            Bundle bundle = new Bundle();
            bundle.putString("navigatioin_key", cat.key);
            bundle.putString("topic_id", cat.newKey);
            bundle.putString("navigatioin_value", cat.value);
            bundle.putInt("pp_nav_version", cat.version);
            if(!StringUtils.isBlank(cat.zkey1))
            {
                bundle.putString("zkey1", cat.zkey1);
            }
            go(packageContext, NAV, bundle);
        } else if (className.equals("2")) {
            go(packageContext, SNAPUP, null);
        } else if (className.equals("3")) {
            Bundle bundle = new Bundle();
            CommodityParam commondity = new CommodityParam(param);
            bundle.putString("itemCode", commondity.getCommodityId());
            bundle.putString("areaId", commondity.getAreaId());
            go(packageContext, GOODS, bundle);
        } else if (className.equals("4")) {
            // 搜索结果页不做跳转

        } else if (className.equals("5") || URLACTION.equals(className)) {
            UrlParam url = new UrlParam(param);
            Bundle bundle = new Bundle();
            bundle.putString("navigatioin_key", url.getTitle());
            bundle.putString("navigatioin_value", url.getUrl());

            if (isValidUrl(url.getUrl())) {
                go(packageContext, URLACTION, bundle);
            }

        } else if (className.equals("6")) {
            // 活动列表实现
            Map<String, String> extData = Util.getParam(param, "&");
            startActivity(packageContext, className, extData);

        } else {
            // Any other name with no parameters is launched bare, still subject to the PREFIX
            // check in go. With parameters, only a WebKitActivity jump carrying a url key must
            // pass isValidUrl; every other class goes through unchecked.
            Map<String, String> extData = Util.getParam(param, "&");
            if (extData == null || extData.size() <= 0) {
                go(packageContext, className, null);
                return;
            } else // 类名、参数都保留,只对url进行验证
            {
                if (!"com.qq.buy.web.WebKitActivity".equals(className) || !extData.containsKey("url") || isValidUrl(extData.get("url"))) {
                    startActivity(packageContext, className, extData);
                }
            }
        }
    }

    /**
     * Rejects null or any backslash, then requires http or https, a host, and a lower-cased host
     * that equals a listed domain or ends in a dot plus one. A subdomain of a listed domain
     * passes, while a host that merely ends with its letters, without the dot, fails.
     */
    private static boolean isValidUrl(String url) {
        if (url == null || url.indexOf('\\') >= 0) {
            return false;
        }
        // 获取URL中主机名
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) {
            return false;
        }
        // Locale.US keeps the lower-casing independent of the device locale.
        host = host.toLowerCase(Locale.US);

        for (String domain : URL_DOMAINS) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
