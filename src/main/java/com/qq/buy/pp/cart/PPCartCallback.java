/*
 * Hooks notified when the cart selection changes or editing one item's quantity begins.
 */
package com.qq.buy.pp.cart;

public interface PPCartCallback {
	
	void onSelectionChanged();

	void onStartModifyCmdyNum(PPCartJsonResult.PPCartCmdy cmdy);
}
