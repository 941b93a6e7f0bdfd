/*
 * Collects the shared keys, codes and lookups for the login module: preference and column names
 * used by the util and the content provider, database and URI settings, message codes offset from
 * MAGICNUM, A2 result codes, and the header tab label map. checkMsg and getErrMsg hold the only
 * logic, and getErrMsg turns a numeric login result into a user-facing Chinese message.
 */
package com.qq.buy.login.constant;

import java.util.HashMap;
import java.util.Map;

/** 参数类 * */
public class QQBuyLoginConstants{
    
    /**
     * The qqbuy_login_* strings are key names; several of them, with the f_ names and
     * LAST_LOGIN_UIN, are written into the NAME_OF_PREFERENCES file by the login util.
     */
    public static final String QQBUY_LOGIN_SID = "qqbuy_login_sid";
    
    public static final String QQBUY_LOGIN_SKEY = "qqbuy_login_skey";
    
    public static final String QQBUY_LOGIN_LSKEY = "qqbuy_login_lskey"; 

    public static final String QQBUY_LOGIN_VISITKEY_D = "qqbuy_login_visitkey_d";
    
    public static final String QQBUY_LOGIN_MKEY = "qqbuy_login_mobileKey";
    
    /**
     * The stored key string is sp_login_skey, not a qqbuy_login_ name, so lookups must go through
     * the constant rather than a name built from the pattern.
     */
    public static final String QQBUY_LOGIN_TOKEN = "sp_login_skey";
    
    public static final String QQBUY_LOGIN_NICK_NAME = "qqbuy_login_nick_name";
    
    public static final String QQBUY_LOGIN_TIME = "qqbuy_login_time_2";

    public static final String QQBUY_REGIONID = "qqbuy_regionid";
    
    /**
     * Not final, so any code can reassign the default region at runtime.
     */
    public static String QQBUY_REGIONID_DEFAULT = "440000";

    //用户登录信息保存(User SP managed info )
    public static final String QQBUY_LOGIN_NAME = "f_qqbuy_login_name";

    /**
     * The f_ names double as column names in TABLE_NAME; getAccountHistory reads the password,
     * remember and auto-login columns by these names.
     */
    public static final String QQBUY_LOGIN_PWD = "f_qqbuy_login_pwd";

    public static final String QQBUY_LOGIN_IS_REM = "f_qqbuy_login_is_rem";
    
    public static final String QQBUY_LOGIN_IS_AUTO = "f_qqbuy_login_is_auto";
    
    public static final String LAST_LOGIN_UIN = "last_login_name";
    
    public static final String QQBUY_USER_IMAGE = "qqbuy_user_image";

    public static final long LOGINEXPIRETIME = 604800000l;
    
    public static final String NAME_OF_PREFERENCES = "com.qq.buy.user";

    public static final String DATABASE_NAME = "qqbuy.db";
    
    public static final int DATABASE_VERSION = 2;
    
    public static final String TABLE_NAME = "t_qqbuy_user";
    
    /**
     * Parsed into QQBuyUser.CONTENT_URI, which every provider call made by the util goes through.
     */
    public static final String DATABASE_URI = "content://com.qq.buy.QQBuyUserContentProvider";
    
    public static final String LOGIN_PARAM_UIN = "uin";
    
    public static final String LOGIN_PARAM_SID = "sid";
    
    public static final String LOGIN_PARAM_SSKEY = "sskey";
    
    public static final String LOGIN_PARAM_LSKEY = "lskey";

    public static final String LOGIN_TARGET_ACTIVITY = "login_target_Activity";
    
    public static final long APPID = 677010803;
    
    public static final int MAGICNUM = 26;
    
    public static final int DO_LOGIN = 888888;

    public static final int DO_LOGOUT = 888889;
    
    public static final int SIDTYPE = 4;

    public static final int SSKEYTYPE = 2;
    
    public static final int LSKEYTYPE = 1;
    
    /**
     * Derived codes: LOG_ERR is 99, SET_ONLOGIN_TRUE 100, SET_ONLOGIN_FALSE 101, REF_VERIFY_CODE
     * 102, CLOSE_TITEL_IMAGE 103, OPEN_TITEL_IMAGE 104, IS_LOGIN 105 and NONE_LOGIN 106.
     */
    public static final int LOG_ERR = MAGICNUM + 73;
    
    public static final int IS_LOGIN = MAGICNUM + 79;
    
    public static final int SET_ONLOGIN_TRUE = MAGICNUM + 74;
    
    public static final int SET_ONLOGIN_FALSE = MAGICNUM + 75;    
    
    public static final int REF_VERIFY_CODE = MAGICNUM + 76;
    
    public static final int OPEN_TITEL_IMAGE = MAGICNUM + 78;

    public static final int CLOSE_TITEL_IMAGE = MAGICNUM + 77;
    
    public static final int NONE_LOGIN = MAGICNUM + 80;
    
    /**
     * Local negative codes; only E_PENDING has its own message in getErrMsg, and the others fall
     * through to the default timeout text.
     */
    public static final int E_NO_RET    = -1000;  //无返回码
    public static final int E_PENDING   = -1001;  //一分钟有效，未过期
    public static final int E_DECRYPT   = -1002;  //解密错误
    public static final int E_NO_UIN    = -1003;  //无uin
    public static final int E_NO_KEY    = -1004;  //没有key
    public static final int E_TLV_VERIFY= -1005;  //tlv校验错误
    public static final int E_NO_TGTKEY = -1006;  //无tgtkey

    /** -------以下是从A2返回码映射-------- */
    public static final int S_SUCCESS = 0; //登录成功
    public static final int S_PWD_WRONG = 1; //密码错误
    public static final int S_GET_IMAGE = 2; //需要验证码输入
    
    /**check if is message from QQLogin **/ 
    public static boolean checkMsg(int opt, int flags) {
        // The offset 26 is a literal equal to MAGICNUM, so checkMsg(73, LOG_ERR) is true because
        // 73 + 26 = 99; changing MAGICNUM alone would break this match.
        return flags == opt + 26;
    }  
    
    
    /** define the tab name on header **/
    public static Map<String, String> NAV_MAP = new HashMap<String, String>();
    static {
        // Filled once when the class loads; the keys are header tab ids and the values are their
        // display labels.
        NAV_MAP.put("digital", "数码家电");
        NAV_MAP.put("sport", "运动鞋包");
        NAV_MAP.put("jewelry", "珠宝饰品");
        NAV_MAP.put("beauty", "美容美妆");
        NAV_MAP.put("trend", "潮流服饰");
        NAV_MAP.put("food", "食品酒水");
        NAV_MAP.put("maternal", "母婴玩具");
        NAV_MAP.put("home", "居家生活");
    }
    
    
    public static String getErrMsg(int msgResult){
    	// Codes with no case, and S_SUCCESS, whose case only breaks, return this default.
    	String msg = "登陆超时！";
        switch(msgResult){
        case S_SUCCESS:
        	break;
        case S_PWD_WRONG:
        	msg = "您输入的密码不正确，请重新输入！";
            break;
        case 5:
        	msg = "您的账号不存在，或非法！";
            break;
        case 6:
        	msg = "提交信息不全，请重新输入！";
            break;
        case 7:
        	msg = "不允许登录！";
            break;
        case 10:
        	msg = "频繁登录！";
            break;
        case 11:
        	msg = "拉取签名类型非法 ！";
            break;
        case 15:
        	msg = "A2超期！";
            break;
        case S_GET_IMAGE:
        	msg = "需要验证码输入！";
            break;
        case 4:
        	msg = "您输入的验证码错误，重新输入！";
            break;
        case 32:
        	msg = "您的帐号被冻结！";
            break;
        case 42:
        	msg = "号码锁定！";
            break;
        case 33:
        	msg = "您的帐号是黑名单！";
            break;
        case 40:
        	msg = "封号禁止登录！";
            break;
        case 41:
        	msg = "靓号服务到期！";
            break;
        case 12:
        	msg = "必须用name账号登陆！";
            break;
        case 14:
        	msg = "其它错误！";
            break;
        case 18:
        	msg = "号码不存在！";
            break;
        case E_PENDING:
        	msg = "当前网络状况不佳，请耐心等待15秒后再登录！";
            break;
        }
        // Runs after the switch, so any code from 128 to 142 gets the system-error text; for
        // example 130 has no case and would otherwise keep the default.
        if(msgResult >= 128 && msgResult <= 142)    msg = "系统错误！";
        return msg;
    }
}
