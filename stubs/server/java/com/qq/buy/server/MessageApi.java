package com.qq.buy.server;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push messages (message.MessageService): msg/fetch.xhtml hands out the newest message above the
 * client's lastMsgId, global ones for type 0 and the user's own for type 1. The seed is
 * data/messages.json: {"global": [msg..], "personal": {uin: [msg..]}}. The push reports
 * (itil/report.xhtml) are kept by HomeApi.
 */
public class MessageApi {

	static void register(final ShopServer s) {
		final Store st = s.store;

		// The reply is the message itself at the top level; a reply without "id" means no new message.
		s.route("", "msg/fetch.xhtml", req -> {
			JSONObject seed = st.object("messages");
			JSONArray list;
			if (req.getInt("type", 0) == 1) {
				// signed in: the token's user; signed out the app names its last account in "uin"
				String uin = req.uin() != null ? req.uin() : req.get("uin", "");
				JSONObject personal = seed.optJSONObject("personal");
				list = personal == null ? null : personal.optJSONArray(uin);
			} else {
				list = seed.optJSONArray("global");
			}
			int last = req.getInt("lastMsgId", 0);
			JSONObject newest = null;
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject m = list.getJSONObject(i);
				if (m.optInt("id") > last && (newest == null || m.optInt("id") > newest.optInt("id"))) {
					newest = m;
				}
			}
			JSONObject out = ShopServer.ok(null);
			if (newest != null) {
				for (Iterator<String> keys = newest.keys(); keys.hasNext();) {
					String k = keys.next();
					out.put(k, newest.get(k));
				}
			}
			return out;
		});
	}
}
