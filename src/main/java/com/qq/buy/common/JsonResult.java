/*
 * Base holder for a server JSON reply: a caller sets the JSONObject, calls parseJsonObj, then
 * reads isSucceed and the error fields. The shared parse reads dtag, retCode and errCode, and
 * reads msg only when errCode is nonzero. setError records client-side codes and attaches a fixed
 * text for the four negative codes. Subclasses may override parseJsonObj to read more fields and
 * can call the final parseJsonObjCommon for the shared part.
 */
package com.qq.buy.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonResult {

    /**
     * 一般错误.
     */
    public final static int ERR_GENERAL = -1;

    /**
     * JSON解析错误.
     */
    public final static int ERR_JSON_PARSE_FAILED = -2;

    /**
     * HTTP连接超时.
     */
    public final static int ERR_CONNECT_TIMEOUT = -3;

    /**
     * HTTP读取超时.
     */
    public final static int ERR_READ_TIMEOUT = -4;

    private static final Map<Integer, String> errMap = new HashMap<Integer, String>();

    static {
        errMap.put(ERR_GENERAL, "客户侧一般错误");
        errMap.put(ERR_JSON_PARSE_FAILED, "JSON解析错误");
        errMap.put(ERR_CONNECT_TIMEOUT, "HTTP连接超时");
        errMap.put(ERR_READ_TIMEOUT, "HTTP读取超时");
    }

    protected JSONObject jsonObj = null;// 获取jsonObj主体

    /**
     * Starts at ERR_GENERAL, so a result that was never parsed, or had a null jsonObj, makes
     * isSucceed return false.
     */
    public int errCode = ERR_GENERAL;// 错误代码

    public int retCode = 0;// 返回代码

    public String errMsg = null;// 错误信息

    public String dtag = null;// 错误dtag

    public String errMsg2 = null;// json中的错误信息

    /**
     * 解析json，子类可覆盖.
     */
    public boolean parseJsonObj() {
        return (parseJsonObjCommon());
    }

    /**
     * 根据传入的json解析出错误码和错误信息
     * 
     * @return boolean
     */
    protected final boolean parseJsonObjCommon() {
        boolean ret = false;
        // With no jsonObj the method returns false and leaves every field at its default.
        if (this.jsonObj != null) {
            try {
                dtag = this.jsonObj.optString("dtag", "");
                retCode = this.jsonObj.optInt("retCode", 0);
                // A missing errCode key reads as 0 and counts as success; a value such as 5 marks
                // failure and triggers the msg lookup.
                errCode = this.jsonObj.optInt("errCode", 0);
                if (errCode != 0) {
                    errMsg2 = this.jsonObj.optString("msg", "");
                }
                ret = true;
            } catch (Exception ex) {
                setError(ERR_JSON_PARSE_FAILED);
            }
        }
        return (ret);
    }

    /**
     * 设置错误码和一般错误描述信息.
     */
    public final void setError(int eCode) {
        this.errCode = eCode;
        // For code 0 or an unmapped code such as 1005, errMsg keeps its previous value; only -1
        // through -4 set a text.
        if (eCode != 0) {
            String m = errMap.get(eCode);
            if (null != m) {
                this.errMsg = m;
            }
        }
    }

    /**
     * 是否成功.
     * 
     * @return boolean
     */
    public final boolean isSucceed() {
        return this.errCode == 0;
    }

    /**
     * @return the jsonObj
     */
    public JSONObject getJsonObj() {
        return jsonObj;
    }

    /**
     * @param jsonObj the jsonObj to set
     */
    public void setJsonObj(JSONObject jsonObj) {
        this.jsonObj = jsonObj;
    }

}
