/*
 * Holds the buyer's order counts by status, filled from a JSON reply. parseJsonObj runs
 * JsonResult's base parsing first, then reads eight counters from the "data" object, each
 * defaulting to 0 when its key is absent. It returns true only when both steps succeed.
 */
package com.qq.buy.pp.main.my;

import com.qq.buy.common.JsonResult;

import org.json.JSONObject;

public class QueryPPDealCountResult extends JsonResult {

    /**订单总数*/
    public int totalCount = 0;
    /**待付款订单数*/
    public int waitBuyerPayCount = 0;
    /**待收货订单数*/
    public int waitBuyerReceiveCount = 0;
    /**待发货订单数*/
    public int waitSellerDeliveryCount = 0;
    /**待评价订单数*/
    public int waitBuyerEvalCount = 0;
    /**已完成订单数*/
    public int endNormalCount = 0;
    
    /**待发货的货到付款订单数*/
    public int codWaitSellerDeliveryCount = 0;
    /**待收货的货到付款订单数*/
    public int codWaitBuyerReceiveCount = 0;

    @Override
    public boolean parseJsonObj() {
        boolean r = false;
        if (super.parseJsonObj()) {
            try {
                // If "data" is missing, optJSONObject returns null and the next call throws
                // NullPointerException; the catch then sets error -2 and the method returns false
                // with every counter unchanged.
                JSONObject jsonData = this.jsonObj.optJSONObject("data");
                this.totalCount = jsonData.optInt("totalCount", 0);
                
                this.waitBuyerPayCount = jsonData.optInt("waitBuyerPayCount", 0);
                this.waitBuyerReceiveCount = jsonData.optInt("waitBuyerReceiveCount", 0);
                this.waitSellerDeliveryCount = jsonData.optInt("waitSellerDeliveryCount", 0);
                this.waitBuyerEvalCount = jsonData.optInt("waitBuyerEvalCount", 0);
                this.endNormalCount = jsonData.optInt("endNormalCount", 0);
                
                this.codWaitSellerDeliveryCount = jsonData.optInt("codWaitSellerDeliveryCount", 0);
                this.codWaitBuyerReceiveCount = jsonData.optInt("codWaitBuyerReceiveCount", 0);
                
                r = true;
            } catch (Exception e) {
                this.setError(-2);
            }
        }
        return r;
    }
}
