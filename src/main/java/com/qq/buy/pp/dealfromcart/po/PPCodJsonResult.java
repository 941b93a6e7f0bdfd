/*
 * Parses a getCod reply into a CodShip taken from data.sftplDetail.
 */
package com.qq.buy.pp.dealfromcart.po;

import com.qq.buy.common.JsonResult;

import org.json.JSONObject;

/**
 * getCod接口返回(获取cod物流费团 & 单)
 */
public class PPCodJsonResult extends JsonResult {
	
	public CodShip codShip;

	@Override
	public boolean parseJsonObj() {
		boolean result = false;
		// Returns true only when the base parse succeeds and data.sftplDetail exists; otherwise
		// codShip keeps its prior value, null on a new result. Missing fields default to 0 or an
		// empty name.
		if (super.parseJsonObj()) {
			JSONObject jSObj = getJsonObj();
			if (jSObj != null) {
				JSONObject dataObj = jSObj.optJSONObject("data");
				if (dataObj != null) {
					JSONObject codObj = dataObj.optJSONObject("sftplDetail");
					if (codObj != null) {
						codShip = new CodShip();
						codShip.mailType = codObj.optInt("mailType", 0);
						codShip.name = codObj.optString("name", "");
						codShip.fee = codObj.optInt("fee", 0);//物流费
						codShip.codCountFee = codObj.optInt("codCountFee", 0);//COD货到付款手续费
						codShip.codShipFree = codObj.optInt("codShipFree", 0);
						result = true;
					}
				}
			}
		}
		return result;
	}
}
