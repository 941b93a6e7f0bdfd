/*
 * Parses the rules array under data.sftplDetail into PPRule objects. Each rule holds base and
 * additional prices for the normal, express and EMS options, plus its region strings in response
 * order. An absent data object returns true with no rules. Any exception while reading sets error
 * -2 and returns false, with no stack trace printed.
 */
package com.qq.buy.pp.goods;

import com.qq.buy.common.JsonResult;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPTranFeeJsonResult extends JsonResult implements  Serializable  {

	private static final long serialVersionUID = -6991253060240724129L;
	
	public ArrayList<PPRule> rules;
	
	/**
	 * Missing price keys in a rule read as 0. The region list starts empty and is filled by the
	 * parser.
	 */
	public class PPRule implements Serializable
	{
		private static final long serialVersionUID = 8073697997398211535L;
		public int priceNormal;
		public int priceNormalAdd;
		public int priceExpress;
		public int priceExpressAdd;
		public int priceEms;
		public int priceEmsAdd;
		
		public ArrayList<String> region;
		
		public PPRule()
		{
			super();	
			region = new ArrayList<String>();
		}
	}
	
	public PPTranFeeJsonResult()
	{
		super();
		rules = new ArrayList<PPRule>();
	}
   
	@Override
	public boolean parseJsonObj() {
		if (super.parseJsonObj()) {
			try {
				JSONObject data = jsonObj.optJSONObject("data");
				if (data==null) {
					
					return true;
				}
				
				// Entries are converted in array order, so rules keeps the same order as the
				// response.
				JSONArray   ruleJA = data.optJSONObject("sftplDetail").optJSONArray("rules");
				for (int i = 0; i < ruleJA.length(); i++) {
					
					PPRule  rule = new PPRule();
					JSONObject   ruleJO =  ruleJA.optJSONObject(i);
					rule.priceNormal = ruleJO.optInt("priceNormal");
					rule.priceNormalAdd = ruleJO.optInt("priceNormalAdd");
					
					rule.priceExpress = ruleJO.optInt("priceExpress");
					rule.priceExpressAdd = ruleJO.optInt("priceExpressAdd");
				
					rule.priceEms = ruleJO.optInt("priceEms");
					rule.priceEmsAdd = ruleJO.optInt("priceEmsAdd");
					
					// Region values are appended one by one, and the array is looked up again on
					// each pass.
					for (int j = 0; j < ruleJO.optJSONArray("region").length(); j++) {
                       
						rule.region.add(ruleJO.optJSONArray("region").optString(j));
					}
					rules.add(rule);
				}   
				return true;
			} catch (Exception e) {
				super.setError(-2);
			}
		}
		return false;
	}
}
