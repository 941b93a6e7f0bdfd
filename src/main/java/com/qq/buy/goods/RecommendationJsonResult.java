/*
 * Turns the data.item array of a parsed JSON response into RecommendationVo objects. parseJsonObj
 * returns false and leaves recomVoList unset when the base parse fails or when data or item is
 * missing. Otherwise it returns true, possibly with an empty list.
 */
package com.qq.buy.goods;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendationJsonResult extends JsonResult {
    public List<RecommendationVo> recomVoList;

    public boolean parseJsonObj() {
        boolean re = false;
        if (super.parseJsonObj()) {
            JSONObject jsonobj = getJsonObj();
            if (jsonobj == null) {
                return re;
            }
            jsonobj = jsonobj.optJSONObject("data");
            if (jsonobj == null) {
                return re;
            }
            JSONArray jsonarrays = jsonobj.optJSONArray("item");
            if (jsonarrays == null) {
                return re;
            }

            int size = jsonarrays.length();
            recomVoList = new ArrayList<RecommendationVo>(size);
            for (int i = 0; i < size; i++) {
                JSONObject item = jsonarrays.optJSONObject(i);
                // Non-object entries are skipped, and missing fields default to "", 0 and a null
                // image URL, so an entry holding only itemCode "A" yields title "" and price 0.
                if (item == null) {
                    continue;
                }
                String itemCode = item.optString("itemCode", "");
                String title = item.optString("title", "");
                int price = item.optInt("price", 0);
                String imgUrl = item.optString("mainImg120", null);
                
                RecommendationVo rc = new RecommendationVo();
                rc.cmdyItemCode = itemCode;
                rc.cmdyName = title;
                rc.cmdyPrice = price;
                rc.cmdyImageUrl = imgUrl;
                recomVoList.add(rc);
            }

            re = true;
        }
        return re;
    }
}
