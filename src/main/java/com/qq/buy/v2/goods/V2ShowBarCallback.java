/*
 * Called with the new zero-based page index when V2ShowBar's page changes.
 */
package com.qq.buy.v2.goods;

public interface V2ShowBarCallback {

	public void onIndicateTextChanged(int currentNum);

}
