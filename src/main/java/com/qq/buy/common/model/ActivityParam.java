/*
 * Serializable pair of strings set only by the constructor, with no getters.
 */
package com.qq.buy.common.model;

import java.io.Serializable;

/**
 * 活动参数对象（banner的类型及其参数串）
 */
public class ActivityParam implements Serializable {
	public static final long serialVersionUID = 1L;
	private String type = "";
	private String params = "";

	public ActivityParam(String type, String params) {
		this.type = type;
		this.params = params;
	}
}
