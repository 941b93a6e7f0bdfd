package com.qq.buy.common.ui;

/**
 * Runs each time the quantity of a PlusAndMinus changes.
 */
public interface PlusAndMinusCallback {
	/**
	 * @param num 当前数量
	 */
	public void click(int num);
}
