/*
 * Receives the four menu actions that FloatMore forwards from its entries.
 */
package com.qq.buy.shaketree;

public interface FloatMoreCallback {

	/**
	 * 规则
	 */
	public void rules();

	/**
	 * 获奖记录
	 */
	public void record();

	/**
	 * 奖品说明
	 */
	public void explain();

	/**
	 * 分享活动
	 */
	public void share();
}
