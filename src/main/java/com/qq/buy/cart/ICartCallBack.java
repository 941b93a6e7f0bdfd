package com.qq.buy.cart;

import com.qq.buy.base.RemoteResult;

public interface ICartCallBack {
	/**
	 * 用于通知UI返回的结果
	 *
	 * @param result
	 *            返回的结果集
	 * @param optType
	 *            用于区分用户操作
	 * @return 页面回调消费事件返回
	 */
	public boolean cartCallBack(RemoteResult result, int optType) ;

	/**
	 * Read on every row bind, so each row follows the current mode.
	 */
	public boolean isEdit();

	/**
	 * 当购物车Edit改动时，回调该方法
	 */
	public boolean modifyCartItemNum(int cartIndex, int cartType, int cartNum);

	/**
	 * 删除购物车商品
	 *
	 * @param isSyn
	 *            是否同步购物车
	 */
	public boolean deleteCartItem(int cartIndex, int cartType, boolean isSyn);

}
