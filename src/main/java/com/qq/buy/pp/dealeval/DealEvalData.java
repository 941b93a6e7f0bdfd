/*
 * Holds the buyer's choices on the evaluation page, passed between the page and its background
 * submit task.
 */
package com.qq.buy.pp.dealeval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 该类保存用户在评价页做的选择，在页面与新线程间传递
 *
 */
public class DealEvalData {

	/**
	 * 该类保存用户在单品评价时做的选择
	 *
	 */
	public static class ComdyEvalData {
		public String dealSubCode = ""; //单品交易号
		public int evalLevel = 0;  //评价等级：0=好评 1=中评 2=差评
		public boolean[] badEvalReason = new boolean[DealEvalDetailView.REASON_NUM]; //差评原因
		public Map<Integer, String> evalRditText = new HashMap<Integer, String>();  //各等级评语（回选）
	}
	
	/**
	 * Shop scores keyed by category 0 to 2, where 0 means not yet rated.
	 */
	public Map<Integer, Integer> shopData = new HashMap<Integer, Integer>();
	public List<ComdyEvalData> comdyDataList = new ArrayList<ComdyEvalData>();
}
