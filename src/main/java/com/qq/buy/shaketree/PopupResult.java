/*
 * Parses the reply to one shake. After the base parse it reads data.joinId, data.nextAct and
 * data.gifts. nextAct supplies the next activity and also the user's growth, points, rank and tree
 * statistics, which are written into the UserInfo passed in. The gifts become PopupResultVo
 * records. Any exception is logged and returns false, and fields written before it keep their new
 * values.
 */
package com.qq.buy.shaketree;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupResult extends JsonResult {

	public List<PopupResultVo> popupGifts = new ArrayList<PopupResultVo>();
	public ActVo nextAct;
	public long joinId;

	public boolean alreadyGet = false;

	/**
	 * userInfo and its treeInfo must be non-null, since both are written without checks.
	 */
	public boolean parseJsonObj(UserInfo userInfo) {
		if (super.parseJsonObj()) {
			try {
				JSONObject popupo = jsonObj.optJSONObject("data");
				JSONObject acto = popupo.optJSONObject("nextAct");
				joinId = popupo.optLong("joinId", 0);

				// giftImgs is read before the shakeTimes check, so a missing array fails the parse
				// even when there is no next activity.
				JSONArray jsa = acto.optJSONArray("giftImgs");
				int[] pics = new int[jsa.length()];
				for (int i = 0; i < jsa.length(); i++) {
					pics[i] = jsa.getInt(i);
				}
				// 没有下一个活动
				if (acto.optInt("shakeTimes", 0) == 0) {
					nextAct = null;
				} else {
					// A shakeTimes above zero produces an ActVo built from actId, shakeTimes,
					// giftNums, tips, the image ids and regulationPage.
					nextAct = new ActVo(acto.optInt("actId", 0),
							acto.optInt("shakeTimes", 0),
							acto.optInt("giftNums", 0),
							acto.optString("tips", ""), pics,
							acto.optString("regulationPage", ""));
				}

				// User figures come from the nextAct object rather than from data, with level
				// defaulting to 1 when absent.
				userInfo.level = acto.optInt("growthLevel", 1);
				userInfo.growth = acto.optInt("growthValue", 0);
				userInfo.nextGrowthValue = acto.optInt("nextGrowthValue", 0);
				userInfo.userPoints = acto.optInt("totalGrade", 0);
				userInfo.rank = acto.optLong("rank", 0);			
				userInfo.exchangePointsUnit = acto.optInt("gradeUnit", 0);
				
				
				userInfo.treeInfo.totalUser = acto.optLong("totalUser", 0);
				userInfo.treeInfo.age = acto.optInt("age", 0);
				userInfo.treeInfo.height = acto.optInt("height", 0);
				userInfo.treeInfo.treeLevelName = acto.optString("treeLevelName",
						"");
				userInfo.treeInfo.throughput = acto.optInt("throughput", 0);
				
				JSONArray gifts = popupo.optJSONArray("gifts");
				for (int i = 0; i < gifts.length(); i++) {
					JSONObject json = gifts.getJSONObject(i);

					PopupResultVo prvo = new PopupResultVo(json.optString("id",
							""), json.optString("name", ""), json.optString(
							"showName", ""), json.optString("tip", ""), json
							.optString("imgUrl", ""), json.optString("desc", ""),
							json.optInt("per", 0), json.optInt("type", 0),
							json.optInt("state", 2));
					// Only types 7 and 8 are marked to be shown; every other type has show set to
					// false.
					if (prvo.type == 7 || prvo.type == 8) {
						prvo.show = true;
					} else {
						prvo.show = false;
					}
					popupGifts.add(prvo);
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
