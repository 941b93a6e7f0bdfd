/*
 * Parses the reply to a make-order request into a MakeOrderResult: the raw "deals" string plus one
 * Boolean per entry of "dealList". parseJsonObj needs the base parse to succeed with errCode 0 and
 * a "data" object. Otherwise it returns false and leaves any earlier result in place.
 */
package com.qq.buy.pp.dealfromcart;

import com.qq.buy.common.JsonResult;
import com.qq.buy.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下订单请求的结果
 */
public class PPCartMakeOrderJsonResult extends JsonResult {
    static class MakeOrderResult {
        String dealStr;
        List<Boolean> details;
    }

    private MakeOrderResult mOrderResult;

    @Override
    public boolean parseJsonObj() {
        boolean result = true;
        if (super.parseJsonObj() && errCode == 0) {
            JSONObject objData = getJsonObj().optJSONObject("data");
            if (objData != null) {

                MakeOrderResult orderResult = new MakeOrderResult();
                orderResult.dealStr = objData.optString("deals");

                JSONArray arr = objData.optJSONArray("dealList");
                // A missing dealList yields an empty details list, never null, once data is
                // present.
                int len = arr == null ? 0 : arr.length();
                orderResult.details = new ArrayList<Boolean>(len);
                for (int i=0; i<len; i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    // An entry counts as placed only when it is an object with a non-blank
                    // dealCode. details therefore keeps the order and length of dealList; for
                    // example, entries {dealCode: a} and {} give [true, false].
                    if (obj == null) {
                        orderResult.details.add(false);
                    } else {
                        String dealCode = obj.optString("dealCode");
                        if (StringUtils.isBlank(dealCode)) {
                            orderResult.details.add(false);
                        } else {
                            orderResult.details.add(true);
                        }
                    }
                }

                mOrderResult = orderResult;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    public MakeOrderResult getMakeOrderResult() {
        return mOrderResult;
    }

}
