/*
 * Holds a JSON response and the fields all responses share. Subclasses set jsonObj, override
 * parseJsonObj for their own items and call parseJsonObjCommon from it. isSucceed and
 * isCacheAvailable then read errCode.
 */
package com.qq.buy.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON处理基类
 */
public class TemplateJsonResult
{
	/**
	 * Holds messages only for the four negative system codes; setError looks them up.
	 */
	private final static Map<Integer, String> errMap = new HashMap<Integer, String>();
	
	/** 系统错误码定义:大于0(正的),业务错误码,每个业务定义自己的具体含义; 小于0(负的),系统错误码,固定以下的;等于0,没任何错误;*/
	public final static int ERR_GENERAL = -1; 
	public final static int ERR_JSON_PARSE_FAILED = -2; 
	public final static int ERR_CONNECT_TIMEOUT = -3;
	public final static int ERR_READ_TIMEOUT = -4;
	
	/** 错误码2：缓存可用，请调用isCacheAvailable*/
	public final static int CACHE_AVAILABLE = 2;
	
	static {
		errMap.put(ERR_GENERAL, "客户侧一般错误");
		errMap.put(ERR_JSON_PARSE_FAILED, "JSON解析错误");
		errMap.put(ERR_CONNECT_TIMEOUT, "HTTP连接超时");
		errMap.put(ERR_READ_TIMEOUT, "HTTP读取超时");
	}
	
	protected JSONObject jsonObj = null;
	
	/**
	 * Starts at -1, so a result that is never parsed reports failure.
	 */
	public int errCode = ERR_GENERAL; // 返回码，0为请求成功，非0为错误
	public int retCode = 0; 
	
	public String errMsg = null;
	public String lastModifyTime = null;
	public int ver = 0;
	
    /**
	 * 解析JsonObj成员，具体的Result子类可重写该方法以自己的JSON数据项进行自定义解析，但一定别忘调用一下parseJsonObjCommon
	 */
	public boolean parseJsonObj() {
		return parseJsonObjCommon();
	}
	
	/**
	 * 解析jsonObj中的通用定义的项，子类的parseJsonObj可以调用该方法
	 */
	protected final boolean parseJsonObjCommon() {
		// Returns false only when jsonObj is null, leaving errCode unchanged. A response without
		// an errCode key counts as success, because the default is 0.
		boolean bRet = false;
		
		if (jsonObj!=null)
		{
			try {
				errCode = jsonObj.optInt("errCode", 0);
				errMsg = jsonObj.optString("errMsg", "");
				lastModifyTime = jsonObj.optString("lastModifyTime", "");
				ver = jsonObj.optInt("ver", 0);												
				bRet = true;
			} catch (Exception e) {
				setError(ERR_JSON_PARSE_FAILED);
			}
		}
		
		return bRet;
	}

	public final void setError(int errCode) {
		this.errCode = errCode;
		
		// Codes without a table entry, such as business codes or CACHE_AVAILABLE, keep the current
		// errMsg.
		if (errCode!=0) {
			String temp = errMap.get(errCode);
			if (temp!=null) {
				this.errMsg = temp;
			}
		}
	}
	
	/**
	 * 系统调用是否已成功
	 */
	public final boolean isSucceed() {
		return (errCode == 0);
	}
	
	public final boolean isCacheAvailable() {
	    return (errCode == CACHE_AVAILABLE);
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
