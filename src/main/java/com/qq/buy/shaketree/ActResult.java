/*
 * Parses the activity response once the base JSON check succeeds: reads the "data" object, writes
 * growth, points, rank and tree figures into the given UserInfo in place, and builds an ActVo from
 * the gift count and gift image ids. Returns true only when the base parse succeeded, nothing
 * threw, and the gift count fits the image list.
 */
package com.qq.buy.shaketree;

import com.qq.buy.common.JsonResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActResult extends JsonResult{

	public ActVo act = null;
	
	public boolean parseJsonObj(UserInfo userInfo){
		boolean isParseSucc = super.parseJsonObj();

		if(isParseSucc){
			try{
				// A missing "data" object makes the next line throw, and the catch turns that into
				// false.
				JSONObject actJson = jsonObj.optJSONObject("data");
				
				JSONArray picArray = actJson.optJSONArray("giftImgs");
				int[] pics = null;
				// Arrays of six or more ids are copied. A shorter or missing array is replaced by
				// ids 0 to 5, so four ids from the server become six defaults.
				if(picArray != null && picArray.length()>5){  // 默认最少6张，没有兼容数量<6的情况
					pics = new int[picArray.length()];
					for(int i=0; i<picArray.length(); i++){
						pics[i] = picArray.getInt(i);
					}
				}else{	//界面的礼品有左右滑动的动画，所以必须要有默认值数组
					pics = new int[]{0,1,2,3,4,5};
				}
				
				// Counts below 2, such as 0 or 1, are raised to 2.
				int giftNums = actJson.optInt("giftNums",2);	//默认2，最小为2
				if(giftNums < 2){
					giftNums = 2;
				}
				
				//以下解析的字段必须要有默认值
				userInfo.level = actJson.optInt("growthLevel", 1);	//默认值最小就是1
				userInfo.growth = actJson.optInt("growthValue", 0);
				userInfo.nextGrowthValue = actJson.optInt("nextGrowthValue", 0);
				userInfo.userPoints = actJson.optInt("totalGrade", 0);
				userInfo.maxExchangeTimes = actJson.optInt("maxExTimes", 0);
				userInfo.rank = actJson.optLong("rank", 0);
				userInfo.exchangePointsUnit = actJson.optInt("gradeUnit",0);
				userInfo.treeInfo.totalUser = actJson.optLong("totalUser", 0);
				userInfo.treeInfo.age = actJson.optInt("age", 0);
				userInfo.treeInfo.height = actJson.optInt("height", 0);
				userInfo.treeInfo.treeLevelName = actJson.optString("treeLevelName", "");
				userInfo.treeInfo.throughput = actJson.optInt("throughput", 0);
				
				// UserInfo and act are already set when the final size check fails. For example,
				// giftNums 8 against the six default ids returns false.
				act = new ActVo(
						actJson.optInt("actId", 0),
						actJson.optInt("shakeTimes", 0),
						giftNums,
						actJson.optString("tips", ""),
						pics,
                        actJson.optString("regulationPage", "")
						);
				//礼品个数不能超过礼品图片的个数
				isParseSucc = giftNums <= pics.length;
			}catch (Exception e) {
				isParseSucc = false;
				e.printStackTrace();
			}
		}
		return isParseSucc;
	}
}
