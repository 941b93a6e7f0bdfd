/*
 * Implementers render themselves as URL query parameters of the form x=y&a=c.
 */
package com.qq.buy.common;

/**
 * 对象可以转换成URL参数的（即URL参数组成，x=y&a=c）
 */
public interface UrlParameterSerializable {
	String toQueryString();
}
