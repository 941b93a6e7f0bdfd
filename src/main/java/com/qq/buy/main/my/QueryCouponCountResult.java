/*
 * Turns a coupon-count JSON reply into public counters once the base JsonResult parse succeeds and
 * jsonObj is set. parseJsonObj reads data.couponCount, an array of state/count pairs, into
 * countMap and sums chosen states; parseJsonObj4ShopCoupon instead reads fixed string keys from
 * data.count. Either one records a parse failure with setError(-2) and returns false.
 */
package com.qq.buy.main.my;

import com.qq.buy.common.JsonResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**获取优惠券的数量 返回结果*/
public class QueryCouponCountResult extends JsonResult {
    
    /** 待使用 **/
    public int unUsedCount = 0;
    /** 使用中 **/
    public int usingCount = 0;
    /** 已使用 **/
    public int usedCount = 0;
    /** 已过期 **/
    public int outOfDate = 0;
    
    /**
     * Maps coupon state to count; a repeated state keeps its last count, and entries are not
     * cleared between calls.
     */
    private Map<Integer, Integer> countMap = new HashMap<Integer, Integer>();
    
    public boolean parseJsonObj() {
        if (!super.parseJsonObj()) return false;
        try {
            JSONArray jsonCounts = jsonObj.optJSONObject("data").optJSONArray("couponCount");
            for (int i = 0; i < jsonCounts.length(); i++) {
                countMap.put(jsonCounts.getJSONObject(i).optInt("couponState", 0),
                        jsonCounts.getJSONObject(i).optInt("count", 0));
            }
            // States are summed per counter, e.g. pairs {4:2},{32:1},{16:5} give unUsedCount 3 and
            // outOfDate 5; usedCount is not set here.
            unUsedCount = getCount(4) + getCount(32);
            usingCount = getCount(8);
            outOfDate = getCount(16) + getCount(64);
        } catch (Exception e) {
            setError(-2);
            return false;
        }
        return true;
    }
    
    /**
     * 店铺优惠券数量的解析
     */
    public boolean parseJsonObj4ShopCoupon() {
        if (!super.parseJsonObj()) return false;
        try {
            JSONObject  countObj = jsonObj.optJSONObject("data").optJSONObject("count");
            // A key missing from data.count leaves its counter at 0.
            unUsedCount = countObj.optInt("100", 0);
            usingCount = countObj.optInt("101", 0);
            usedCount = countObj.optInt("102", 0);
            outOfDate = countObj.optInt("2", 0);

        } catch (Exception e) {
            setError(-2);
            return false;
        }
        return true;
    }

    private int getCount(int couponState) {
        // States absent from the reply count as 0.
        return countMap.get(couponState) == null ? 0 : countMap.get(couponState);
    }
}
