/*
 * Turns an address-list reply into PPAddressVo objects once the base JsonResult parse succeeds,
 * walking data.recvAddrs.addressList and keeping data.regions in provinces. PPAddressDownloader
 * reads addrList after a true return.
 */
package com.qq.buy.pp.main.my.address;

import android.util.Log;

import com.qq.buy.common.JsonResult;
import com.qq.buy.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPAddressJsonResult extends JsonResult {
	public static final String TAG = "PPAddressJsonResult";

	public List<PPAddressVo> addrList;
	public JSONObject provinces;

	public boolean parseJsonObj() {
		// Returns false when the base parse fails or when data, recvAddrs or addressList is
		// missing, and addrList is then left as it was. An empty array still returns true with an
		// empty list.
		if (super.parseJsonObj()) {
			JSONObject result = getJsonObj();
			if (result == null) {
				return false;
			}
			JSONObject data = result.optJSONObject("data");
			if (data == null) {
				return false;
			}
			JSONObject recvAddrs = data.optJSONObject("recvAddrs");
			if (recvAddrs == null) {
				return false;
			}
			JSONArray addrArray = recvAddrs.optJSONArray("addressList");
			if(addrArray == null) {
				return false;
			}

			provinces = data.optJSONObject("regions");
			int n = addrArray.length();

			addrList = new ArrayList<PPAddressVo>(n);
			for (int i=0; i< n; i++) {
				JSONObject addrObj = addrArray.optJSONObject(i);
				// Entries that are not JSON objects are skipped, so addrList can be shorter than
				// the array.
				if (addrObj != null) {
					PPAddressVo adr = new PPAddressVo();
					adr.addrStr = addrObj.optString("address", "");
					// Absent keys get defaults: address, phone and postcode become empty, addrId
					// and regionId get the -1 markers from PPAddressVo, and name and mobile become
					// null.
					adr.addrId = addrObj.optInt("addressId", PPAddressVo.INVALID_ADDR_ID);
					adr.mobile = addrObj.optString("mobile", null);
					adr.name = addrObj.optString("name", null);
					adr.phone = addrObj.optString("phone", "");
					adr.postCode = addrObj.optString("postcode", "");
					adr.regionId = addrObj.optString("regionId", PPAddressVo.INVALID_REGION_ID);

					String time = addrObj.optString("lastUsedTime", "");
					// A blank time leaves lastUsedTime null; an unparsable time is logged and also
					// leaves it null, so such entries sort after timed ones.
					if (StringUtils.isBlank(time) == false) {
						SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
						try {
							adr.lastUsedTime = f.parse(time);
						}
						catch (ParseException e) {
							adr.lastUsedTime = null;
							Log.e(TAG, "Error when parsing LastUsedTime. "+ e.getMessage(), e);
						}
					}
					addrList.add(adr);
				}
			}
		}
		else {
			return false;
		}

		return true;
	}
}
