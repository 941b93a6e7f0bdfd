/*
 * Reads the goods comment list from a JSON response after the JsonResult base parse succeeds.
 * Entries under data.evalPo.evalInfolist become CommentPo objects, and total takes
 * evalPo.totalNum. Any exception during this step makes the method return false and sets error -2,
 * keeping whatever comments were already added.
 */
package com.qq.buy.pp.goods;

import com.qq.buy.common.JsonResult;
import com.qq.buy.goods.po.CommentPo;
import com.qq.buy.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPGoodsCommentsJsonResult extends JsonResult
{
	public List<CommentPo> comments = null;
	public int total = 0;

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);


	/**
	 * 评价JSON数据解析
	 * @param length 1表示只解析第一条评价，其他值表示解析所有的评价数据
	 * @return boolean 解析结束 true， 解析失败 false
	 */
	public boolean parseJsonObj(int length)
	{
		boolean value = true;
		// Set on every call so times print in UTC+8 regardless of the device's time zone.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

		if(super.parseJsonObj())
		{
			try{
				JSONObject dataObj = jsonObj.optJSONObject("data");
				if (dataObj != null)
				{
					// If data is absent, comments stays null and the method still returns true.
					JSONArray cmtArray = dataObj.optJSONObject("evalPo").optJSONArray("evalInfolist");
					if (cmtArray != null)
					{
						total = dataObj.optJSONObject("evalPo").optInt("totalNum");
						int len = cmtArray.length();
						comments = new ArrayList<CommentPo>(len);
						for (int i = 0; i < len; i++)
						{
							JSONObject cmtPoObj = cmtArray.optJSONObject(i);
							if (cmtPoObj != null)
							{
								CommentPo cp = new CommentPo();
								cp.content = cmtPoObj.optString("buyerExplain", "");
								if(StringUtils.isBlank(cp.content))
								{
									cp.content = "好评！";
								}
								cp.nickName = cmtPoObj.optString("buyerNickName", "");
								// buyerEvalTime is in seconds and is scaled to milliseconds; a
								// non-numeric value throws and the parse fails.
								Date date = new Date(Long.parseLong(cmtPoObj.optString("buyerEvalTime","0")) * 1000);
								cp.time = simpleDateFormat.format(date);							
								cp.uin = cmtPoObj.optString("buyerUin", "");						
								cp.picUrl = "http://qlogo3.store.qq.com/qzone/" + cp.uin + "/" + cp.uin +"/50";
								cp.reply = cmtPoObj.optString("sellerExplain", "");
								
								comments.add(cp);
								// With length 1, parsing stops after the first non-null entry;
								// null entries are skipped and do not count.
								if(1 == length)
								{
									break;
								}
							}
						}
					}
				}
        	}catch(Exception e){
        		value = false;	
        		setError(-2);/**-2 解析JSON失败*/
        	}
		}
		else
		{
			value = false;
		}
		return value;
	}

}
