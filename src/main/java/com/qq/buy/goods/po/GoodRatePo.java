/*
 * Holds an item's good-rate figure, the total count, and one comment that is null until assigned.
 */
package com.qq.buy.goods.po;

public class GoodRatePo {
	public int goodRate;

	public int totalCount;
	
	/**
	 * 评论对象
	 */
	public CommentPo commentPo;
	
	public GoodRatePo() {
		commentPo = null;
	}
}
