package com.qq.buy.shaketree;

/**
 * Implemented by the activity that hosts ExchangePopup. The popup calls these methods with no null
 * checks, so all of them need a body, even an empty one.
 */
public interface ExchangePopupCallBack {
	
	/**
	 * 兑了以后减去相应的个数
	 * @param minusCount
	 */
	public void minusAlreadyExchange(int minusCount);
	
	/**
	 * 弹出网络错误的对话框
	 */
	public void showNetworkErrDialog();
	
	/**
	 * 生成兑换摇树机会的URL
	 * @param exchangeUnit
	 * @return
	 */
	public String generateUrl(int exchangeUnit);
	
	/**
	 * 每次关闭popup的时候调用activity中的方法 ------必须实现的功能
	 */
	public void essentialReinitialTree();
	
	/**
	 * 仅在有成功兑树过程中的才需要调用，activity中的方法 ------非必须实现的功能
	 */
	public void optionalReinitialTree();
	
	/**
	 * 跳转购物页面时需要结束摇树activity
	 */
	public void finishShakeTreeActivity();
}
