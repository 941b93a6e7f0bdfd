/*
 * Serves the item page and the shop page from the Store's item, shop, freight and category data,
 * and keeps favourites and cart lines in per-user Store lists. Each change to those lists is made
 * while holding the list's own lock. register creates a single visits map: getItem raises an
 * item's count under the map's lock. getShopComdys copies the map under the same lock and, for an
 * orderType other than 6, 7, 8, 9 or 19, sorts by that copy, so items never opened since start
 * count as zero. Adding to the cart sums the number already in the line with the new one and
 * checks the total against the SKU's stock before it changes anything.
 */
package com.qq.buy.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The item page's and the shop's endpoints (PP base): item, comments, picture-and-text detail,
 * shipping fee, shop info, shop items and categories, add to cart, and favourite item or shop.
 * Shipping templates come from data/freight.json (one per seller); items with freeMail 1 ship free.
 * Favourites are kept per user: {@link #favItems} (item codes) and {@link #favShops} (seller uins).
 */
public class ItemApi {

	static void register(final ShopServer s) {
		final Store st = s.store;
		// How often each item was opened: the shop's "by visits" order.
		final Map<String, Integer> visits = new HashMap<String, Integer>();

		s.route("pp", "item/getItem.xhtml", req -> {
			JSONObject it = st.item(req.get("ic", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			synchronized (visits) {
				Integer n = visits.get(it.optString("itemCode"));
				visits.put(it.optString("itemCode"), n == null ? 1 : n + 1);
			}
			JSONObject shop = shop(st, it.optString("sellerUin"));
			JSONObject bo = new JSONObject();
			bo.put("itemName", it.optString("title"));
			bo.put("itemPrice", it.optInt("price"));
			bo.put("marketPrice", it.optInt("marketPrice"));
			bo.put("activityPrice", 0);
			bo.put("sellerUin", Long.parseLong(it.optString("sellerUin")));
			bo.put("sellerName", shop == null ? "" : shop.optString("shopName"));
			bo.put("cityId", it.optString("city", it.optString("province")));
			bo.put("provinceId", it.optString("province"));
			// an item may say otherwise: cartFlag 0 buy only, fixOrderFlag 0 not fixed-price
			bo.put("cartFlag", it.optInt("cartFlag", 1));
			bo.put("fixOrderFlag", it.optInt("fixOrderFlag", 1));
			bo.put("sellerPayFreight", freightId(st, it));
			bo.put("codFreightId", 0);
			bo.put("isSupportWX", "false");
			JSONArray pics = it.optJSONArray("pics");
			JSONArray ext = new JSONArray();
			for (int i = 1; pics != null && i < pics.length(); i++) {
				ext.put(pic(s, pics.optString(i)));
			}
			bo.put("picLink", pics == null || pics.length() == 0 ? "" : pic(s, pics.optString(0)));
			bo.put("extPicsLink", ext);
			// One stock per SKU; the SKU values also make the item's attribute list.
			JSONArray stocks = new JSONArray();
			Map<String, List<String>> attrs = new LinkedHashMap<String, List<String>>();
			JSONArray skus = it.optJSONArray("skus");
			for (int i = 0; skus != null && i < skus.length(); i++) {
				JSONObject sku = skus.getJSONObject(i);
				JSONObject stock = new JSONObject();
				stock.put("stockAttr", sku.optString("attr"));
				stock.put("stockAttrId", sku.optLong("skuId"));
				stock.put("stockId", sku.optLong("skuId"));
				stock.put("stockCount", sku.optInt("stock"));
				stock.put("stockPrice", sku.optInt("price"));
				stock.put("activityPrice", 0);
				stocks.put(stock);
				for (String pair : sku.optString("attr").split("\\|")) {
					String[] kv = pair.split(":");
					if (kv.length == 2) {
						List<String> values = attrs.get(kv[0]);
						if (values == null) {
							values = new ArrayList<String>();
							attrs.put(kv[0], values);
						}
						if (!values.contains(kv[1])) {
							values.add(kv[1]);
						}
					}
				}
			}
			bo.put("itemStockBo", stocks);
			JSONArray parsed = new JSONArray();
			for (Map.Entry<String, List<String>> e : attrs.entrySet()) {
				JSONArray options = new JSONArray();
				for (String v : e.getValue()) {
					options.put(new JSONObject().put("attrOptionName", v));
				}
				parsed.put(new JSONObject().put("attrName", e.getKey()).put("attrOptionList", options));
			}
			bo.put("parsedAttrList", parsed);
			bo.put("itemLocalCode", it.optString("itemCode").substring(0, 8));
			bo.put("properties", new JSONObject().put("3", it.optInt("cod")).put("44", 0));
			bo.put("colorPrice", new JSONArray());
			bo.put("shopVipPrice", new JSONArray());
			bo.put("redPrice", 0);
			JSONArray cmts = it.optJSONArray("comments");
			bo.put("commentCount", cmts == null ? 0 : cmts.length());
			bo.put("totalBuyNum", it.optInt("sales"));
			bo.put("marketStat", 1);
			return ShopServer.ok(new JSONObject().put("itemBO", bo));
		});

		// The item's comments, newest first, paged (pn from 1).
		s.route("pp", "item/getCmt.xhtml", req -> {
			JSONObject it = st.item(req.get("ic", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			List<JSONObject> cmts = new ArrayList<JSONObject>();
			JSONArray all = it.optJSONArray("comments");
			for (int i = 0; all != null && i < all.length(); i++) {
				cmts.add(all.getJSONObject(i));
			}
			Collections.sort(cmts, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			int ps = Math.max(1, req.getInt("ps", 10));
			int from = (Math.max(1, req.getInt("pn", 1)) - 1) * ps;
			JSONArray list = new JSONArray();
			for (int i = from; i < cmts.size() && i < from + ps; i++) {
				JSONObject c = cmts.get(i);
				JSONObject o = new JSONObject();
				o.put("buyerExplain", c.optString("content"));
				o.put("buyerNickName", c.optString("nick"));
				o.put("buyerEvalTime", String.valueOf(c.optLong("time")));
				o.put("buyerUin", c.optString("uin"));
				o.put("sellerExplain", c.optString("reply"));
				list.put(o);
			}
			JSONObject eval = new JSONObject().put("totalNum", cmts.size()).put("evalInfolist", list);
			return ShopServer.ok(new JSONObject().put("evalPo", eval));
		});

		// Picture-and-text detail: the title, then each picture.
		s.route("pp", "item/getDetail.xhtml", req -> {
			JSONObject it = st.item(req.get("ic", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			StringBuilder html = new StringBuilder("<p>").append(it.optString("title")).append("</p>");
			JSONArray pics = it.optJSONArray("pics");
			for (int i = 0; pics != null && i < pics.length(); i++) {
				html.append("<img src=\"").append(pic(s, pics.optString(i))).append("\"/>");
			}
			return ShopServer.ok(new JSONObject().put("detail", html.toString()));
		});

		// A seller's shipping template: its rules by region.
		s.route("pp", "shippingfee/get.xhtml", req -> {
			JSONObject tpl = st.object("freight").optJSONObject(req.get("sellerUin", ""));
			if (tpl == null || tpl.optInt("id") != req.getInt("freightId", -1)) {
				return ShopServer.error(1, "运费模板不存在");
			}
			JSONObject detail = new JSONObject().put("rules", tpl.getJSONArray("rules"));
			return ShopServer.ok(new JSONObject().put("sftplDetail", detail));
		});

		s.route("pp", "shop/getShopInfo.xhtml", req -> {
			JSONObject shop = shop(st, req.get("shopId", ""));
			if (shop == null) {
				return ShopServer.error(1, "店铺不存在");
			}
			String uin = shop.optString("sellerUin");
			int good = 0, normal = 0, bad = 0, sold = 0, onSale = 0;
			for (JSONObject it : shopItems(st, uin)) {
				onSale++;
				sold += it.optInt("sales");
				JSONArray cmts = it.optJSONArray("comments");
				for (int i = 0; cmts != null && i < cmts.length(); i++) {
					int score = cmts.getJSONObject(i).optInt("score");
					if (score >= 4) {
						good++;
					} else if (score == 3) {
						normal++;
					} else {
						bad++;
					}
				}
			}
			int total = good + normal + bad;
			int rate = (int) Math.round(shop.optDouble("score") * 10);
			JSONObject data = new JSONObject();
			data.put("shopName", shop.optString("shopName"));
			data.put("logo", pic(s, shop.optString("logo")));
			// Credit grows with what the shop sold.
			data.put("sellerLevelCount", sold / 10);
			data.put("goodEval", good);
			data.put("normalEval", normal);
			data.put("badEval", bad);
			data.put("goodEvalRate", total == 0 ? "100%" : (good * 1000 / total) / 10.0 + "%");
			data.put("property", "");
			data.put("sellerUin", uin);
			data.put("itemCountOnSale", onSale);
			data.put("sellerLocation", shop.optString("province"));
			data.put("regTime", shop.optString("regTime"));
			data.put("mobileNo", shop.optString("mobileNo"));
			data.put("totalEval", rate);
			data.put("goodDescriptionMatch", rate);
			data.put("attitudeOfService", rate);
			data.put("speedOfDelivery", rate);
			return ShopServer.ok(data);
		});

		// A shop's items, in a category (0 for all), sorted and paged (pageIndex from 0).
		s.route("pp", "shop/getShopComdys.xhtml", req -> {
			if (shop(st, req.get("shopId", "")) == null) {
				return ShopServer.error(1, "店铺不存在");
			}
			final List<JSONObject> all = new ArrayList<JSONObject>();
			JSONArray catalogue = st.array("items");
			for (int i = 0; i < catalogue.length(); i++) {
				all.add(catalogue.getJSONObject(i));
			}
			String cat = req.get("catId", "0");
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject it : shopItems(st, req.get("shopId"))) {
				if (cat.equals("0") || ("/" + it.optString("category") + "/").contains("/" + cat + "/")) {
					items.add(it);
				}
			}
			final Map<String, Integer> seen;
			synchronized (visits) {
				seen = new HashMap<String, Integer>(visits);
			}
			switch (req.getInt("orderType", 21)) {
			case 6: // up time, oldest first: catalogue order
				Collections.sort(items, (a, b) -> all.indexOf(a) - all.indexOf(b));
				break;
			case 7:
				Collections.sort(items, (a, b) -> all.indexOf(b) - all.indexOf(a));
				break;
			case 8:
				Collections.sort(items, (a, b) -> a.optInt("price") - b.optInt("price"));
				break;
			case 9:
				Collections.sort(items, (a, b) -> b.optInt("price") - a.optInt("price"));
				break;
			case 19:
				Collections.sort(items, (a, b) -> b.optInt("sales") - a.optInt("sales"));
				break;
			default:
				Collections.sort(items, (a, b) -> count(seen, b) - count(seen, a));
			}
			int size = Math.max(1, req.getInt("pageSize", 10));
			int from = Math.max(0, req.getInt("pageIndex", 0)) * size;
			JSONArray out = new JSONArray();
			for (int i = from; i < items.size() && i < from + size; i++) {
				JSONObject it = items.get(i);
				JSONObject o = new JSONObject();
				o.put("itemId", it.optString("itemCode"));
				o.put("title", it.optString("title"));
				o.put("image120", HomeApi.picUrl(s, it));
				o.put("image200", HomeApi.picUrl(s, it));
				o.put("price", it.optInt("price"));
				int stock = 0;
				JSONArray skus = it.optJSONArray("skus");
				for (int k = 0; skus != null && k < skus.length(); k++) {
					stock += skus.getJSONObject(k).optInt("stock");
				}
				o.put("num", stock);
				o.put("soldNum", it.optInt("sales"));
				o.put("transportPriceType", it.optInt("freeMail") == 1 ? 1 : 2);
				o.put("sendType", it.optInt("cod") == 1 ? 2 : 1);
				o.put("normalMailPrice", 0);
				o.put("expressMailPrice", 0);
				o.put("shopAddr", it.optString("province"));
				out.put(o);
			}
			return ShopServer.ok(new JSONObject().put("items", out));
		});

		// The catalogue's categories that hold this shop's items, with only those children.
		s.route("pp", "shop/getShopCategorys.xhtml", req -> {
			if (shop(st, req.get("shopId", "")) == null) {
				return ShopServer.error(1, "店铺不存在");
			}
			List<String> used = new ArrayList<String>();
			for (JSONObject it : shopItems(st, req.get("shopId"))) {
				used.addAll(java.util.Arrays.asList(it.optString("category").split("/")));
			}
			JSONArray out = new JSONArray();
			JSONArray cats = st.array("categories");
			for (int i = 0; i < cats.length(); i++) {
				JSONObject cat = cats.getJSONObject(i);
				if (!used.contains(cat.optString("id"))) {
					continue;
				}
				JSONArray childs = new JSONArray();
				JSONArray children = cat.optJSONArray("children");
				for (int k = 0; children != null && k < children.length(); k++) {
					JSONObject child = children.getJSONObject(k);
					if (used.contains(child.optString("id"))) {
						childs.put(category(child, cat.optInt("id"), new JSONArray()));
					}
				}
				out.put(category(cat, 0, childs));
			}
			return ShopServer.ok(new JSONObject().put("items", out));
		});

		// A cart line per item and SKU, {itemCode, skuId, num}; adding again adds to its count.
		s.signedIn("pp", "cart/addCmdy.xhtml", (req, uin) -> {
			JSONObject it = st.item(req.get("itemCode", ""));
			if (it == null) {
				return ShopServer.error(2, "商品不存在");
			}
			JSONObject sku = null;
			JSONArray skus = it.optJSONArray("skus");
			for (int i = 0; skus != null && i < skus.length(); i++) {
				if (skus.getJSONObject(i).optString("attr").equals(req.get("itemAttr", ""))) {
					sku = skus.getJSONObject(i);
				}
			}
			if (sku == null) {
				return ShopServer.error(3, "请选择商品属性");
			}
			int num = req.getInt("buyNum", 0);
			if (num <= 0) {
				return ShopServer.error(4, "购买数量不正确");
			}
			List<JSONObject> cart = HomeApi.cart(st, uin);
			synchronized (cart) {
				JSONObject line = null;
				for (JSONObject l : cart) {
					if (l.optString("itemCode").equals(it.optString("itemCode"))
							&& l.optString("skuId").equals(sku.optString("skuId"))) {
						line = l;
					}
				}
				int had = line == null ? 0 : line.optInt("num");
				if (had + num > sku.optInt("stock")) {
					return ShopServer.error(5, "库存不足");
				}
				if (line == null) {
					line = new JSONObject().put("itemCode", it.optString("itemCode")).put("skuId", sku.optString("skuId"));
					cart.add(line);
				}
				line.put("num", had + num);
			}
			return ShopServer.ok(null);
		});

		// Favourite items: result per code, "0" added, "271" already there.
		s.signedIn("pp", "fav/addFavItemsApi.xhtml", (req, uin) -> {
			List<String> favs = favItems(st, uin);
			JSONArray result = new JSONArray();
			synchronized (favs) {
				for (String code : req.get("items", "").split(",")) {
					if (code.length() == 0) {
						continue;
					}
					if (st.item(code) == null) {
						result.put("1");
					} else if (favs.contains(code)) {
						result.put("271");
					} else {
						favs.add(code);
						result.put("0");
					}
				}
			}
			return ShopServer.ok(new JSONObject().put("result", result));
		});

		// Favourite shop: ret "1" when the shop is (now) among the user's favourites.
		s.signedIn("pp", "fav/addFavShopApi.xhtml", (req, uin) -> {
			String shopId = req.get("shopId", "");
			if (shop(st, shopId) == null) {
				return ShopServer.ok(new JSONObject().put("ret", "0"));
			}
			List<String> favs = favShops(st, uin);
			synchronized (favs) {
				if (!favs.contains(shopId)) {
					favs.add(shopId);
				}
			}
			return ShopServer.ok(new JSONObject().put("ret", "1"));
		});
	}

	/** A user's favourite item codes, oldest first. */
	static List<String> favItems(Store st, String uin) {
		return st.user(uin, "favItems", ArrayList::new);
	}

	/** A user's favourite shop ids (seller uins), oldest first. */
	static List<String> favShops(Store st, String uin) {
		return st.user(uin, "favShops", ArrayList::new);
	}

	static JSONObject shop(Store st, String sellerUin) {
		JSONArray shops = st.array("shops");
		for (int i = 0; i < shops.length(); i++) {
			JSONObject shop = shops.optJSONObject(i);
			if (shop != null && shop.optString("sellerUin").equals(sellerUin)) {
				return shop;
			}
		}
		return null;
	}

	static List<JSONObject> shopItems(Store st, String sellerUin) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray items = st.array("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.optJSONObject(i).optString("sellerUin").equals(sellerUin)) {
				out.add(items.optJSONObject(i));
			}
		}
		return out;
	}

	/** 1 (the seller pays) for free-mail items, else the id of the seller's shipping template. */
	static int freightId(Store st, JSONObject item) {
		if (item.optInt("freeMail") == 1) {
			return 1;
		}
		JSONObject tpl = st.object("freight").optJSONObject(item.optString("sellerUin"));
		return tpl == null ? 1 : tpl.optInt("id");
	}

	static String pic(ShopServer s, String name) {
		return s.url() + "/static/img/" + name + ".png";
	}

	private static JSONObject category(JSONObject cat, int parentId, JSONArray childs) throws Exception {
		return new JSONObject().put("categoryId", cat.optInt("id")).put("parentId", parentId)
				.put("desc", cat.optString("name")).put("picUrl", "").put("childs", childs);
	}

	private static int count(Map<String, Integer> visits, JSONObject item) {
		Integer n = visits.get(item.optString("itemCode"));
		return n == null ? 0 : n;
	}
}
