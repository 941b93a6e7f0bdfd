/*
 * Base listener for the login SDK that adds usage reporting and local session setup on top of the
 * superclass callbacks. Each ticket callback first delegates to the superclass, then reports the
 * account to the stat service. The exception is a password-free request returning 15, which goes
 * to the subclass's onNeedReloginWithPasswd instead. After a login, a subclass calls
 * refreshLocalUserSession to derive keys, look up the profile and save them, and then calls
 * sendLoginBroadcast to notify other modules.
 */
package com.qq.buy.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.qq.buy.App;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.util.LoginTokeUtil;
import com.qq.buy.util.StringUtils;
import com.qq.buy.util.SysUtil;
import com.qq.buy.util.URLUtil;
import com.tencent.stat.StatService;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;

/**
 * 登陆回调接口
 *
 */
public abstract class QQBuyLoginCallback extends WtloginListener {

    /**
     * Used only for stat reporting; the session and broadcast methods take their own context
     * argument.
     */
    private Context mContext;

    public QQBuyLoginCallback(Context context) {
        mContext = context;
    }

    public abstract void onNeedReloginWithPasswd(String account, int ret);

    /**
     * Variant with sub-app ids and ticket arrays; it reports the account whatever ret is.
     */
    @Override
    public void OnGetStWithoutPasswd(String account, long dwSrcAppid, long dwDstAppid, int dwMainSigMap, long dwSubDstAppid,
                                     long[] dwDstSubAppid, WUserSigInfo userSigInfo, byte[][] st, int ret) {
        super.OnGetStWithoutPasswd(account, dwSrcAppid, dwDstAppid, dwMainSigMap, dwSubDstAppid,
                dwDstSubAppid, userSigInfo, st, ret);
        StatService.reportQQ(mContext, account);
    }

    @Override
    public void OnGetStWithoutPasswd(String account, long dwSrcAppid, long dwDstAppid, int dwMainSigMap, long dwSubDstAppid,
                                     WUserSigInfo userSigInfo, int ret) {
        super.OnGetStWithoutPasswd(account, dwSrcAppid, dwDstAppid, dwMainSigMap, dwSubDstAppid, userSigInfo, ret);
        // Only this variant checks ret, so the relogin hook is never reached from the other
        // callbacks.
        if (ret == 15) { // as user_try_ st out of date, must relogin use passwd
            onNeedReloginWithPasswd(account, ret);
        } else {
            StatService.reportQQ(mContext, account);
        }
    }

    @Override
    public void OnGetStWithPasswd(String account, long dwAppid, int dwMainSigMap, long dwSubDstAppid, long[] dwSubAppid,
                                  String userPasswd, WUserSigInfo userSigInfo, byte[][] st, int ret) {
        super.OnGetStWithPasswd(account, dwAppid, dwMainSigMap, dwSubDstAppid, dwSubAppid, userPasswd, userSigInfo, st, ret);
        StatService.reportQQ(mContext, account);
    }

    @Override
    public void OnGetStWithPasswd(String account, long dwAppid, int dwMainSigMap, long dwSubDstAppid, String userPasswd,
                                  WUserSigInfo userSigInfo, int ret) {
        super.OnGetStWithPasswd(account, dwAppid, dwMainSigMap, dwSubDstAppid, userPasswd, userSigInfo, ret);
        StatService.reportQQ(mContext, account);
    }

    /**
     * Gathers the session values: login keys from userSigInfo, a mobile key from SysUtil, and
     * nickname and number from the profile lookup, falling back to account if the lookup fails.
     * For example, a failed lookup for account "12345" gives nickName "12345" and a uk encoded
     * from "12345". A null loginHelper is replaced by the App helper before use.
     */
    protected QQBuyUserSession refreshLocalUserSession(Context context, QQBuyLoginHelper loginHelper,
                                                       String account, WUserSigInfo userSigInfo) {
        if (loginHelper == null) {
            loginHelper = App.getLoginHelper(false);
        }
        // 获取通行证
        String lsKey = QQBuyLoginUtil.GetString(userSigInfo._lsKey);
        String sKey = QQBuyLoginUtil.GetString(userSigInfo._userStWebSig);
        String mk = SysUtil.generateMkey(context);
        String nickName = account;
        String uk;
        String image = "";

        // 查询用户资料
        WloginSimpleInfo basicUserInfo = new WloginSimpleInfo();
        boolean b = loginHelper.GetBasicUserInfo(account, basicUserInfo);
        // The image URL is read even when the lookup returned false, and it is URL-decoded only
        // when non-empty.
        image = QQBuyLoginUtil.GetString(basicUserInfo._img_url);
        if (StringUtils.isNotEmpty(image)) {
            image = URLUtil.decodeUrlInUTF8(image);
        }
        String friendNum = account;
        if (b && basicUserInfo != null) {
            nickName = QQBuyLoginUtil.GetString(basicUserInfo._nick);
            // On success, the numeric uin replaces account both for storage and for encoding the
            // uk.
            friendNum = Long.toString(basicUserInfo._uin);
        }
        // 设置uk
        uk = LoginTokeUtil.encode(friendNum, lsKey, sKey);
        // 更新登录信息
        updateUserLoginSp(context, friendNum, nickName, uk, mk, image);
        // 初始化用户会话
        QQBuyUserSession userInfo = new QQBuyUserSession(context);
        // Created only after updateUserLoginSp has committed the new values.
        return userInfo;
    }

    /**
     * Writes the account under both the login-name and last-login-name keys, and the login time as
     * a decimal millisecond string; uk is kept only in App.uk, not in the file.
     */
    private void updateUserLoginSp(Context ctx, String account, String nickName, String uk, String mk, String image) {
        SharedPreferences sp = ctx.getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // 账号
        editor.putString("f_qqbuy_login_name", account);
        editor.putString("last_login_name", account);
        // 昵称
        editor.putString("qqbuy_login_nick_name", nickName);
        App.uk = uk;
        editor.putString("qqbuy_login_mobileKey", mk);
        editor.putString("qqbuy_user_image", image);
        // 登录时间
        String curTimeStr = Long.toString(System.currentTimeMillis());
        editor.putString("qqbuy_login_time_2", curTimeStr);
        editor.commit();
    }

    /**
     * Sends nothing when userInfo is null; the extras match the ones QQLoginNotifyService reads
     * for ACTION_LOGIN.
     */
    protected void sendLoginBroadcast(Context context, QQBuyUserSession userInfo) {
        if (userInfo != null) {
            // 发出登陆成功广播，其它接收此广播的功能模块可以根据登陆情况实现相应功能
            // 功能包括：重新加载帐号、设置用户信息等
            Intent loginIntent = new Intent(LoginConstants.ACTION_LOGIN);
            loginIntent.putExtra(LoginConstants.INTENT_LOGIN_ACCOUNT, userInfo.getUserQQNum());
            loginIntent.putExtra(LoginConstants.INTENT_LOGIN_NICK_NAME, userInfo.getNickName());
            loginIntent.putExtra(LoginConstants.INTENT_LOGIN_UK, userInfo.getLoginToken(context));
            loginIntent.putExtra(LoginConstants.INTENT_LOGIN_MK, userInfo.getMoblieKey());
            context.sendBroadcast(loginIntent, LoginConstants.PERMISSION_LOGIN_BROADCAST);
        }
    }
}
