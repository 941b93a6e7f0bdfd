/*
 * Turns the inherited JSON response into one deal's detail record and its list of line items.
 * parseJsonObj first defers to the base class and stops if that reports failure. Otherwise it
 * copies each field of the "data" object into dealDetailInfo, then builds one DealCmdyInfo per
 * entry of "data.itemList" and appends it. A key that is absent takes the default given to its opt
 * call. Any exception while reading turns the whole parse into a failure with error -2.
 */
package com.qq.buy.pp.main.my;

import com.qq.buy.common.JsonResult;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the parsed detail of a single deal; callers read the public dealDetailInfo after
 * parseJsonObj returns true.
 */
public class QueryPPDealDetailResult extends JsonResult {
    /**
     * Created in the constructor, so it is never null. parseJsonObj fills it in place rather than
     * replacing it.
     */
    public DealDetailInfo dealDetailInfo;


    public QueryPPDealDetailResult() {
        dealDetailInfo = new DealDetailInfo();
    }

    /**
     * Returns true only if the base parse succeeded and every read below ran without an exception.
     * A false from this method does not clear fields already assigned, so a partly filled
     * dealDetailInfo can remain.
     */
    @Override
    public boolean parseJsonObj() {
        // The base parse must succeed before jsonObj is read here; if it fails, its result is
        // passed on and nothing is copied.
        if (!super.parseJsonObj()) {
            return false;
        }

        try {
            // optJSONObject returns null when "data" is missing or is not an object. The next line
            // then throws a NullPointerException, which the catch turns into error -2.
            JSONObject dataObj = jsonObj.optJSONObject("data");

            // Each optString returns the given "" when the key is absent, so the string fields
            // never end up null from this code. A non-string value is stored as its text.
            dealDetailInfo.buyerName = dataObj.optString("buyerName", "");
            // The numeric reads default to 0 when the key is absent, so a 0 here cannot be told
            // apart from a missing field.
            dealDetailInfo.buyerUin = dataObj.optLong("buyerUin", 0L);
            dealDetailInfo.buyerRemark = dataObj.optString("buyerRemark", "");
            dealDetailInfo.dealCode = dataObj.optString("dealCode", "");
            dealDetailInfo.dealDesc = dataObj.optString("dealDesc", "");
            dealDetailInfo.dealNoteType = dataObj.optString("dealNoteType", "");
            dealDetailInfo.dealNote = dataObj.optString("dealNote", "");
            dealDetailInfo.dealState = dataObj.optString("dealState", "");
            dealDetailInfo.dealStateDesc = dataObj.optString("dealStateDesc", "");
            dealDetailInfo.dealType = dataObj.optString("dealType", "");
            dealDetailInfo.dealTypeDesc = dataObj.optString("dealTypeDesc", "");
            dealDetailInfo.dealPayType = dataObj.optString("dealPayType", "");
            dealDetailInfo.dealPayTypeDesc = dataObj.optString("dealPayTypeDesc", "");
            dealDetailInfo.dealRateState = dataObj.optString("dealRateState", "");
            dealDetailInfo.dealRateStateDesc = dataObj.optString("dealRateStateDesc", "");
            dealDetailInfo.createTime = dataObj.optString("createTime", "");
            dealDetailInfo.dealEndTime = dataObj.optString("dealEndTime", "");
            dealDetailInfo.lastUpdateTime = dataObj.optString("lastUpdateTime", "");
            dealDetailInfo.payTime = dataObj.optString("payTime", "");
            dealDetailInfo.payReturnTime = dataObj.optString("payReturnTime", "");
            dealDetailInfo.recvfeeReturnTime = dataObj.optString("recvfeeReturnTime", "");
            dealDetailInfo.recvfeeTime = dataObj.optString("recvfeeTime", "");
            dealDetailInfo.sellerConsignmentTime = dataObj.optString("sellerConsignmentTime", "");
            // hasInvoice and whoPayShippingfee are read as int, unlike the long reads around them,
            // to match their int declarations.
            dealDetailInfo.hasInvoice = dataObj.optInt("hasInvoice", 0);
            dealDetailInfo.invoiceContent = dataObj.optString("invoiceContent", "");
            dealDetailInfo.invoiceTitle = dataObj.optString("invoiceTitle", "");
            dealDetailInfo.tenpayCode = dataObj.optString("tenpayCode", "");
            dealDetailInfo.transportType = dataObj.optString("transportType", "");
            dealDetailInfo.transportTypeDesc = dataObj.optString("transportTypeDesc", "");
            dealDetailInfo.whoPayShippingfee = dataObj.optInt("whoPayShippingfee", 0);
            dealDetailInfo.wuliuId = dataObj.optString("wuliuId", "");
            dealDetailInfo.receiverAddress = dataObj.optString("receiverAddress", "");
            dealDetailInfo.receiverMobile = dataObj.optString("receiverMobile", "");
            dealDetailInfo.receiverName = dataObj.optString("receiverName", "");
            dealDetailInfo.receiverPhone = dataObj.optString("receiverPhone", "");
            dealDetailInfo.receiverPostcode = dataObj.optString("receiverPostcode", "");
            dealDetailInfo.sellerRecvRefund = dataObj.optLong("sellerRecvRefund", 0L);
            dealDetailInfo.buyerRecvRefund = dataObj.optLong("buyerRecvRefund", 0L);
            dealDetailInfo.couponFee = dataObj.optLong("couponFee", 0L);
            dealDetailInfo.dealPayFeePoint = dataObj.optLong("dealPayFeePoint", 0L);
            dealDetailInfo.dealPayFeeTicket = dataObj.optLong("dealPayFeeTicket", 0L);
            // dealPayFeeTotal, freight and totalCouponFee use optInt because the matching fields
            // are declared int, while the other fee fields are long.
            dealDetailInfo.dealPayFeeTotal = dataObj.optInt("dealPayFeeTotal", 0);
            dealDetailInfo.freight = dataObj.optInt("freight", 0);
            dealDetailInfo.shippingfeeCalc = dataObj.optLong("shippingfeeCalc", 0L);
            dealDetailInfo.totalCash = dataObj.optLong("totalCash", 0L);
            dealDetailInfo.totalCouponFee = dataObj.optInt("totalCouponFee", 0);
            dealDetailInfo.sellerCrm = dataObj.optString("sellerCrm", "");
            dealDetailInfo.sellerName = dataObj.optString("sellerName", "");
            dealDetailInfo.sellerUin = dataObj.optLong("sellerUin", 0L);
            dealDetailInfo.sellerNote = dataObj.optString("sellerNote", "");

            DealCmdyInfo dealCmdyInfo;
            // Items are appended to the list held by dealDetailInfo. The list is never cleared
            // here, so calling parseJsonObj twice on one object adds the second run's items after
            // the first run's.
            List<DealCmdyInfo> itemList = dealDetailInfo.itemList;
            // There is no null check, so a missing or non-array "itemList" makes length() throw.
            // The whole parse then fails even though the scalar fields above were already set.
            JSONArray itemListJson = dataObj.optJSONArray("itemList");

            // An empty array gives a length of 0, so the loop is skipped and itemList stays empty
            // while the parse still succeeds.
            int itemListLen = itemListJson.length();
            JSONObject itemObj;
            for (int i = 0; i < itemListLen; i++) {
                dealCmdyInfo = new DealCmdyInfo();

                // optJSONObject gives null for an element that is not an object, and the first
                // field read then throws. One malformed entry fails the entire parse.
                itemObj = itemListJson.optJSONObject(i);
                dealCmdyInfo.itemCode = itemObj.optString("itemCode", "");
                dealCmdyInfo.itemCodeHistory = itemObj.optString("itemCodeHistory", "");
                dealCmdyInfo.stockLocalCode = itemObj.optString("stockLocalCode", "");
                dealCmdyInfo.stockAttr = itemObj.optString("stockAttr", "");
                dealCmdyInfo.itemName = itemObj.optString("itemName", "");
                dealCmdyInfo.itemPic80 = itemObj.optString("itemPic80", "");
                dealCmdyInfo.itemRetailPrice = itemObj.optLong("itemRetailPrice", 0L);
                // itemDealPrice is the only price in the item read with optInt, matching its int
                // field.
                dealCmdyInfo.itemDealPrice = itemObj.optInt("itemDealPrice", 0);
                dealCmdyInfo.itemAdjustPrice = itemObj.optLong("itemAdjustPrice", 0L);
                dealCmdyInfo.itemDealCount = itemObj.optLong("itemDealCount", 0L);
                dealCmdyInfo.itemFlag = itemObj.optString("itemFlag", "");
                dealCmdyInfo.refundState = itemObj.optString("refundState", "");
                dealCmdyInfo.refundStateDesc = itemObj.optString("refundStateDesc", "");
                dealCmdyInfo.availableAction = itemObj.optString("availableAction", "");
                dealCmdyInfo.itemDiscountFee = itemObj.optLong("itemDiscountFee", 0L);
                dealCmdyInfo.dealSubCode = itemObj.optString("dealSubCode", "");
                dealCmdyInfo.itemDealState = itemObj.optString("itemDealState", "");
                dealCmdyInfo.itemDealStateDesc = itemObj.optString("itemDealStateDesc", "");

                // Because the list is a LinkedList, items keep the same order as in the JSON
                // array.
                itemList.add(dealCmdyInfo);
            }
        } catch (Exception ex) {
            // Error code -2 marks a failure in this subclass's own reading, not in the base parse.
            this.setError(-2);
            return false;
        }

        return true;
    }

    /**
     * Plain holder for the deal-level fields. The string fields start as "" and the numeric ones
     * as 0, so an unparsed instance reads as empty rather than null.
     */
    public static class DealDetailInfo {
        public String buyerName = "";
        public long buyerUin;
        public String buyerRemark = "";
        public String dealCode = "";
        public String dealDesc = "";
        public String dealNoteType = "";
        public String dealNote = "";
        public String dealState = "";
        public String dealStateDesc = "";
        public String dealType = "";
        public String dealTypeDesc = "";
        public String dealPayType = "";
        public String dealPayTypeDesc = "";
        public String dealRateState = "";
        public String dealRateStateDesc = "";
        public String createTime = "";
        public String dealEndTime = "";
        public String lastUpdateTime = "";
        public String payTime = "";
        public String payReturnTime = "";
        public String recvfeeReturnTime = "";
        public String recvfeeTime = "";
        public String sellerConsignmentTime = "";
        public int hasInvoice;
        public String invoiceContent = "";
        public String invoiceTitle = "";
        public String tenpayCode = "";
        public String transportType = "";
        public String transportTypeDesc = "";
        public int whoPayShippingfee;
        public String wuliuId = "";
        public String receiverAddress = "";
        public String receiverMobile = "";
        public String receiverName = "";
        public String receiverPhone = "";
        public String receiverPostcode = "";
        public long sellerRecvRefund;
        public long buyerRecvRefund;
        public long couponFee;
        public long dealPayFeePoint;
        public long dealPayFeeTicket;
        public int dealPayFeeTotal;
        public int freight;
        public long shippingfeeCalc;
        public long totalCash;
        public int totalCouponFee;
        public String sellerCrm = "";
        public String sellerName = "";
        public long sellerUin;
        public String sellerNote = "";
        /**
         * Starts empty and is filled only by parseJsonObj, in JSON array order.
         */
        public List<DealCmdyInfo> itemList = new LinkedList<DealCmdyInfo>();
    }

    /**
     * One line item of the deal, with the same "" and 0 starting values as the deal holder.
     */
    public static class DealCmdyInfo {
        public String itemCode = "";
        public String itemCodeHistory = "";
        public String stockLocalCode = "";
        public String stockAttr = "";
        public String itemName = "";
        public String itemPic80 = "";
        public long itemRetailPrice;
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
