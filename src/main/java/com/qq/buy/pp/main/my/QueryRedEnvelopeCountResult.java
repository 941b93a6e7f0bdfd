/*
 * Reads four counts from the "data.count" object of the inherited JSON response into public int
 * fields, reporting error -2 if that object is missing.
 */
package com.qq.buy.pp.main.my;

import com.qq.buy.common.JsonResult;

import org.json.JSONObject;

public class QueryRedEnvelopeCountResult extends JsonResult {
    public int unUsedCount;
    public int usingCount;
    public int usedCount;
    public int expiredCount;

    public QueryRedEnvelopeCountResult() {
        unUsedCount = 0;
        usingCount = 0;
        usedCount = 0;
        expiredCount = 0;
    }

    @Override
    public boolean parseJsonObj() {
        if (!super.parseJsonObj()) {
            return false;
        }

        try {
            // If either "data" or "count" is absent, a chained call is made on null and throws, so
            // the catch sets -2 and the method returns false.
            JSONObject jsonCounts = jsonObj.optJSONObject("data").optJSONObject("count");

            // Each count is looked up by a fixed numeric key string and defaults to 0 when the key
            // is absent.
            unUsedCount = jsonCounts.optInt("100", 0);
            usingCount = jsonCounts.optInt("101", 0);
            usedCount = jsonCounts.optInt("102", 0);
            expiredCount = jsonCounts.optInt("2", 0);
        } catch (Exception ex) {
            setError(-2);
            return false;
        }

        return true;
    }
}
