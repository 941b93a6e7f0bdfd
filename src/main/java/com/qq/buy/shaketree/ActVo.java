/*
 * Holds one activity's id, shake count, gift count, tip text, gift image ids and rules page, as
 * filled by ActResult. The constructor stores each argument unchanged.
 */
package com.qq.buy.shaketree;

public class ActVo {
	
	public int actId;
	/**
	 * 摇树获取pm的次数
	 */
	public int shakeTimes;
	/**
	 * 产生的礼品个数
	 */
	public int giftNums;
	/**
	 * 小提示信息
	 */
	public String tips;
	/**
	 * 礼品的ID
	 */
	public int[] giftImgs;

	public String regulationPage;

	public ActVo(int actId,int shakeTimes, int giftNums, String tips, int[] giftImgs, String regulationPage){
		this.actId = actId;
		this.shakeTimes = shakeTimes;
		this.giftNums = giftNums;
		this.tips = tips;
		this.giftImgs = giftImgs;
		this.regulationPage = regulationPage;

	}
}
