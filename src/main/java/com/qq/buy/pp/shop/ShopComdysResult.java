/*
 * Parses a JSON response into a list of shop item entries. It runs only after the base class's own
 * parse succeeds, then reads the "items" array inside the "data" object. Each object element
 * becomes a ShopComdyResult that is appended to shopComdysList, with missing keys falling back to
 * empty strings or zero.
 */
package com.qq.buy.pp.shop;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopComdysResult extends JsonResult {
	/**
	 * Filled by parseJsonObj in array order. The parse appends without clearing the list, so
	 * parsing a second time adds the items again.
	 */
	public ArrayList<ShopComdyResult> shopComdysList = new ArrayList<ShopComdyResult>();

    /**
     * Holds one item. Each field is copied from the JSON key of the same name, except
     * cmdyLocation, which comes from "shopAddr". The state field is not read by parseJsonObj and
     * keeps its default of 0.
     */
    public static class ShopComdyResult {
        public String title;
        public String itemId;
        public String image120;
        public String image200;
        public int num;
        public int price;
        public int state; // 商品状态
        /**
         * 商品新旧
         */
        public int newType;
        /**
         * 交易类型
         */
        public int dealType;
        /**
         * 是否推荐商品
         */
        public int isRecommend;
        public int soldNum;//已售出数量
        public int transportPriceType;
        public int sendType;
        public int normalMailPrice;
        public int expressMailPrice;
        public String cmdyLocation;
    }

    @Override
    public boolean parseJsonObj() {
        // The result is true only when the base parse succeeds and "data" holds an "items" array,
        // even an empty one. A missing "data" or "items" gives false.
        boolean ret = false;
        if (super.parseJsonObj()) {
            try {
                JSONObject data = this.jsonObj.optJSONObject("data");
                if (null != data) {
                    JSONArray responseList = data
                            .optJSONArray("items");

                    if (null != responseList) {
                        int len = responseList.length();
                        // optJSONObject returns null for elements that are not objects, so those
                        // are skipped and the list can be shorter than len.
                        for (int i = 0; i < len; i++) {
                            ShopComdyResult shopComdyResult = new ShopComdyResult();
                            JSONObject jsonObj = responseList
                                    .optJSONObject(i);
                            if (jsonObj != null) {
                                shopComdyResult.title = jsonObj.optString("title", "");
                                shopComdyResult.image120 = jsonObj.optString("image120", "");
                                shopComdyResult.image200 = jsonObj.optString("image200", "");
                                shopComdyResult.itemId = jsonObj.optString("itemId", "");
                                shopComdyResult.price = jsonObj.optInt("price",
                                        0);
                                shopComdyResult.num = jsonObj.optInt("num", 0);
                                shopComdyResult.soldNum = jsonObj.optInt("soldNum", 0);
                                shopComdyResult.newType = jsonObj.optInt("newType", 0);
                                shopComdyResult.dealType = jsonObj.optInt("dealType", 0);
                                shopComdyResult.isRecommend = jsonObj.optInt("isRecommend", 0);
                                shopComdyResult.transportPriceType = jsonObj.optInt("transportPriceType", 0);
                                shopComdyResult.sendType = jsonObj.optInt("sendType", 0);
                                shopComdyResult.normalMailPrice = jsonObj.optInt("normalMailPrice", 0);
                                shopComdyResult.expressMailPrice = jsonObj.optInt("expressMailPrice", 0);
                                shopComdyResult.cmdyLocation = jsonObj.optString("shopAddr", "");
                                shopComdysList.add(shopComdyResult);
                            }
                        }
                        ret = true;
                    }
                }
            } catch (Exception e) {
                // Any exception leaves ret false, but items already added before the failure stay
                // in shopComdysList.
                e.printStackTrace();
            }
        }
        return ret;
    }
}
