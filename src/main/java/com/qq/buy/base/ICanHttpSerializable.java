/*
 * Declares a single method, toHttpUrl, for objects that can render themselves as a URL string.
 */
package com.qq.buy.base;

public interface ICanHttpSerializable {
	
	String toHttpUrl();

}
