/*
 * Wraps the login SDK helper with a fixed app id and routes every ticket request through one error
 * path. The constructor sets the client version from the installed version string, plus a timeout
 * and an image type. autoLogin chooses between the stored A1, a password-free request, or giving
 * up when a password is needed. Each ticket request returns -1001 unchanged and turns any other
 * code into -1004 through OnException, which cancels the pending request and calls
 * App.getLoginHelper(true).
 */
package com.qq.buy.login;

import android.content.Context;
import android.util.Log;

import com.qq.buy.App;
import com.qq.buy.util.SysUtil;
import com.tencent.stat.StatService;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;

/**
 * 封装QQ最新的SDK，用于进行相关登陆处理
 *
 */
public class QQBuyLoginHelper extends WtloginHelper {

    // 登录服务分配的appid
    private static final long APPID = 0L;

    public QQBuyLoginHelper(Context context) {
        super(context);
        mContext = context;

        // 自动获取版本
        int APP_VERSION = getAPPVersion(context);

        SetAppClientVersion(APP_VERSION);
        SetTimeOut(30000);
        SetImgType(1);
    }

    public static final int DEFAULT_APP_VERSION = 131073; // 版本号
    protected Context mContext;

    /**
     * Turns "3.6.1 261" into "3.6.1", then "30601", and parses that as hex to get 0x30601 =
     * 198145. Any failure keeps DEFAULT_APP_VERSION and is reported: a null version, no digits, or
     * a value above 0x7FFFFFFF, such as "10.10.10" becoming "100100010".
     */
    private int getAPPVersion(Context context) {
        int APP_VERSION = DEFAULT_APP_VERSION;
        String currentVersion = SysUtil.getVersion(context);
        try {
            // 版本号形如"3.6.1 261",取空格前的部分
            String[] arrayOfVersions = currentVersion.split(" ");
            if (arrayOfVersions != null && arrayOfVersions.length > 0) {
                String strAppVersion = arrayOfVersions[0];
                // 把"."替换为"0","3.6.1"---> "30601"
                strAppVersion = strAppVersion.replaceAll("\\.", "0");
                // 去除非数字字符
                strAppVersion = strAppVersion.replaceAll("\\D", "");
                // 把字符串按16进制转换成整型
                APP_VERSION = Integer.parseInt(strAppVersion, 16);
            }

        } catch (Exception e) {
            Log.e("QQBuyLogin", "fail to get APP_VERSION! " + e.getMessage(), e);
            StatService.reportException(context, e);
        }
        return APP_VERSION;
    }

    /**
     * 根据A1或DPWD自动登录
     *
     * @param account 登录账号
     */
    public boolean autoLogin(String account) {
        // Returns false only when a password is required and no A1 is stored. true means a ticket
        // request was issued, not that login succeeded, and that request's return code is dropped.
        Log.d("QQBuyLogin", "autoLogin Account [" + account + "]");
        byte[] A1ByAccount;
        boolean retValue = true;
        if (IsNeedLoginWithPasswd(account)) {
            A1ByAccount = GetA1ByAccount(account);
            if (A1ByAccount != null) {
                Log.d("QQBuyLogin", "login with A1");
                //说明可以用A1登录
                GetStWithA1(account, A1ByAccount);
            } else {
                //没有A1，需要用户输入自己的密码
                Log.d("QQBuyLogin", "need Password, stop autoLogin");
                retValue = false;
            }
        } else {
            Log.d("QQBuyLogin", "login without Password");
            GetStWithoutPasswd(account);
        }
        return retValue;
    }

    /**
     * Asks the SDK first, then overrides a "no password needed" answer when the local signature or
     * its A2 is missing or empty; a "needed" answer is never overridden.
     */
    public Boolean IsNeedLoginWithPasswd(String account) {
        // 对SDK函数返回结果进行容错和扩展处理
        boolean retValue = super.IsNeedLoginWithPasswd(account, APPID);
        // SDK认为不需要密码时，再检查本地签名
        if (!retValue) {
            // 尝试获取本地签名信息
            WUserSigInfo userSigInfo = this.GetLocalSig(account, APPID);
            if (userSigInfo == null ||
                    userSigInfo._A2 == null || userSigInfo._A2.length == 0) {
                // 本地签名为空，或者本地签名中的_A2为空，则认为确实要输入密码
                retValue = true;
            }
        }
        return retValue;
    }

    public byte[] GetA1ByAccount(String account) {
        byte[] ret = super.GetA1ByAccount(account, APPID);
        return ret;
    }

    public int GetStWithPasswd(String account, String password) {
        WUserSigInfo sigInfo = new WUserSigInfo();
        int ret = super.GetStWithPasswd(account, APPID, password, sigInfo, 0);

        // 对SDK函数返回结果进行容错和扩展处理
        if (ret != -1001) {
            String errMsg = "Exception when GetStWithPasswd, code = " + ret;
            ret = handleUnexpectedException(errMsg);
        }
        return ret;
    }

    /**
     * Sends the stored A1 as the password signature, with an empty password string, through the
     * same password call.
     */
    public int GetStWithA1(String account, byte[] A1) {
        WUserSigInfo sigInfo = new WUserSigInfo();
        sigInfo._userPasswdSig = A1;
        int ret = super.GetStWithPasswd(account, APPID, "", sigInfo, 0);

        // 对SDK函数返回结果进行容错和扩展处理
        if (ret != -1001) {
            String errMsg = "Exception when GetStWithPasswd, code = " + ret;
            ret = handleUnexpectedException(errMsg);
        }
        return ret;
    }

    public int GetStWithoutPasswd(String account) {
        WUserSigInfo sigInfo = new WUserSigInfo();
        int ret = super.GetStWithoutPasswd(account, APPID, APPID, sigInfo, 0);

        // 对SDK函数返回结果进行容错和扩展处理
        if (ret != -1001) {
            String errMsg = "Exception when GetStWithoutPasswd, code = " + ret;
            ret = handleUnexpectedException(errMsg);
        }
        return ret;
    }

    public int RefreshPictureData(String account) {
        return super.RefreshPictureData(account, 0);
    }

    /**
     * A null code is sent as an empty byte array, and the bytes use the platform default charset.
     */
    public int CheckPictureAndGetSt(String account, String code) {
        if (code == null) {
            code = "";
        }
        return super.CheckPictureAndGetSt(account, code.getBytes(), new WUserSigInfo(), 0);
    }

    public Boolean ClearUserLoginData(String account) {
        return super.ClearUserLoginData(account, APPID);
    }

    public WUserSigInfo GetLocalSig(String account) {
        return super.GetLocalSig(account, APPID);
    }

    /**
     * handleUnexpectedException also calls this, so a rejected return code cancels the pending
     * request just as an SDK exception does.
     */
    @Override
    public void OnException(Exception e, int exceptionType) {
        super.OnException(e, exceptionType);
        Log.d("QQBuyLogin", String.valueOf(e.getMessage()));

        this.CancelRequest();
        App.getLoginHelper(true);
    }

    private int handleUnexpectedException(String errMsg) {
        OnException(new Exception(errMsg), -1004); // -1004表示未知错误
        return -1004;
    }

}
