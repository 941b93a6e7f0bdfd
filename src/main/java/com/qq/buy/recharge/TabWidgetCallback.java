/*
 * Receives the view id of the tab TabWidget just selected.
 */
package com.qq.buy.recharge;

public interface TabWidgetCallback {
	
	void getTabId(int id);

}
