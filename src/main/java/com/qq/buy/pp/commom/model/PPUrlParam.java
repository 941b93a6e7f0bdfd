/*
 * Adds nothing to UrlParam but its own serialVersionUID; the constructor passes the string to
 * UrlParam.
 */
package com.qq.buy.pp.commom.model;

import com.qq.buy.common.model.UrlParam;

/**
 * 拍拍网页跳转参数（title / url），解析同UrlParam。
 */
public class PPUrlParam extends UrlParam {
	public static final long serialVersionUID = 1L;

	public PPUrlParam(String param) {
		super(param);
	}
}
