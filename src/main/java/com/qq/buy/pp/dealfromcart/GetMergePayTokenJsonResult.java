/*
 * Parses the reply to a merge-pay token request into a MergePayToken holding the pay token, the t
 * value, the pay type, and the URLs and parameters used by the plugin or H5 pay flows.
 * parseJsonObj first lets the base class parse and requires errCode 0, then reads the "data"
 * object. getToken returns the result, which stays null if no successful data object has been read
 * yet.
 */
package com.qq.buy.pp.dealfromcart;

import com.qq.buy.common.JsonResult;
import com.qq.buy.util.StringUtils;

import org.json.JSONObject;

/**
 * 获取合并支付token的返回结果
 */
public class GetMergePayTokenJsonResult extends JsonResult {

    public static class MergePayToken{
        /**
         * 0-自动选择(根据情况选择使用安全组件或者是h5支付流程),1-使用安全组件 2-使用h5支付流程
         */
        public static final int PAY_TYPE_AUTO_CHOOSE = 0;
        public static final int PAY_TYPE_USE_PLUGIN = 1;
        public static final int PAY_TYPE_USE_H5 = 2;
        /**
         * 支付时的真实token,用于支付时提交数据
         */
        public String token;
        /**
         * 获取合并支付token时用的t
         */
        public String t;
        /**
         * 使用安全组件完成付款时，需传的参数
         */
        public String bargainorId;

        /**
         * 使用安全组件完成付款时，成功后跳转URL
         */
        public String successCallbackUrl;

        /**
         * 使用安全组件完成付款时，后台返回的URL地址
         */
        public String tenPayUrl;

        /**
         * 使用H5支付时，后台提供的H5支付地址
         */
        public String h5PayUrl;

        /**
         * 支付类型
         */
        public int payType;
    }

    private MergePayToken mToken;


    @Override
    public boolean parseJsonObj() {
        boolean result = true;
        // Fails when the base parse fails or the server reports a nonzero errCode, and mToken is
        // then left as it was.
        if (super.parseJsonObj() && errCode == 0) {
            JSONObject objData = getJsonObj().optJSONObject("data");
            if (objData != null) {
                mToken = new MergePayToken();
                // The URL and bargainor fields default to null rather than an empty string, so the
                // blank checks below can tell when they are missing.
                mToken.bargainorId = objData.optString("bargainorId", null);
                mToken.successCallbackUrl = objData.optString("callbackUrl", null);
                mToken.h5PayUrl = objData.optString("h5PayUrl", null);
                mToken.tenPayUrl = objData.optString("tenPayUrl", null);
                // A missing token becomes an empty string and a missing t becomes "1".
                mToken.token = objData.optString("token","");
                mToken.t = objData.optString("t","1");
                mToken.payType = objData.optInt("pt", 2);//默认使用H5流程
                // Only the H5 flow is checked. With pt 2, which is also the default when pt is
                // absent, both h5PayUrl and callbackUrl must be non-blank, or false is returned.
                // mToken is still set and can still be read through getToken.
                if(MergePayToken.PAY_TYPE_USE_H5 == mToken.payType) {
                    if (StringUtils.isBlank(mToken.h5PayUrl) || StringUtils.isBlank(mToken.successCallbackUrl)) {
                        result = false;
                    }
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public MergePayToken getToken(){
        return mToken;
    }
}
