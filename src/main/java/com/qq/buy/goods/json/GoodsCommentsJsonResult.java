/*
 * Builds the comment list from the response's data.comments array once the base class parse
 * succeeds. Each object element becomes a CommentPo holding text fields, a formatted time, a
 * picture address built from the uin, and any reply texts; non-object elements are skipped. Any
 * exception records error -2 and the method returns false.
 */
package com.qq.buy.goods.json;

import com.qq.buy.common.JsonResult;
import com.qq.buy.goods.po.CommentPo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得商品评论集合的响应结果
 */
public class GoodsCommentsJsonResult extends JsonResult {
	
	public List<CommentPo> comments = null;
	/**
	 * Formats comment times to minute precision; its zone is set to GMT+08:00 at the start of
	 * every parse.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	
	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		if (super.parseJsonObj()) {
			try {
				JSONObject dataObj = jsonObj.optJSONObject("data");
				if (dataObj != null) {
					JSONArray cmtArray = dataObj.optJSONArray("comments");
					if (cmtArray != null) {
						int len = cmtArray.length();
						comments = new ArrayList<CommentPo>(len);
						
						for (int i = 0; i < len; i++) {
							JSONObject cmtPoObj = cmtArray.optJSONObject(i);
							if (cmtPoObj != null) {
								CommentPo cp = new CommentPo();
								cp.content = cmtPoObj.optString("content", "");
								cp.virtue = cmtPoObj.optString("virtue", "");
								cp.defect = cmtPoObj.optString("defect", "");
								cp.nickName = cmtPoObj.optString("nickName", "");
									
								// "time" is read as a string of seconds and scaled to
								// milliseconds. A missing value gives "0", which formats as
								// 1970-01-01 08:00 in GMT+08:00. A non-numeric value throws and
								// ends the parse with error -2.
								Date date = new Date(Long.parseLong(cmtPoObj.optString("time", "0")) * 1000);
								cp.time = simpleDateFormat.format(date);
								cp.uin = cmtPoObj.optString("uin", "");
								cp.picUrl = "http://qlogo3.store.qq.com/qzone/" + cp.uin + "/" + cp.uin + "/50";
								
								// replies stays unset when "replys" is absent; reply objects
								// contribute only their content, and non-object entries are
								// skipped.
								JSONArray replyArray = cmtPoObj.optJSONArray("replys");
								if (replyArray != null) {
									int replyLen = replyArray.length();
									List<String> replies = new ArrayList<String>(replyLen);
									for (int j = 0; j < replyLen; j++) {
										JSONObject replyObj = replyArray.optJSONObject(j);
										if (replyObj != null) {
											String replyContent = replyObj.optString("content", "");
											replies.add(replyContent);
										}
									}
									cp.replies = replies;
								}
								
								comments.add(cp);
							}
						}
					}
				}
				result = true;
			} catch (Exception e) {
				setError(-2);
			}
		}
		
		return result;
	}
}
