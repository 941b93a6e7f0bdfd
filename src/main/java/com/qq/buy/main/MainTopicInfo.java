/*
 * Parses the home-page topic JSON. The top-level object's "data" member gives layout, titleSrc and
 * an "items" array. Each array element is wrapped in a MainTopicItemInfo and parsed, and it is
 * kept only if parsing succeeds and isSucceed() is true. Missing fields fall back to "" or 0.
 */
package com.qq.buy.main;

import com.qq.buy.common.TemplateJsonResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主页专题JSON数据实体类
 * 
 */
public class MainTopicInfo extends TemplateJsonResult implements Serializable {
    /**
     * parseJsonObj appends to this list and never clears it.
     */
    public List<MainTopicItemInfo> Items = new ArrayList<MainTopicInfo.MainTopicItemInfo>();
    public int layout;
    public String titleSrc;

    /**
     * A non-static inner class, so instances are created through an enclosing MainTopicInfo, as
     * parseJsonObj does.
     */
    public class MainTopicItemInfo extends TemplateJsonResult implements Serializable {
        // 评论数
        public int commentCount;
        // 点击上报数据
        public String dap;
        // 专题描述信息
        public String favorTitle;
        // 专题图片地址
        public String imgsrc;
        // 商品编号
        public String itemCode;
        // 商品名称
        public String itemName;
        // 商品价格
        public int price;
        // 卖家编号
        public String sellerUin;
        // 是否商品
        public int isAsset;

        @Override
        public boolean parseJsonObj() {
            boolean isOk = false;
            // If jsonObj is null after a successful base parse, this still returns true, with
            // every field left at its default.
            if (super.parseJsonObj() && isSucceed()) {
                JSONObject json = jsonObj;
                if (json != null) {
                    favorTitle = json.optString("favorTitle", "");
                    imgsrc = json.optString("imgsrc", "");
                    itemCode = json.optString("itemCode", "");
                    itemName = json.optString("itemName", "");
                    price = json.optInt("price", 0);
                    sellerUin = json.optString("sellerUin", "");
                    isAsset = json.optInt("isAsset", 0);
                    commentCount = json.optInt("commentCount", 0);
                    dap = json.optString("dap", "");
                }
                // isOk is set even when jsonObj was null.
                isOk = true;
            }
            return isOk;
        }
    }

    @Override
    public boolean parseJsonObj() {
        boolean isOk = false;
        if (super.parseJsonObj() && isSucceed()) {
            JSONObject json = jsonObj;
            if (json != null) {
                // From here on, json points at the "data" object. If "data" is absent, the method
                // returns false.
                json = json.optJSONObject("data");
                if (json != null) {
                    layout = json.optInt("layout", 0);
                    titleSrc = json.optString("titleSrc", "");
                    JSONArray jsonArray = json.optJSONArray("items");
                    if (jsonArray != null) {
                        int jsonArrayLen = jsonArray.length();
                        for (int i = 0; i < jsonArrayLen; i++) {
                            JSONObject itemjason = jsonArray.optJSONObject(i);
                            if (json != null) {
                                MainTopicItemInfo itemInfo = new MainTopicItemInfo();
                                // The item parses the array element that was handed to it, not the
                                // outer object.
                                itemInfo.setJsonObj(itemjason);
                                boolean isOkItem = itemInfo.parseJsonObj();
                                // Entries that fail to parse or report no success are dropped
                                // silently, so Items can be shorter than the array.
                                if (isOkItem && itemInfo.isSucceed()) {
                                    Items.add(itemInfo);
                                }
                            }
                        }
                    }
                    // Reaching "data" is enough for success, even when "items" is missing or every
                    // entry was rejected.
                    isOk = true;
                }
            }
        }
        return isOk;
    }

}
