package com.qq.buy.common.ui;

/**
 * Runs after a dialog pick, setData, setItemSelected or setItemSelectedByIndex.
 */
public interface SpinnerPlusCallback {
	/**
	 * 该方法在通过弹出框选择了某项后，或者setData方法调用后发生
	 * @param selectedItem 所选项
	 */
	public void handler(String selectedItem);
}
