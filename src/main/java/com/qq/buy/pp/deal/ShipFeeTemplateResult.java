/*
 * Parses a shipping-fee template reply into a list of rules. After the base parse succeeds, it
 * reads data.sftplDetail.rules and turns each entry into a ShipFeeRule with six integer prices and
 * a "|"-joined region string. A missing object or array at any level throws inside the try; the
 * method then sets error -2 and returns false. Rules parsed before the failure stay in the list.
 */
package com.qq.buy.pp.deal;

import com.qq.buy.common.JsonResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模板运费详细结果
 * 
 */
public class ShipFeeTemplateResult extends JsonResult {
    public List<ShipFeeRule> shipFeeRules = new ArrayList<ShipFeeRule>();
    
    @Override
    public boolean parseJsonObj() {
        if (super.parseJsonObj()) {
            try {
                JSONArray rulesJson = jsonObj.optJSONObject("data").optJSONObject("sftplDetail").optJSONArray("rules");
                
                // If any level of the path is absent, rulesJson is null and this call throws,
                // which the catch turns into error -2.
                int rulesLen = rulesJson.length();
                for (int i=0; i<rulesLen; ++i) {
                    JSONObject ruleObj = rulesJson.optJSONObject(i);
                    
                    ShipFeeRule rule = new ShipFeeRule();
                    // Missing price keys default to 0 rather than failing the parse.
                    rule.priceEms = ruleObj.optInt("priceEms", 0);
                    rule.priceEmsAdd = ruleObj.optInt("priceEmsAdd", 0);
                    rule.priceExpress = ruleObj.optInt("priceExpress", 0);
                    rule.priceExpressAdd = ruleObj.optInt("priceExpressAdd", 0);
                    rule.priceNormal = ruleObj.optInt("priceNormal", 0);
                    rule.priceNormalAdd = ruleObj.optInt("priceNormalAdd", 0);
                    
                    JSONArray regionArray = ruleObj.optJSONArray("region");
                    int regionLen = regionArray.length();
                    // Regions ["a","b","c"] become "a|b|c". The separator goes only between items,
                    // so a single region has no '|'.
                    for(int j=0; j<regionLen; ++j) {
                        rule.regions += regionArray.optString(j, "");
                        if (j < regionLen-1) {
                            rule.regions += "|";
                        }
                    }
                    // The list is never cleared, so parsing the same object twice appends every
                    // rule again.
                    shipFeeRules.add(rule);
                }
                return true;
            } catch(Exception e) {
                setError(-2);
            }
        }
        
        return false;
    }
    
    /**
     * 运费规则单元
     * 
     */
    public static class ShipFeeRule implements Serializable {
        private static final long serialVersionUID = 3957843427325469875L;
        public int priceEms;
        public int priceEmsAdd;
        public int priceExpress;
        public int priceExpressAdd;
        public int priceNormal;
        public int priceNormalAdd;
        public String regions = "";
    }
}
