/*
 * Holds one public static int counter that starts at zero.
 */
package com.qq.buy.util;

public class CartCounter {
	public static int count = 0;
}
