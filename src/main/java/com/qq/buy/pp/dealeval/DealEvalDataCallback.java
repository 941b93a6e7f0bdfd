/*
 * Read and write access to the evaluation page's shared choices, implemented by the page and given
 * to its star and detail views.
 */
package com.qq.buy.pp.dealeval;

/**
 * 该类定义对评价页选择信息的读写
 *
 */
public interface DealEvalDataCallback {

	public DealEvalData getData();
	public void writeShopData(int cat, int starNum);
	public void writeComdyReasonData(int position, int index, boolean value);
	public void writeComdyEvalLevel(int position, int evalLevel);
	public void writeEvalEditText(int position, String text);
	public void checkSubmitEvalBtn();
}
