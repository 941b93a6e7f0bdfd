package com.qq.buy.tenpay;

/**
 * 统一QQ下单功能 界面的接口.
 */
public interface ITenpay {

	/**
	 * 创建交易单以后要拼接好token调此被调用
	 */
	public boolean goTenpay(String tokenId, String bargainor_id,
			String memoText, boolean isDisplayBcode, String hbs_url,
			String hb_info,int hb_from);

	/**
	 * 回调
	 */
	public boolean tenpayCallBack(String statueCode, String info, String result);

}
