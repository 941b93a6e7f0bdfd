/*
 * Reads the good-rate value, the comment count and a single sample comment from the response's
 * data object after the base class parse succeeds. Only the first element of comments is used. Any
 * exception records error -2 and returns false.
 */
package com.qq.buy.goods.json;

import com.qq.buy.common.JsonResult;
import com.qq.buy.goods.po.CommentPo;
import com.qq.buy.goods.po.GoodRatePo;
import com.qq.buy.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得商品好评率的响应结果
 */
public class GoodsGoodRateJsonResult extends JsonResult {
	
	public GoodRatePo goodRatePo = new GoodRatePo();
	
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		
		if (super.parseJsonObj()) {
			try {
				JSONObject dataObj = jsonObj.optJSONObject("data");
				if (dataObj != null) {
					goodRatePo.goodRate = dataObj.optInt("rate", 0);
					goodRatePo.totalCount = dataObj.optInt("count", 0);
					JSONArray commentsArray = dataObj.optJSONArray("comments");
					if (commentsArray != null && commentsArray.length() > 0) {
						JSONObject commentPoObj = commentsArray.optJSONObject(0);
						if (commentPoObj != null) {
							CommentPo commentPo = new CommentPo();
							commentPo.nickName = commentPoObj.optString("nickName", "");
							commentPo.content = commentPoObj.optString("content", "");
							commentPo.time = Util.getTimeStr(commentPoObj.optLong("time", 0));
							goodRatePo.commentPo = commentPo;
						}
					}
					
					// Set only when "data" exists; without it the method returns false with no
					// error recorded.
					result = true;
				}
			} catch (Exception e) {
				setError(-2);
			}
		}
		
		return result;
	}
}
