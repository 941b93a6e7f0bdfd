/*
 * Exposes V2HtmlParam's title and url fields through getters; all parsing happens in the
 * superclass constructor.
 */
package com.qq.buy.common.model;

import com.qq.buy.v2.common.model.V2HtmlParam;

/**
 * 网页参数对象（title / url），参数串形如 "title=xx&url=http://..." 或 "url=http://..."，
 * 解析同V2HtmlParam。
 */
public class UrlParam extends V2HtmlParam {
	public static final long serialVersionUID = 1L;

	public UrlParam(String param) {
		super(param);
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
