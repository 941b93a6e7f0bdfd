/*
 * Parses a server reply that lists prize packages. After the base JsonResult parse succeeds, it
 * reads data.packages into PackageResultVo objects, each carrying its own fields and a list of
 * PopupResultVo gifts. It returns true only when every package parses. Any exception, such as a
 * missing data object or gifts array, is logged and returns false, and the packages added before
 * the failure stay in the list.
 */
package com.qq.buy.shaketree;

import com.qq.buy.common.JsonResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackageResult extends JsonResult {
	public List<PackageResultVo> packages = new ArrayList<PackageResultVo>();

	@Override
	public boolean parseJsonObj() {
		if (super.parseJsonObj()) {
			try {
				JSONObject ps = jsonObj.optJSONObject("data");

				// If data or packages is absent, the null value throws and the method returns
				// false.
				JSONArray packages = ps.optJSONArray("packages");
				for (int j = 0; j < packages.length(); j++) {
					JSONObject p = packages.getJSONObject(j);
					PackageResultVo prv = new PackageResultVo();
					prv.actId = p.optInt("actId", 0);
					prv.joinId = p.optLong("joinId", 0L);
					prv.name = p.optString("name", "");
					prv.mobile = p.optString("mobile", "");
					prv.addr = p.optString("addr", "");
					prv.recordTime = p.optLong("recordTime", 0L);

					// Unlike the opt calls, getJSONArray throws when a package has no gifts array,
					// so the whole parse fails.
					JSONArray gifts = p.getJSONArray("gifts");
					for (int i = 0; i < gifts.length(); i++) {
						JSONObject json2 = gifts.getJSONObject(i);

						// The "tip" value fills the subName slot by constructor order, and state
						// defaults to 2 when absent.
						PopupResultVo prvo = new PopupResultVo(json2.optString(
								"id", ""), json2.optString("name", ""),
								json2.optString("showName", ""),
								json2.optString("tip", ""),
								json2.optString("imgUrl", ""),
								json2.optString("desc", ""),
								json2.optInt("per", 0), json2.optInt("type", 0),
								json2.optInt("state", 2));
						prv.gifts.add(prvo);
					}

					this.packages.add(prv);
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		}
		return false;
	}

	/**
	 * One package record; as an inner class, it needs an enclosing PackageResult to be created.
	 */
	public class PackageResultVo {
		public int actId;
		public long joinId;
		public String name;
		public String mobile;
		public String addr;
		public long recordTime;
		public List<PopupResultVo> gifts = new ArrayList<PopupResultVo>();

	}

}
