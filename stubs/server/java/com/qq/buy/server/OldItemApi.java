package com.qq.buy.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The old item page's endpoints (plain base, getServerUrl): item, pictures and detail, score,
 * comments, collocations, recommendations and add to cart.
 * <p>
 * On this base an item code names one SKU: the catalogue item's first 20 characters, then 12 hex
 * digits of the SKU id. A SKU's id is the catalogue code's last 12 hex digits plus the SKU's place
 * in the item's list, so the first SKU's code is the catalogue code itself. The spu id is the
 * 20-character prefix. Gifts, packages, promotions, buy limits, extra comments and detail texts
 * come from data/olditems.json, keyed by the catalogue code.
 */
public class OldItemApi {

	static final int GIFT = 1;
	static final int PACKAGE = 2;

	static void register(final ShopServer s) {
		final Store st = s.store;
		// Promotions run from the server's start for their number of hours.
		final long started = System.currentTimeMillis() / 1000;

		s.route("", "item/getItem.xhtml", req -> {
			JSONObject it = byPrefix(st, req.get("itemCode", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			JSONObject extra = extra(st, it);
			JSONObject shop = ItemApi.shop(st, it.optString("sellerUin"));
			JSONArray skus = it.optJSONArray("skus");
			JSONArray views = new JSONArray();
			for (int i = 0; i < skus.length(); i++) {
				JSONObject sku = skus.getJSONObject(i);
				JSONObject v = new JSONObject();
				v.put("skuId", String.valueOf(skuId(it, i)));
				v.put("disSellPrice", String.valueOf(sku.optInt("price")));
				JSONObject prom = extra.optJSONObject("promotion");
				if (prom != null) {
					v.put("timePrice", new JSONObject().put("price", prom.optInt("price"))
							.put("promotionDesc", prom.optString("desc")).put("startTime", started)
							.put("endTime", started + prom.optLong("hours") * 3600));
				}
				v.put("cooperatorSubAccountId", it.optString("sellerUin"));
				v.put("skuTitle", it.optString("title"));
				v.put("skuSaleAttr", saleAttr(st, sku.optString("attr"), false));
				v.put("skuSaleAttrDesc", sku.optString("attr"));
				v.put("skuSaleAttrOrder", saleAttr(st, sku.optString("attr"), true));
				v.put("skuBuyLimit", extra.optInt("buyLimit"));
				v.put("skuReferPrice", String.valueOf(it.optInt("marketPrice")));
				v.put("skuState", sku.optInt("stock") > 0 ? "0" : "1");
				v.put("skuCategoryAttrDesc", sku.optString("attr"));
				v.put("viewCooperatorBasePo", new JSONObject().put("cooperatorId", it.optString("sellerUin"))
						.put("cooperatorName", shop == null ? "" : shop.optString("shopName")));
				// "68" in the property name tells the page that the item has gifts or packages.
				v.put("skuProperty", new JSONObject().put("name", extra.has("gifts") || extra.has("packages") ? "68" : ""));
				v.put("mainLogoUrl", new JSONObject().put("120x120", picUrl(s, it, 0, "120x120")));
				JSONObject stock = new JSONObject();
				stock.put("stockId", String.valueOf(skuId(it, i)));
				stock.put("stockPrice", String.valueOf(sku.optInt("price")));
				stock.put("stockRealNum", sku.optInt("stock"));
				stock.put("stockLockNum", 0);
				stock.put("stockSellingNum", 0);
				stock.put("storeHouseId", it.optString("sellerUin"));
				stock.put("coverArea", new JSONArray().put(it.optString("province")));
				v.put("viewStockPo", new JSONArray().put(stock));
				views.put(v);
			}
			String cat = it.optString("category");
			JSONObject spu = new JSONObject();
			spu.put("spuId", spuId(it));
			spu.put("spuKeyAttrDesc", "店铺:" + (shop == null ? "" : shop.optString("shopName")) + "|类目:" + categoryName(st, cat));
			spu.put("spuKeyAttr", cat);
			spu.put("categoryId", cat.substring(cat.indexOf('/') + 1));
			spu.put("cooperatorId", it.optString("sellerUin"));
			spu.put("viewSkuPo", views);
			JSONObject data = new JSONObject();
			data.put("currSku", new JSONObject().put("integral", it.optInt("price") / 100));
			data.put("SpuPo", spu);
			return ShopServer.ok(data);
		});

		// option 1: the pictures in every size; option 2: the picture-and-text sections.
		s.route("", "item/getItemPicDetail.xhtml", req -> {
			JSONObject it = byPrefix(st, req.get("itemCode", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			JSONArray pics = it.optJSONArray("pics");
			JSONObject list = new JSONObject();
			if ("2".equals(req.get("option"))) {
				JSONArray sections = new JSONArray();
				StringBuilder desc = new StringBuilder("<p>" + it.optString("title") + "</p>");
				for (int i = 0; i < pics.length(); i++) {
					desc.append("<img src=\"").append(picUrl(s, it, i, "400x400")).append("\"/>");
				}
				// Links to the items sold with it, in the address form the page hands to the app.
				for (JSONObject c : collocations(st, extra(st, it), "packages")) {
					JSONObject other = st.item(c.optString("itemCode"));
					desc.append("<p>搭配推荐：<a href=\"http://item.buy.qq.com/item/").append(other.optString("itemCode"))
							.append(".html\">").append(other.optString("title")).append("</a></p>");
				}
				sections.put(new JSONObject().put("skuDetailDesc", desc.toString()));
				StringBuilder attrs = new StringBuilder();
				JSONArray skus = it.optJSONArray("skus");
				for (int i = 0; i < skus.length(); i++) {
					attrs.append(skus.getJSONObject(i).optString("attr").replace('|', ' ')).append("<br/>");
				}
				sections.put(new JSONObject().put("skuDetailDesc", attrs.toString()));
				JSONArray texts = extra(st, it).optJSONArray("details");
				for (int i = 0; i < 5; i++) {
					sections.put(new JSONObject().put("skuDetailDesc", texts == null ? "" : texts.optString(i)));
				}
				list.put("viewSkuDetailPo", sections);
			} else {
				JSONArray out = new JSONArray();
				String[] sizes = { "60x60", "120x120", "200x200", "320x320", "400x400" };
				for (int i = 0; i < pics.length(); i++) {
					JSONObject logo = new JSONObject();
					for (String size : sizes) {
						logo.put(size, picUrl(s, it, i, size));
					}
					out.put(new JSONObject().put("logoUrl", logo));
				}
				list.put("viewSkuPicturePo", out);
			}
			return ShopServer.ok(new JSONObject().put("SkuPicDetailListPo", list));
		});

		// The share of good comments (score 4 or 5) in percent, the count, and the newest cmtNum.
		s.route("", "item/itemScore.xhtml", req -> {
			JSONObject it = bySpu(st, req.get("spuId", ""), req.get("coopId", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			List<JSONObject> all = comments(st, it);
			int good = 0;
			for (JSONObject c : all) {
				if (c.optInt("score") >= 4) {
					good++;
				}
			}
			JSONArray first = new JSONArray();
			for (JSONObject c : all.subList(0, Math.min(req.getInt("cmtNum", 1), all.size()))) {
				first.put(new JSONObject().put("nickName", c.optString("nick")).put("content", c.optString("content"))
						.put("time", c.optLong("time")));
			}
			JSONObject data = new JSONObject();
			data.put("rate", all.isEmpty() ? 0 : good * 100 / all.size());
			data.put("count", all.size());
			data.put("comments", first);
			return ShopServer.ok(data);
		});

		// Comments newest first, pageNo counted from 0.
		s.route("", "item/itemComments.xhtml", req -> {
			JSONObject it = bySpu(st, req.get("spuId", ""), req.get("coopId", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			List<JSONObject> all = comments(st, it);
			int size = req.getInt("pageSize", 10);
			int from = Math.max(0, req.getInt("pageNo", 0)) * size;
			JSONArray out = new JSONArray();
			for (JSONObject c : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()))) {
				JSONArray replys = new JSONArray();
				JSONArray r = c.optJSONArray("replys");
				for (int i = 0; r != null && i < r.length(); i++) {
					replys.put(new JSONObject().put("content", r.optString(i)));
				}
				out.put(new JSONObject().put("content", c.optString("content")).put("virtue", c.optString("virtue"))
						.put("defect", c.optString("defect")).put("nickName", c.optString("nick"))
						.put("time", String.valueOf(c.optLong("time"))).put("uin", c.optString("uin")).put("replys", replys));
			}
			return ShopServer.ok(new JSONObject().put("comments", out));
		});

		// The gifts and packages of the item that holds the SKU (sku = the SKU's decimal id).
		s.route("", "collocations/list.xhtml", req -> {
			JSONObject it = null;
			long id = -1;
			try {
				id = Long.parseLong(req.get("sku", ""));
			} catch (NumberFormatException e) {
			}
			JSONArray items = st.array("items");
			for (int i = 0; i < items.length() && it == null; i++) {
				JSONObject cand = items.getJSONObject(i);
				long place = id - skuId(cand, 0);
				if (place >= 0 && place < cand.optJSONArray("skus").length()) {
					it = cand;
				}
			}
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			JSONObject extra = extra(st, it);
			JSONObject data = new JSONObject();
			data.put("giftlist", collocationList(s, st, extra, "gifts"));
			data.put("packagelist", collocationList(s, st, extra, "packages"));
			return ShopServer.ok(data);
		});

		// Items of the same top category first, then the same seller's, then the best sellers.
		s.route("", "item/listRecommends.xhtml", req -> {
			final JSONObject it = byPrefix(st, req.get("itemCode", ""));
			if (it == null) {
				return ShopServer.error(1, "商品不存在");
			}
			final String top = it.optString("category").split("/")[0] + "/";
			List<JSONObject> others = new ArrayList<JSONObject>(HomeApi.bySales(st));
			others.remove(it);
			Collections.sort(others, (a, b) -> rank(b, it, top) - rank(a, it, top));
			JSONArray out = new JSONArray();
			for (JSONObject o : others.subList(0, Math.min(4, others.size()))) {
				out.put(new JSONObject().put("itemCode", o.optString("itemCode")).put("title", o.optString("title"))
						.put("price", o.optInt("price")).put("mainImg120", picUrl(s, o, 0, "120x120")));
			}
			return ShopServer.ok(new JSONObject().put("item", out));
		});

		s.route("", "cart/addCmdy.xhtml", req -> addToCart(st, req));
		// The main SKU with its gifts and chosen packages (reId/reCid/reNum, comma lists).
		s.route("", "cart/addActCmdy.xhtml", req -> addToCart(st, req));
	}

	/**
	 * Adds cid (with sale attribute sa) nu times to the user's cart, and each collocation of the
	 * request once per reNum. Lines are {itemCode, skuId, num}; a gift or package line also holds
	 * its collocation id, type and price, and the main item it goes with. Nothing is added when any
	 * part fails: 2057 over the buy limit, 2058 short of stock.
	 */
	static Object addToCart(Store st, ShopServer.Request req) throws Exception {
		String uin = req.uin();
		if (uin == null) {
			return ShopServer.error(1, "未登录");
		}
		String code = req.get("cid", "");
		JSONObject it = byPrefix(st, code);
		int place = it == null ? -1 : place(it, code);
		if (place < 0) {
			return ShopServer.error(2, "商品不存在");
		}
		JSONObject sku = it.optJSONArray("skus").getJSONObject(place);
		if (!saleAttr(st, sku.optString("attr"), false).equals(req.get("sa", ""))) {
			return ShopServer.error(3, "请选择商品属性");
		}
		int num = req.getInt("nu", 0);
		if (num <= 0) {
			return ShopServer.error(4, "购买数量不正确");
		}
		List<JSONObject> adds = new ArrayList<JSONObject>();
		adds.add(line(it, sku, num));
		String[] ids = req.get("reId", "").split(",");
		String[] cids = req.get("reCid", "").split(",");
		String[] nums = req.get("reNum", "").split(",");
		JSONObject extra = extra(st, it);
		for (int i = 0; i < ids.length && ids[i].length() > 0; i++) {
			JSONObject c = null;
			int type = 0;
			for (String kind : new String[] { "gifts", "packages" }) {
				for (JSONObject cand : collocations(st, extra, kind)) {
					if (cand.optString("id").equals(ids[i])) {
						c = cand;
						type = kind.equals("gifts") ? GIFT : PACKAGE;
					}
				}
			}
			JSONObject other = c == null ? null : st.item(c.optString("itemCode"));
			if (other == null || i >= cids.length || !cids[i].equalsIgnoreCase(other.optString("itemCode"))) {
				return ShopServer.error(5, "搭配商品不存在");
			}
			JSONObject otherSku = other.optJSONArray("skus").getJSONObject(0);
			int n = i < nums.length ? Integer.parseInt(nums[i].trim()) : 1;
			JSONObject l = line(other, otherSku, n);
			l.put("collocationId", c.optString("id"));
			l.put("collocationType", type);
			l.put("price", type == GIFT ? 0 : otherSku.optInt("price") - c.optInt("deltaPrice"));
			l.put("mainItemCode", it.optString("itemCode"));
			adds.add(l);
		}
		List<JSONObject> cart = HomeApi.cart(st, uin);
		synchronized (cart) {
			int limit = extra.optInt("buyLimit");
			for (JSONObject add : adds) {
				JSONObject had = find(cart, add);
				int total = add.optInt("num") + (had == null ? 0 : had.optInt("num"));
				if (add == adds.get(0) && limit > 0 && total > limit) {
					return ShopServer.error(2057, "购买超过限制");
				}
				JSONObject addIt = st.item(add.optString("itemCode"));
				JSONArray skus = addIt.optJSONArray("skus");
				for (int i = 0; i < skus.length(); i++) {
					if (skus.getJSONObject(i).optString("skuId").equals(add.optString("skuId"))
							&& total > skus.getJSONObject(i).optInt("stock")) {
						return ShopServer.error(2058, "库存不足");
					}
				}
			}
			for (JSONObject add : adds) {
				JSONObject had = find(cart, add);
				if (had == null) {
					cart.add(add);
				} else {
					had.put("num", had.optInt("num") + add.optInt("num"));
				}
			}
		}
		return ShopServer.ok(null);
	}

	private static JSONObject line(JSONObject it, JSONObject sku, int num) throws Exception {
		return new JSONObject().put("itemCode", it.optString("itemCode")).put("skuId", sku.optString("skuId")).put("num", num);
	}

	/** The cart line for the same SKU, as the same kind of line (plain, or the same collocation). */
	private static JSONObject find(List<JSONObject> cart, JSONObject add) {
		for (JSONObject l : cart) {
			if (l.optString("itemCode").equals(add.optString("itemCode")) && l.optString("skuId").equals(add.optString("skuId"))
					&& l.optString("collocationId").equals(add.optString("collocationId"))
					&& l.optString("mainItemCode").equals(add.optString("mainItemCode"))) {
				return l;
			}
		}
		return null;
	}

	private static JSONArray collocationList(ShopServer s, Store st, JSONObject extra, String kind) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : collocations(st, extra, kind)) {
			JSONObject other = st.item(c.optString("itemCode"));
			JSONObject sku = other.optJSONArray("skus").getJSONObject(0);
			JSONObject o = new JSONObject();
			o.put("id", c.optString("id"));
			o.put("type", kind.equals("gifts") ? GIFT : PACKAGE);
			// A gift costs nothing: its whole price is taken off.
			o.put("deltaPrice", kind.equals("gifts") ? sku.optInt("price") : c.optInt("deltaPrice"));
			o.put("viceLimitNum", 1);
			o.put("itemCode", other.optString("itemCode"));
			o.put("skuTitle", other.optString("title"));
			o.put("stockPrice", sku.optInt("price"));
			o.put("skuReferPrice", other.optInt("marketPrice"));
			o.put("skuSaleAttr", saleAttr(st, sku.optString("attr"), false));
			o.put("mainLogoUrl60", picUrl(s, other, 0, "60x60"));
			o.put("mainLogoUrl80", picUrl(s, other, 0, "80x80"));
			out.put(o);
		}
		return out;
	}

	private static List<JSONObject> collocations(Store st, JSONObject extra, String kind) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray list = extra.optJSONArray(kind);
		for (int i = 0; list != null && i < list.length(); i++) {
			if (st.item(list.optJSONObject(i).optString("itemCode")) != null) {
				out.add(list.optJSONObject(i));
			}
		}
		return out;
	}

	/** The item's comments with the old site's own, newest first. */
	private static List<JSONObject> comments(Store st, JSONObject it) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (JSONArray a : new JSONArray[] { it.optJSONArray("comments"), extra(st, it).optJSONArray("comments") }) {
			for (int i = 0; a != null && i < a.length(); i++) {
				all.add(a.optJSONObject(i));
			}
		}
		Collections.sort(all, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		return all;
	}

	private static int rank(JSONObject o, JSONObject it, String top) {
		return (o.optString("category").startsWith(top) ? 2 : 0) + (o.optString("sellerUin").equals(it.optString("sellerUin")) ? 1 : 0);
	}

	/**
	 * A SKU's sale attribute from its "name:value|..." text: the property and option ids of
	 * data/properties.json, "1:2_2:1" (the app sends it unescaped in a query, where '|' is refused);
	 * or (order) the option ids alone, "2|1". An unknown name or value keeps its text, and its
	 * order is 0.
	 */
	static String saleAttr(Store st, String attr, boolean order) {
		JSONArray props = st.array("properties");
		StringBuilder out = new StringBuilder();
		for (String pair : attr.split("\\|")) {
			String[] kv = pair.split(":");
			String name = kv[0], value = kv.length > 1 ? kv[1] : "";
			String propId = name, optId = order ? "0" : value;
			for (int i = 0; i < props.length(); i++) {
				JSONObject p = props.optJSONObject(i);
				if (p.optString("name").equals(name)) {
					propId = p.optString("id");
					JSONArray opts = p.optJSONArray("options");
					for (int j = 0; opts != null && j < opts.length(); j++) {
						if (opts.optJSONObject(j).optString("name").equals(value)) {
							optId = opts.optJSONObject(j).optString("id");
						}
					}
				}
			}
			if (out.length() > 0) {
				out.append(order ? '|' : '_');
			}
			out.append(order ? optId : propId + ":" + optId);
		}
		return out.toString();
	}

	private static String categoryName(Store st, String path) {
		String sub = path.substring(path.indexOf('/') + 1);
		JSONArray cats = st.array("categories");
		for (int i = 0; i < cats.length(); i++) {
			JSONArray children = cats.optJSONObject(i).optJSONArray("children");
			for (int j = 0; children != null && j < children.length(); j++) {
				if (children.optJSONObject(j).optString("id").equals(sub)) {
					return children.optJSONObject(j).optString("name");
				}
			}
		}
		return "";
	}

	static String spuId(JSONObject it) {
		return it.optString("itemCode").substring(0, 20);
	}

	static long skuId(JSONObject it, int place) {
		return Long.parseLong(it.optString("itemCode").substring(20), 16) + place;
	}

	/** The SKU's place in the item's list for an item code, or -1. */
	static int place(JSONObject it, String code) {
		try {
			long place = Long.parseLong(code.substring(20), 16) - skuId(it, 0);
			return place >= 0 && place < it.optJSONArray("skus").length() ? (int) place : -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** The catalogue item whose code starts with the code's first 20 characters, or null. */
	static JSONObject byPrefix(Store st, String code) {
		if (code == null || code.trim().length() != 32) {
			return null;
		}
		JSONArray items = st.array("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.optJSONObject(i);
			if (spuId(it).equalsIgnoreCase(code.trim().substring(0, 20))) {
				return it;
			}
		}
		return null;
	}

	private static JSONObject bySpu(Store st, String spuId, String coopId) {
		JSONObject it = byPrefix(st, spuId + "000000000000");
		return it != null && it.optString("sellerUin").equals(coopId) ? it : null;
	}

	private static JSONObject extra(Store st, JSONObject it) {
		JSONObject e = st.object("olditems").optJSONObject(it.optString("itemCode"));
		return e == null ? new JSONObject() : e;
	}

	private static String picUrl(ShopServer s, JSONObject it, int i, String size) {
		JSONArray pics = it.optJSONArray("pics");
		String name = pics == null || pics.length() <= i ? "none" : pics.optString(i);
		return s.url() + "/static/img/" + name + "_" + size + ".png";
	}
}
