/*
 * Answers the start and home screens from the Store's data files, registering each handler on the
 * ShopServer passed to register. The template handler looks up the template id and falls back to
 * the topics file. It answers errCode 2 with no data when the client's lastModifyTime matches.
 * Otherwise it swaps "{static}" for the server's static base and passes the copy through
 * fillItems, which fills entries naming a catalogue item with its title, prices, picture and jump,
 * leaving fields the entry already sets. Per-user state is the cart list from cart, summed here
 * and shared with CartApi and ItemApi; click and push reports are appended to Store lists keyed by
 * visitor or message id.
 */
package com.qq.buy.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The start's and the home screen's endpoints: user info, templates, clock, cart count, home blocks. */
public class HomeApi {

	static void register(final ShopServer s) {
		final Store st = s.store;

		s.signedIn("pp", "user/getUserInfo.xhtml", (req, uin) -> {
			JSONObject users = st.object("users");
			JSONObject u = users.optJSONObject(uin);
			if (u == null) {
				u = users.optJSONObject("default");
			}
			JSONObject user = new JSONObject();
			user.put("colorDiamondLevel", u.optLong("colorDiamondLevel"));
			user.put("colorDiamondState", u.optInt("colorDiamondState"));
			user.put("level", u.optLong("level"));
			JSONObject data = new JSONObject();
			data.put("user", user);
			data.put("funProperty", u.optString("funProperty"));
			return ShopServer.ok(data);
		});

		s.route("tpl", "template.xhtml", req -> {
			JSONObject tpl = st.object("templates").optJSONObject(req.get("tid", ""));
			if (tpl == null) {
				// topic pages (navigation.NavigationActivity) and the older homes' topic template
				tpl = st.object("topics").optJSONObject(req.get("tid", ""));
			}
			if (tpl == null) {
				return ShopServer.error(1, "模板不存在");
			}
			String modified = tpl.optString("lastModifyTime");
			if (modified.equals(req.get("lastModifyTime"))) {
				JSONObject same = ShopServer.ok(null);
				same.put("errCode", 2);
				same.put("lastModifyTime", modified);
				return same;
			}
			// "{static}" in the data stands for this server's static base.
			JSONObject out = ShopServer.ok(fillItems(s, st, new JSONObject(tpl.get("data").toString().replace("{static}", s.url() + "/static/"))));
			if (tpl.has("title")) {
				out.put("title", tpl.optString("title"));
			}
			out.put("errMsg", "");
			out.put("lastModifyTime", modified);
			out.put("ver", tpl.optInt("ver"));
			return out;
		});

		s.route("", "snapup/getTime.xhtml", req -> {
			JSONObject data = new JSONObject();
			data.put("serviceTime", System.currentTimeMillis() / 1000);
			return ShopServer.ok(data);
		});

		s.signedIn("pp", "cart/viewCmdyNum.xhtml", (req, uin) -> {
			int total = 0;
			for (JSONObject line : cart(st, uin)) {
				total += line.optInt("num");
			}
			JSONObject data = new JSONObject();
			data.put("totalNum", total);
			return ShopServer.ok(data);
		});

		// The newest version: optional above the client's, forced when the client is below the minimum.
		s.route("pp", "update/check.xhtml", req -> {
			JSONObject v = st.object("versions");
			int client = req.getInt("versionCode", 0);
			JSONObject data = new JSONObject();
			int latest = v.optInt("latest");
			data.put("flag", client >= latest ? 0 : client < v.optInt("minimum") ? 2 : 1);
			data.put("tips", v.optString("tips"));
			data.put("url", s.url() + "/static/apk/" + v.optString("apk"));
			data.put("versionCode", latest);
			return ShopServer.ok(data);
		});

		// Recommended items: the best sellers of the catalogue.
		s.route("pp", "home/favor.xhtml", req -> {
			List<JSONObject> items = bySales(st);
			JSONArray out = new JSONArray();
			for (JSONObject it : items.subList(0, Math.min(4, items.size()))) {
				JSONObject o = new JSONObject();
				o.put("favorTitle", it.optString("title"));
				o.put("imgsrc", picUrl(s, it));
				o.put("itemCode", it.optString("itemCode"));
				o.put("itemName", it.optString("title"));
				o.put("price", it.optInt("price"));
				o.put("sellerUin", it.optString("sellerUin"));
				o.put("isAsset", 0);
				o.put("commentCount", it.optJSONArray("comments") == null ? 0 : it.optJSONArray("comments").length());
				o.put("dap", "favor:" + it.optString("itemCode"));
				out.put(o);
			}
			JSONObject data = new JSONObject();
			data.put("layout", 1);
			data.put("titleSrc", "");
			data.put("items", out);
			return ShopServer.ok(data);
		});

		// Floors: one per top category, holding its items.
		s.route("pp", "home/martc.xhtml", req -> {
			JSONArray floors = new JSONArray();
			JSONArray cats = st.array("categories");
			for (int i = 0; i < cats.length(); i++) {
				JSONObject cat = cats.getJSONObject(i);
				JSONArray items = new JSONArray();
				for (JSONObject it : bySales(st)) {
					if (it.optString("category").startsWith(cat.optString("id") + "/")) {
						JSONObject o = new JSONObject();
						o.put("imgSrc", picUrl(s, it));
						o.put("itemCode", it.optString("itemCode"));
						o.put("itemName", it.optString("title"));
						o.put("isAsset", 0);
						items.put(o);
					}
				}
				JSONObject floor = new JSONObject();
				floor.put("layout", 1);
				floor.put("areaSrc", i % 8);
				floor.put("areaName", cat.optString("name"));
				floor.put("items", items);
				floors.put(floor);
			}
			JSONObject data = new JSONObject();
			data.put("floorBo", floors);
			return ShopServer.ok(data);
		});

		// Click report: keeps the visitor's key, or hands out a new one, and records the click.
		s.route("pp", "home/click.xhtml", req -> {
			JSONObject out = ShopServer.ok(null);
			String key = req.get("visitkey");
			long visitKey = key != null && key.matches("[0-9]+") ? Long.parseLong(key) : st.newVisitKey();
			out.put("visitkey", visitKey);
			st.user("visitor:" + visitKey, "clicks", ArrayList::new).add(req.get("dap", ""));
			return out;
		});

		// Push message report (shown, followed or not): kept per message id; the app ignores the reply.
		s.route("pp", "itil/report.xhtml", req -> {
			JSONObject r = new JSONObject();
			r.put("uin", req.uin() == null ? "" : req.uin());
			r.put("msgType", req.get("msgType", ""));
			r.put("isJump", Boolean.parseBoolean(req.get("isJump")));
			st.user("message:" + req.get("msgId", ""), "reports", ArrayList::new).add(r);
			return ShopServer.ok(null);
		});
	}

	/**
	 * Template entries that name a catalogue item ({"itemCode": ..}) get its title, prices,
	 * picture and detail jump, each only where the entry does not set it.
	 */
	static JSONObject fillItems(ShopServer s, Store st, JSONObject data) throws Exception {
		JSONArray modules = data.optJSONArray("moduleList");
		for (int i = 0; modules != null && i < modules.length(); i++) {
			JSONArray entries = modules.getJSONObject(i).optJSONArray("itemList");
			for (int j = 0; entries != null && j < entries.length(); j++) {
				JSONObject e = entries.getJSONObject(j);
				JSONObject it = e.has("itemCode") ? st.item(e.optString("itemCode")) : null;
				if (it == null) {
					continue;
				}
				String pic = picUrl(s, it);
				String[] keys = { "title", "text", "price", "itemPrice", "mkPrice", "imageH", "imageL", "jump" };
				Object[] values = { it.optString("title"), it.optString("title"), it.optInt("price"), it.optInt("price"),
						it.optInt("marketPrice"), pic, pic, "item?itemId=" + it.optString("itemCode") };
				for (int k = 0; k < keys.length; k++) {
					if (!e.has(keys[k])) {
						e.put(keys[k], values[k]);
					}
				}
			}
		}
		return data;
	}

	/** A user's cart lines, each {itemCode, skuId, num}. */
	static List<JSONObject> cart(Store st, String uin) {
		return st.user(uin, "cart", ArrayList::new);
	}

	static List<JSONObject> bySales(Store st) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray all = st.array("items");
		for (int i = 0; i < all.length(); i++) {
			items.add(all.optJSONObject(i));
		}
		Collections.sort(items, (a, b) -> b.optInt("sales") - a.optInt("sales"));
		return items;
	}

	static String picUrl(ShopServer s, JSONObject item) {
		JSONArray pics = item.optJSONArray("pics");
		return s.url() + "/static/img/" + (pics == null || pics.length() == 0 ? "none" : pics.optString(0)) + ".png";
	}
}
