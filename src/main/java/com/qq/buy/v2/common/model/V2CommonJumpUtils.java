/*
 * Turns a jump string such as "item?itemId=..." into an activity launch. The two-argument
 * goActivity splits at the first "?" into a page name and a parameter string; the three-argument
 * one picks a page-specific param class to parse the parameters into a Bundle under the keys each
 * target reads, and skips the launch when required values are missing. go only starts classes
 * whose names start with PREFIX and falls back to NewVersionActivity when the start fails. Pages
 * that need login go through loginAndGo, which hands the target class name to LoginActivity.
 * Unknown page names do nothing.
 */
package com.qq.buy.v2.common.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.navigation.NewVersionActivity;
import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.Util;

import java.util.Iterator;
import java.util.Map;

/**
 * 如果不是特殊限制，跳转到某一页面的参数采用key=value&key2=value2的形式
 */
public class V2CommonJumpUtils {
	
	/**
	 * class类名前缀
	 */
    public static final String PREFIX = "com.qq.buy.";
	
	/**
	 * 首页/topic
	 * 对应参数topicId为String
	 */
	public static final String TOPIC_NAME = "topic";
	/**
	 * Each *_CLASS value is a full class name handed to Intent.setClassName by go, and each lies
	 * under PREFIX so go accepts it.
	 */
	public static final String TOPIC_CLASS = "com.qq.buy.navigation.NavigationActivity";

    /**
     * 搜索
     */
    public static final String SEARCH_NAME = "search";
    public static final String SEARCH_CLASS = "com.qq.buy.pp.search.PPSearchResultActivity";

    /**
     * 抢购频道
     * 对应参数itemId,startTime,endTime
     */
    public static final String SNAP_NAME = "snap";
    public static final String SNAP_CLASS = "com.qq.buy.pp.goods.PPSnapGoodsDetailsActivity";

    /**
     * 商品详情页
     *对应参数itemId,String
     */
    public static final String ITEM_NAME = "item";
    public static final String ITEM_CLASS = "com.qq.buy.v2.goods.V2GoodsDetailActivity";


    public static final String SHOP_NAME = "shop";
    public static final String SHOP_CLASS = "com.qq.buy.pp.shop.ShopActivity";


    /**
     * html页面
     */
    public static final String HTML_NAME = "html";
    public static final String HTML_CLASS = "com.qq.buy.web.WebKitActivity";
	
	/**
	 * 功能性页面
     * 对应参数funcNameA为含包名的完整类名，其余参数原样放入Bundle
	 */
    public static final String FUNC_NAME = "func";


    private static final String REG_URL = "(?<=http://|\\.)[^.]*?\\.(com)";

    /**
     * Silently ignores a null context or a class name outside PREFIX, so a func jump can only
     * reach classes under com.qq.buy.
     */
    public static void go(Context context, final String className, final Bundle bundle){
        if (context==null || className==null || !className.startsWith(PREFIX)){
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(context, className);
        if (bundle != null){
            intent.putExtras(bundle);
        }

        try{
            context.startActivity(intent);
        } catch (Exception e){
            // If the start throws, for example ActivityNotFoundException for an unknown class, the
            // same intent with its extras is retargeted to NewVersionActivity with
            // FLAG_ACTIVITY_CLEAR_TOP.
            intent.setClass(context, NewVersionActivity.class); // 跳转失败时转到NewVersionActivity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 清除其上的页面
            context.startActivity(intent);
        }
    }

	/**
	 * 根据不同页面名称，跳转不同页面
	 * @param context
	 * @param className ITEM_NAME, SEARCH_NAME, TOPIC_NAME, SNAP_NAME, SHOP_NAME, HTML_NAME, FUNC_NAME
	 * @param param
	 */
	public static void goActivity(Context context, final String className, final String param){
		if(context == null || className == null){
			return;
		}

		// Page names are matched exactly and case-sensitively against the *_NAME constants.
		if(className.equals(ITEM_NAME)){
			V2ItemParam v2Param = new V2ItemParam(param);
            // V2ItemParam blanks any id that is not 32 hex characters, so an invalid id means no
            // launch.
            if(!StringUtils.isBlank(v2Param.itemId)) {
                Bundle bundle = new Bundle();
                bundle.putString("itemCode", v2Param.itemId);
                go(context, ITEM_CLASS, bundle);
            }
		}else if(className.equals(SEARCH_NAME)){
            V2SearchParam v2Param = new V2SearchParam(param);
            PPSearchCondition cond = new PPSearchCondition();

            // A search needs a keyword or a category path; every other filter is optional.
            if(StringUtils.isBlank(v2Param.keyword) && StringUtils.isBlank(v2Param.path)){
                return;
            }
            if(!StringUtils.isBlank(v2Param.keyword)){
                cond.setKeyword(v2Param.keyword);
            }
            if(!StringUtils.isBlank(v2Param.path)) {
                cond.setPathStr(v2Param.path);
            }
            // A price range is applied only when both bounds are set (not -1) and ordered; min 100
            // with max 50 is ignored entirely.
            if(v2Param.minPrice != -1 && v2Param.maxPrice != -1 && v2Param.minPrice <= v2Param.maxPrice){
                cond.setMinPrice(v2Param.minPrice);
                cond.setMaxPrice(v2Param.maxPrice);
            }
            if(v2Param.orderType!=null){
                cond.setOrderType(v2Param.orderType);
            }
            if(v2Param.freeMail){
                cond.setFreeMail(v2Param.freeMail);
            }

            if(v2Param.isCod){
                cond.setCod(v2Param.isCod);
            }
            if(!StringUtils.isBlank(v2Param.location)){
                cond.setLocation(v2Param.location);
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("pp_search_condition", cond);

            // displaystyle 2 selects grid and 1 selects list; any other value leaves the flag
            // unset so the target uses its own default.
            if(v2Param.displaystyle == 2){
                bundle.putBoolean("pp_search_display_grid", true);
            }else if(v2Param.displaystyle == 1){
                bundle.putBoolean("pp_search_display_grid", false);
            }
            go(context, SEARCH_CLASS, bundle);

        }else if(className.equals(TOPIC_NAME)){
			V2TopicParam v2Param = new V2TopicParam(param);
			Bundle bundle = new Bundle();
            if(!StringUtils.isBlank(v2Param.topicId)) {
                bundle.putString("topic_id", v2Param.topicId);
                go(context, TOPIC_CLASS, bundle);
			}
		}else if(className.equals(SNAP_NAME)){
            V2SnapParam v2Param = new V2SnapParam(param);
            Bundle bundle = new Bundle();
            // A snap jump needs the item id plus nonzero start and end times, which are passed on
            // as decimal strings.
            if(!StringUtils.isBlank(v2Param.itemId) && v2Param.startTime!=0 && v2Param.endTime!=0) {

                bundle.putString("itemCode", v2Param.itemId );
                bundle.putString("ppGoodsSnapStart", ""+v2Param.startTime);
                bundle.putString("ppGoodsSnapEnd", ""+v2Param.endTime);
                go(context, SNAP_CLASS, bundle);
            }
        }else if(className.equals(SHOP_NAME)){
            V2ShopParam v2Param = new V2ShopParam(param);
            if(!StringUtils.isBlank(v2Param.shopId)) {
                Bundle bundle = new Bundle();
                bundle.putString("shop_id", v2Param.shopId );
                // Shop display and order types are passed through as parsed, with no range check
                // here.
                bundle.putInt("shop_display_type", v2Param.displaystyle);
                bundle.putInt("shop_order_type", v2Param.orderType);
                go(context, SHOP_CLASS, bundle);
            }
        }else if(className.equals(HTML_NAME)) {
			V2HtmlParam v2Param = new V2HtmlParam(param);
            if(!StringUtils.isBlank(v2Param.url)) {
                Bundle bundle = new Bundle();
                if (v2Param.showToolBar==1) {
                    bundle.putString("show_action_bar", "true");
                }
            // A blank title is replaced by a fixed default title before it is put into the bundle.
            if (StringUtils.isBlank(v2Param.title)){
                    v2Param.title="拍拍";
                }
                bundle.putString("title", v2Param.title);
                bundle.putString("url", v2Param.url);
                // The login state is consulted only when the parameters asked for login.
                if(v2Param.needLogin && !(new QQBuyUserSession(context)).isLogin(context)){
                    loginAndGo(context, HTML_CLASS, bundle);
                }else{
                    go(context, HTML_CLASS, bundle);
                }
			}
        }else if(className.equals(FUNC_NAME)){
			Map<String, String> valuMap = Util.getParam(param, "&");
            if(valuMap!=null && valuMap.size() > 0){
                // For example "funcNameA=com.qq.buy.X&a=1&login=true" targets com.qq.buy.X with a
                // bundle holding only a="1", and goes through login first when the user is not
                // logged in.
                String className2 = StringUtils.trim(valuMap.get("funcNameA"));
                if(!StringUtils.isBlank(className2)){
                    // funcNameA, funcNamei and login are removed before copying, so only the
                    // remaining pairs reach the target bundle, each as a trimmed string.
                    valuMap.remove("funcNameA"); //去掉class字段之后var为剩下的内容
                    valuMap.remove("funcNamei");
                    String needLoginStr = StringUtils.trim(valuMap.get("login"));
                    boolean needLogin = false;
                    if(!StringUtils.isBlank(needLoginStr)) {
                        // Boolean.parseBoolean is true only for "true" in any letter case; any
                        // other text means no login is required.
                        needLogin = Boolean.parseBoolean(needLoginStr);
                    }
                    valuMap.remove("login");
                    Bundle bundle = new Bundle();
                    Iterator<String> keys = valuMap.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = StringUtils.trim(valuMap.get(key));
                        bundle.putString(key, value);
                    }
                    if(needLogin && !(new QQBuyUserSession(context)).isLogin(context)){
                        loginAndGo(context, className2, bundle);
                    }else{
                        go(context, className2, bundle);
                    }
                }
            }
		}
	}

    /**
     * 登录
     * @param context
     * @param targetName 期望跳转目的类名
     * @param bundle 期望跳转参数
     */
    private static void loginAndGo(Context context, String targetName, Bundle bundle){

        // The target bundle travels on the login intent, with the target class name under
        // "login_target_Activity" for LoginActivity to use.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("login_target_Activity",targetName);
        context.startActivity(intent);
    }
	
	public static void goActivity(Context context,String classStr2){
        String param = "";
		if(context == null || classStr2 == null){
			return;
		}

        String pageName = "";
        // Only the first "?" splits, so "html?url=a?b" gives page "html" and parameters "url=a?b";
        // without "?" the parameters are "".
        if (classStr2.contains("?")) {
            int index = classStr2.indexOf("?");
            pageName = classStr2.substring(0, index);
            param = classStr2.substring(index + 1, classStr2.length());
        } else {
            pageName = classStr2;
        }
        goActivity(context, pageName, param);
	}
}
