/*
 * Parses a paged list of deals from the inherited JSON response. parseJsonObj runs after a
 * successful base parse and reads the paging counters from "data". It then walks "data.dealList",
 * building a PPDeal for each entry. Each PPDeal also gets a DealCmdy for every entry of its own
 * "itemList". Any exception during these reads makes the parse return false with error -2.
 */
package com.qq.buy.pp.main.my;

import com.qq.buy.common.JsonResult;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers read countTotal, pageIndex, pageTotal and dealList after parseJsonObj returns true.
 */
public class QueryPPDealListResult extends JsonResult {
    /**
     * The three paging counters are copied as given by the response; none of them is computed from
     * dealList.
     */
    public int countTotal;
    public int pageIndex;
    public int pageTotal;
    public List<PPDeal> dealList;

    public QueryPPDealListResult() {
        countTotal = 0;
        pageIndex = 0;
        pageTotal = 0;
        // dealList is created once here and only appended to, so repeated parses accumulate deals.
        dealList = new LinkedList<PPDeal>();
    }

    /**
     * Returns false if the base parse fails, or if any read throws. A failure partway through
     * leaves the counters and any deals already added in place.
     */
    @Override
    public boolean parseJsonObj() {
        if (!super.parseJsonObj()) {
            return false;
        }

        try {
            // A missing "data" object gives null, so the counter read below throws and the catch
            // reports error -2.
            JSONObject dataObj = jsonObj.optJSONObject("data");
            countTotal = dataObj.optInt("countTotal", 0);
            pageIndex = dataObj.optInt("pageIndex", 0);
            pageTotal = dataObj.optInt("pageTotal", 0);

            PPDeal dealInfo;
            // The array is not checked for null, so an absent "dealList" fails the whole parse. An
            // empty array succeeds with no deals.
            JSONArray dealListJson = dataObj.optJSONArray("dealList");

            int dealLen = dealListJson.length();
            JSONObject dealObj;
            for (int i = 0; i < dealLen; i++) {
                dealInfo = new PPDeal();

                // A non-object element yields null and the next read throws, so one bad deal entry
                // fails the entire parse.
                dealObj = dealListJson.optJSONObject(i);
                dealInfo.dealCode = dealObj.optString("dealCode", "");
                dealInfo.sellerName = dealObj.optString("sellerName", "");
                dealInfo.sellerUin = dealObj.optLong("sellerUin", 0L);
                dealInfo.dealFlag = dealObj.optString("dealFlag", "");
                dealInfo.dealState = dealObj.optString("dealState", "");
                dealInfo.dealStateDesc = dealObj.optString("dealStateDesc", "");
                // Unlike the detail result, freight and totalCash are kept here as strings, so a
                // numeric value is stored as its text.
                dealInfo.freight = dealObj.optString("freight", "");
                dealInfo.transportType = dealObj.optString("transportType", "");
                dealInfo.totalFee = dealObj.optInt("totalFee", 0);
                dealInfo.totalCash = dealObj.optString("totalCash", "");
                dealInfo.createTime = dealObj.optString("createTime", "");
                dealInfo.lastUpdateTime = dealObj.optString("lastUpdateTime", "");
                dealInfo.availableAction = dealObj.optString("availableAction", "");
                dealInfo.dealRateState = dealObj.optString("dealRateState", "");
                dealInfo.dealRateStateDesc = dealObj.optString("dealRateStateDesc", "");

                DealCmdy item;
                List<DealCmdy> itemList = dealInfo.itemList;
                // Each deal must carry an "itemList" array; if it is missing, length() throws and
                // the whole list parse fails.
                JSONArray itemListJson = dealObj.optJSONArray("itemList");

                int itemLen = itemListJson.length();
                JSONObject itemObj;
                for (int j = 0; j < itemLen; j++) {
                    item = new DealCmdy();

                    itemObj = itemListJson.optJSONObject(j);
                    item.itemCode = itemObj.optString("itemCode", "");
                    item.itemCodeHistory = itemObj.optString("itemCodeHistory", "");
                    item.stockLocalCode = itemObj.optString("stockLocalCode", "");
                    item.stockAttr = itemObj.optString("stockAttr", "");
                    item.itemName = itemObj.optString("itemName", "");
                    item.itemPic80 = itemObj.optString("itemPic80", "");
                    // itemRetailPrice is read as int here to fit the int field of DealCmdy.
                    item.itemRetailPrice = itemObj.optInt("itemRetailPrice", 0);
                    item.itemDealPrice = itemObj.optInt("itemDealPrice", 0);
                    item.itemAdjustPrice = itemObj.optLong("itemAdjustPrice", 0L);
                    item.itemDealCount = itemObj.optLong("itemDealCount", 0L);
                    item.itemFlag = itemObj.optString("itemFlag", "");
                    item.refundState = itemObj.optString("refundState", "");
                    item.refundStateDesc = itemObj.optString("refundStateDesc", "");
                    item.availableAction = itemObj.optString("availableAction", "");
                    item.itemDiscountFee = itemObj.optLong("itemDiscountFee", 0L);
                    item.dealSubCode = itemObj.optString("dealSubCode", "");
                    item.itemDealState = itemObj.optString("itemDealState", "");
                    item.itemDealStateDesc = itemObj.optString("itemDealStateDesc", "");

                    itemList.add(item);
                }

                // A deal is added only after all its items are read, so a deal whose items throw
                // is never appended.
                dealList.add(dealInfo);
            }
        } catch (Exception ex) {
            // -2 is the same failure code used by the other result classes in this package.
            this.setError(-2);
            return false;
        }

        return true;
    }


    /**
     * Summary of one deal in the list, with "" and 0 defaults for absent keys.
     */
    public static class PPDeal {
        public String dealCode = "";
        public String sellerName = "";
        public long sellerUin;
        public String dealFlag = "";
        public String dealState = "";
        public String dealStateDesc = "";
        public String freight = "";
        public String transportType = "";
        public int totalFee = 0;
        public String totalCash = "";
        public String createTime = "";
        public String lastUpdateTime = "";
        public String availableAction = "";
        public String dealRateState = "";
        public String dealRateStateDesc = "";
        public List<DealCmdy> itemList;


        /**
         * Each deal gets its own item list, filled in JSON array order by parseJsonObj.
         */
        public PPDeal() {
            itemList = new LinkedList<DealCmdy>();
        }
    }

    /**
     * One item within a listed deal. It differs from the detail item only in holding
     * itemRetailPrice as an int.
     */
    public static class DealCmdy {
        public String itemCode = "";
        public String itemCodeHistory = "";
        public String stockLocalCode = "";
        public String stockAttr = "";
        public String itemName = "";
        public String itemPic80 = "";
        public int itemRetailPrice;
        public int itemDealPrice;
        public long itemAdjustPrice;
        public long itemDealCount;
        public String itemFlag = "";
        public String refundState = "";
        public String refundStateDesc = "";
        public String availableAction = "";
        public long itemDiscountFee;
        public String dealSubCode = "";
        public String itemDealState = "";
        public String itemDealStateDesc = "";
    }

}
