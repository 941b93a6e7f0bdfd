package com.qq.buy.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's own things: red packets, shop coupons and vouchers (PP redpacket/count and
 * redpacket/query), the older coupons (plain base coupon/findCouponCountByUser and
 * coupon/findAllCouponByUser), receiving addresses (PP recvaddr/add, update, del; the list is
 * OrderApi's recvaddr/list) and favourites (PP fav/getFavItemsApi, getFavShopsApi, delFavItemsApi,
 * delFavShopsApi; adding is ItemApi's).
 *
 * Per-user state (store.user(uin, key, ...)):
 * <pre>
 * "addresses": List&lt;JSONObject&gt;, in the order added, each in the recvaddr/list shape
 *     {"addressId":1,"name":"张三","mobile":"13800138000","phone":"","postcode":"518000",
 *      "address":"广东深圳市南山区科技园1号" (region names + street),"regionId":"440305" (the
 *      deepest of regionId/ctid/pvid sent),"lastUsedTime":"yyyy-MM-dd HH:mm:ss" (set on add)}
 * "favItems":  List&lt;String&gt; item codes, oldest first (ItemApi adds)
 * "favShops":  List&lt;String&gt; shop ids (seller uins), oldest first (ItemApi adds)
 * "favPrices": Map&lt;String,Integer&gt; item code → its price when the favourite was first listed,
 *     the oldPrice that shows a price drop
 * </pre>
 *
 * Favours held: every user holds each red packet, shop coupon and voucher (cashCoupons) of
 * data/promotions.json once, valid over coupons.json "valid", plus the ones of coupons.json
 * "held" with their own times. A favour's state: used by one of the user's deals (a line's
 * redPkgId, the deal's couponId or cashId; cancelled deals don't count) → 102 (used) when the deal
 * ended normally, else 101 (in use); otherwise 2 (expired) when its end is past, else 100 (unused).
 * The older coupons are coupons.json "coupons", the same for every user, with their couponState
 * (4/32 unused, 8 in use, 16/64 invalid); times are seconds.
 */
public class AccountApi {

	static final int UNUSED = 100, USING = 101, USED = 102, EXPIRED = 2;

	static void register(final ShopServer s) {
		final Store st = s.store;

		// ---------------------------------------------------------------- favours

		// Counts per state of one kind: no type for red packets, ver=2 with type 2 (shop coupons) or
		// 4 (vouchers).
		s.signedIn("pp", "redpacket/count.xhtml", (req, uin) -> {
			int[] n = new int[103];
			for (JSONObject f : held(st, kind(req))) {
				n[state(st, uin, f, null)]++;
			}
			JSONObject count = new JSONObject();
			for (int state : new int[] { UNUSED, USING, USED, EXPIRED }) {
				count.put(Integer.toString(state), n[state]);
			}
			return ShopServer.ok(new JSONObject().put("count", count));
		});

		// The favours of one kind in one state.
		s.signedIn("pp", "redpacket/query.xhtml", (req, uin) -> {
			int want = req.getInt("state", UNUSED);
			JSONArray elements = new JSONArray();
			for (JSONObject f : held(st, kind(req))) {
				JSONObject[] deal = new JSONObject[1];
				if (state(st, uin, f, deal) != want) {
					continue;
				}
				JSONArray scope = new JSONArray(), shopName = new JSONArray();
				if (f.has("sellerUin")) {
					scope.put(f.optString("sellerUin"));
					JSONObject shop = ItemApi.shop(st, f.optString("sellerUin"));
					shopName.put(shop == null ? "" : shop.optString("shopName"));
				}
				elements.put(new JSONObject().put("packetId", Long.parseLong(f.optString("favorId")))
						.put("packetName", f.optString("favorDesc")).put("packetPrice", f.optInt("value"))
						.put("minimum", f.optInt("limit")).put("beginTime", millis(f.optString("begin")))
						.put("endTime", millis(f.optString("end"))).put("applicableScope", scope)
						.put("applicableShopName", shopName)
						.put("dealCode", deal[0] == null ? "" : deal[0].optString("dealCode"))
						.put("sellerUin", deal[0] == null ? 0 : deal[0].optLong("sellerUin")));
			}
			JSONObject packets = new JSONObject().put("rowCount", elements.length()).put("elements", elements);
			return ShopServer.ok(new JSONObject().put("redpackets", packets));
		});

		// The older coupons: counts per couponState.
		s.route("", "coupon/findCouponCountByUser.xhtml", req -> {
			if (req.uin() == null) {
				return ShopServer.error(1, "未登录");
			}
			Map<Integer, Integer> n = new java.util.TreeMap<Integer, Integer>();
			for (JSONObject c : list(st.object("coupons").optJSONArray("coupons"))) {
				n.merge(c.optInt("couponState"), 1, Integer::sum);
			}
			JSONArray counts = new JSONArray();
			for (Map.Entry<Integer, Integer> e : n.entrySet()) {
				counts.put(new JSONObject().put("couponState", e.getKey()).put("count", e.getValue()));
			}
			return ShopServer.ok(new JSONObject().put("couponCount", counts));
		});

		// The older coupons whose state is in the st mask, page pn (from 0) of ps.
		s.route("", "coupon/findAllCouponByUser.xhtml", req -> {
			if (req.uin() == null) {
				return ShopServer.error(1, "未登录");
			}
			int mask = req.getInt("st", 0), pn = req.getInt("pn", 0), ps = Math.max(1, req.getInt("ps", 5));
			List<JSONObject> match = new ArrayList<JSONObject>();
			for (JSONObject c : list(st.object("coupons").optJSONArray("coupons"))) {
				if ((c.optInt("couponState") & mask) != 0) {
					match.add(c);
				}
			}
			JSONArray page = new JSONArray();
			for (int i = pn * ps; i < match.size() && i < (pn + 1) * ps; i++) {
				JSONObject c = match.get(i);
				page.put(new JSONObject().put("couponId", c.optString("couponId")).put("couponName", c.optString("couponName"))
						.put("couponValue", c.optString("couponValue")).put("couponState", c.optString("couponState"))
						.put("startUseTime", millis(c.optString("begin")) / 1000).put("endUseTime", millis(c.optString("end")) / 1000)
						.put("couponMinCost", c.optString("couponMinCost")).put("categoryList", c.optString("categoryList")));
			}
			return ShopServer.ok(new JSONObject().put("totalCouponNum", match.size()).put("couponList", page));
		});

		// ---------------------------------------------------------------- addresses

		s.signedIn("pp", "recvaddr/add.xhtml", (req, uin) -> {
			List<JSONObject> addrs = addresses(st, uin);
			JSONObject a = new JSONObject().put("addressId", 0);
			JSONObject bad = fill(st, a, req);
			if (bad != null) {
				return bad;
			}
			synchronized (addrs) {
				int id = 0;
				for (JSONObject o : addrs) {
					id = Math.max(id, o.optInt("addressId"));
				}
				a.put("addressId", id + 1).put("lastUsedTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				addrs.add(a);
			}
			return ShopServer.ok(null);
		});

		s.signedIn("pp", "recvaddr/update.xhtml", (req, uin) -> {
			JSONObject a = OrderApi.address(st, uin, req.get("addrId", ""));
			if (a == null) {
				return ShopServer.error(2, "地址不存在");
			}
			synchronized (addresses(st, uin)) {
				JSONObject bad = fill(st, a, req);
				if (bad != null) {
					return bad;
				}
			}
			return ShopServer.ok(null);
		});

		s.signedIn("pp", "recvaddr/del.xhtml", (req, uin) -> {
			JSONObject a = OrderApi.address(st, uin, req.get("addrId", ""));
			if (a == null) {
				return ShopServer.error(2, "地址不存在");
			}
			List<JSONObject> addrs = addresses(st, uin);
			synchronized (addrs) {
				addrs.remove(a);
			}
			return ShopServer.ok(null);
		});

		// ---------------------------------------------------------------- favourites

		// Newest first, page pageNo (from 0) of pageSize.
		s.signedIn("pp", "fav/getFavItemsApi.xhtml", (req, uin) -> {
			Map<String, Integer> prices = st.user(uin, "favPrices", HashMap::new);
			JSONArray out = new JSONArray();
			for (String code : page(ItemApi.favItems(st, uin), req)) {
				JSONObject it = st.item(code);
				if (it == null) {
					// gone from the catalogue: off the shelf
					out.put(new JSONObject().put("itemId", code).put("itemTitle", "").put("itemPic120", "")
							.put("oldPrice", 0).put("price", 0).put("state", 2));
					continue;
				}
				int stock = 0;
				for (JSONObject sku : list(it.optJSONArray("skus"))) {
					stock += sku.optInt("stock");
				}
				int price = it.optInt("price");
				Integer old;
				synchronized (prices) {
					old = prices.putIfAbsent(code, price);
				}
				JSONArray pics = it.optJSONArray("pics");
				out.put(new JSONObject().put("itemId", code).put("itemTitle", it.optString("title"))
						.put("itemPic120", pics == null || pics.length() == 0 ? "" : ItemApi.pic(s, pics.optString(0)))
						.put("oldPrice", old == null ? price : old).put("price", price).put("state", stock > 0 ? 0 : 1));
			}
			return ShopServer.ok(new JSONObject().put("favItemList", out));
		});

		s.signedIn("pp", "fav/getFavShopsApi.xhtml", (req, uin) -> {
			JSONArray out = new JSONArray();
			for (String id : page(ItemApi.favShops(st, uin), req)) {
				JSONObject shop = ItemApi.shop(st, id);
				int heat = 0;
				for (List<String> favs : st.<List<String>>all("favShops")) {
					synchronized (favs) {
						heat += favs.contains(id) ? 1 : 0;
					}
				}
				// Credit and good rate as the shop page shows them: sold/10, and good of all comments.
				int sold = 0, good = 0, total = 0;
				for (JSONObject it : ItemApi.shopItems(st, id)) {
					sold += it.optInt("sales");
					for (JSONObject c : list(it.optJSONArray("comments"))) {
						total++;
						good += c.optInt("score") >= 4 ? 1 : 0;
					}
				}
				out.put(new JSONObject().put("shopId", id).put("shopName", shop == null ? "" : shop.optString("shopName"))
						.put("shopGoodRate", total == 0 ? "100%" : (good * 1000 / total) / 10.0 + "%")
						.put("shopCredit", sold / 10).put("favoriteHeat", heat));
			}
			return ShopServer.ok(new JSONObject().put("items", out));
		});

		// items: codes joined by ","; ret "1" when any was among the favourites.
		s.signedIn("pp", "fav/delFavItemsApi.xhtml", (req, uin) -> remove(ItemApi.favItems(st, uin), req));
		s.signedIn("pp", "fav/delFavShopsApi.xhtml", (req, uin) -> remove(ItemApi.favShops(st, uin), req));
	}

	// ---------------------------------------------------------------- helpers

	/** The favours' kind a redpacket request names. */
	static String kind(ShopServer.Request req) {
		if ("2".equals(req.get("ver"))) {
			String type = req.get("type", "");
			return type.equals("2") ? "shopCoupons" : type.equals("4") ? "cashCoupons" : "";
		}
		return "redPackets";
	}

	/** The favours of a kind every user holds, each with begin and end. */
	static List<JSONObject> held(Store st, String kind) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject coupons = st.object("coupons");
		JSONObject valid = coupons.optJSONObject("valid");
		for (JSONObject f : list(st.object("promotions").optJSONArray(kind))) {
			out.add(new JSONObject(f.toString()).put("begin", valid.optString("begin")).put("end", valid.optString("end")));
		}
		JSONObject extra = coupons.optJSONObject("held");
		out.addAll(list(extra == null ? null : extra.optJSONArray(kind)));
		return out;
	}

	/** A held favour's state for the user; deal[0] (when given) gets the deal that uses it. */
	static int state(Store st, String uin, JSONObject favour, JSONObject[] deal) throws Exception {
		String id = favour.optString("favorId");
		List<JSONObject> deals = OrderApi.deals(st, uin);
		synchronized (deals) {
			for (JSONObject d : deals) {
				if (d.optString("dealState").equals("DS_DEAL_CANCELLED") || !uses(d, id)) {
					continue;
				}
				if (deal != null) {
					deal[0] = d;
				}
				return d.optString("dealState").equals("DS_DEAL_END_NORMAL") ? USED : USING;
			}
		}
		return millis(favour.optString("end")) < System.currentTimeMillis() ? EXPIRED : UNUSED;
	}

	static boolean uses(JSONObject deal, String favorId) {
		if (deal.optString("couponId").equals(favorId) || deal.optString("cashId").equals(favorId)) {
			return true;
		}
		for (JSONObject line : list(deal.optJSONArray("itemList"))) {
			if (line.optString("redPkgId").equals(favorId)) {
				return true;
			}
		}
		return false;
	}

	/** "yyyy-MM-dd HH:mm:ss" in China's time, as epoch milliseconds. */
	static long millis(String time) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		return f.parse(time).getTime();
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optJSONObject(i) != null) {
				out.add(a.optJSONObject(i));
			}
		}
		return out;
	}

	static List<JSONObject> addresses(Store st, String uin) {
		return st.user(uin, "addresses", ArrayList::new);
	}

	/**
	 * Sets an address's fields from an add or update request; gives the error reply for a missing
	 * name, mobile or street, or a region that isn't known, and then changes nothing.
	 */
	static JSONObject fill(Store st, JSONObject a, ShopServer.Request req) throws Exception {
		String region = req.get("regionId", req.get("ctid", req.get("pvid", "")));
		String names = regionNames(st.array("regions"), region);
		if (names == null) {
			return ShopServer.error(3, "所在地区不正确");
		}
		String name = req.get("name", ""), mobile = req.get("mobile", ""), street = req.get("address", "");
		if (name.trim().length() == 0 || mobile.trim().length() == 0 || street.trim().length() == 0) {
			return ShopServer.error(4, "收货人、手机和街道地址不能为空");
		}
		a.put("name", name).put("mobile", mobile).put("phone", req.get("phone", "")).put("postcode", req.get("postcode", ""))
				.put("address", names + street).put("regionId", region);
		return null;
	}

	/** The names from the province down to the region with this id, joined; null when unknown. */
	static String regionNames(JSONArray regions, String id) {
		for (JSONObject r : list(regions)) {
			if (r.optString("id").equals(id)) {
				return r.optString("name");
			}
			String below = regionNames(r.optJSONArray("children"), id);
			if (below != null) {
				return r.optString("name") + below;
			}
		}
		return null;
	}

	/** Page pageNo (from 0) of pageSize of a favourites list, newest first. */
	static List<String> page(List<String> favs, ShopServer.Request req) {
		int no = req.getInt("pageNo", 0), size = Math.max(1, req.getInt("pageSize", 10));
		List<String> out = new ArrayList<String>();
		synchronized (favs) {
			for (int i = favs.size() - 1 - no * size; i >= 0 && out.size() < size; i--) {
				out.add(favs.get(i));
			}
		}
		return out;
	}

	/** Removes the request's items from a favourites list: ret "1" when any was there. */
	static JSONObject remove(List<String> favs, ShopServer.Request req) throws Exception {
		boolean any = false;
		synchronized (favs) {
			for (String id : req.get("items", "").split(",")) {
				any |= favs.remove(id);
			}
		}
		return ShopServer.ok(new JSONObject().put("ret", any ? "1" : "0"));
	}
}
