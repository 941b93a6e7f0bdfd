/*
 * Mutable holder passed through one remote call. retCode and errMsg start as 0 and "", and
 * toString leaves out the JSON body.
 */
package com.qq.buy.base;

import org.json.JSONObject;

/**
 * 远程调用结果（RemoteStub.processHttpWork填写）
 */
public class RemoteResult {

	/** 返回码，0为成功 */
	public int retCode = 0;

	/** 错误信息 */
	public String errMsg = "";

	/** 调用类型，由调用者指定（如100为支付） */
	private int type;

	/** 返回的整个json */
	private JSONObject datas;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public JSONObject getDatas() {
		return datas;
	}

	public void setDatas(JSONObject datas) {
		this.datas = datas;
	}

	@Override
	public String toString() {
		return "type=" + type + ", retCode=" + retCode + ", errMsg=" + errMsg;
	}
}
