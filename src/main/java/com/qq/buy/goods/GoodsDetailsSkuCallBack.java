package com.qq.buy.goods;

/**
 * 规格选择回调
 */
public interface GoodsDetailsSkuCallBack {

	/**
	 * 处理规格选择变化
	 */
	public void handler();
	
	/**
	 * 刷新
	 */
	public void refresh(String skuSummary);
	
	/**
	 * 返回所选省份
	 */
	public void getProvice(String provice);
}
