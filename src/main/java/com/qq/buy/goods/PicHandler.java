package com.qq.buy.goods;

/**
 * Called by TShowBar when the image that is already selected is tapped; position is the gallery
 * index.
 */
public interface PicHandler {

	/**
	 * 通过点击添加到弹出到相像
	 * @param position 相像的id
	 */
	public void showPic(int position);
}
