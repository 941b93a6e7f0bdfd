package com.qq.buy.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart's endpoints (PP base): view, change a quantity, remove lines. The cart is the user's
 * list from {@link HomeApi#cart}, lines {itemCode, skuId, num}; cart/addCmdy is in ItemApi and
 * adding to favourites (fav/addFavItemsApi) too. Every answer is the whole cart: lines of items
 * that can be bought, grouped by shop in the cart's order; lines whose item, SKU or stock is gone
 * are the problem items. A line's maxNum is its SKU's stock.
 */
public class CartApi {

	static void register(final ShopServer s) {
		final Store st = s.store;

		s.signedIn("pp", "cart/viewCmdy.xhtml", (req, uin) -> {
			return ShopServer.ok(view(s, uin));
		});

		// itemList: "itemCode$itemAttr$newNum~…"; each named line takes the new number.
		s.signedIn("pp", "cart/modifyCmdy.xhtml", (req, uin) -> {
			List<JSONObject> cart = HomeApi.cart(st, uin);
			synchronized (cart) {
				for (String[] l : lines(req.get("itemList", ""))) {
					JSONObject line = find(st, cart, l[0], l[1]);
					int num = toInt(l[2]);
					if (line != null && num >= 1) {
						line.put("num", num);
					}
				}
			}
			return ShopServer.ok(view(s, uin));
		});

		// itemList: "itemCode$itemAttr$buyNum~…"; each named line leaves the cart.
		s.signedIn("pp", "cart/rmvCmdy.xhtml", (req, uin) -> {
			List<JSONObject> cart = HomeApi.cart(st, uin);
			synchronized (cart) {
				for (String[] l : lines(req.get("itemList", ""))) {
					JSONObject line = find(st, cart, l[0], l[1]);
					if (line != null) {
						cart.remove(line);
					}
				}
			}
			return ShopServer.ok(view(s, uin));
		});
	}

	/** The whole cart as the cart screen reads it: normalItems by shop, then problemItems. */
	static JSONObject view(ShopServer s, String uin) throws Exception {
		Store st = s.store;
		Map<String, JSONArray> byShop = new LinkedHashMap<String, JSONArray>();
		JSONArray problems = new JSONArray();
		List<JSONObject> cart = HomeApi.cart(st, uin);
		synchronized (cart) {
			for (JSONObject line : cart) {
				JSONObject it = st.item(line.optString("itemCode"));
				JSONObject sku = it == null ? null : sku(it, line.optString("skuId"));
				JSONObject o = new JSONObject();
				o.put("itemCode", line.optString("itemCode"));
				o.put("itemTitle", it == null ? "" : it.optString("title"));
				o.put("itemAttr", sku == null ? "" : sku.optString("attr"));
				o.put("buyNum", line.optInt("num"));
				o.put("maxNum", sku == null ? 0 : sku.optInt("stock"));
				o.put("mainLogoUrl", it == null ? "" : HomeApi.picUrl(s, it));
				o.put("supportCod", String.valueOf(it != null && it.optInt("cod") == 1));
				o.put("isSupportWX", String.valueOf(it != null && it.optInt("wx") == 1));
				JSONObject price = new JSONObject();
				price.put("priceValue", sku == null ? 0 : sku.optInt("price"));
				price.put("priceType", 0);
				price.put("priceTypeDesc", "");
				o.put("mostLowPrice", price);
				if (sku == null || sku.optInt("stock") <= 0) {
					problems.put(o);
					continue;
				}
				JSONArray items = byShop.get(it.optString("sellerUin"));
				if (items == null) {
					items = new JSONArray();
					byShop.put(it.optString("sellerUin"), items);
				}
				items.put(o);
			}
		}
		JSONArray normal = new JSONArray();
		for (Map.Entry<String, JSONArray> e : byShop.entrySet()) {
			JSONObject shop = ItemApi.shop(st, e.getKey());
			JSONObject g = new JSONObject();
			g.put("sellerUin", e.getKey());
			g.put("shopName", shop == null ? "" : shop.optString("shopName"));
			g.put("shopType", "0");
			g.put("items", e.getValue());
			normal.put(g);
		}
		JSONObject data = new JSONObject();
		data.put("normalItems", normal);
		JSONArray problemItems = new JSONArray();
		if (problems.length() > 0) {
			problemItems.put(new JSONObject().put("items", problems));
		}
		data.put("problemItems", problemItems);
		return data;
	}

	/** "code$attr$num~…" split into [code, attr, num] triples; blank entries are skipped. */
	static List<String[]> lines(String itemList) {
		List<String[]> out = new ArrayList<String[]>();
		for (String entry : itemList.split("~")) {
			String[] f = entry.split("\\$", -1);
			if (f.length >= 3 && f[0].length() > 0) {
				out.add(new String[] { f[0], f[1], f[2] });
			}
		}
		return out;
	}

	/** The cart line of this item whose SKU has this attribute text, or null. */
	static JSONObject find(Store st, List<JSONObject> cart, String itemCode, String attr) {
		for (Iterator<JSONObject> i = cart.iterator(); i.hasNext();) {
			JSONObject line = i.next();
			if (!line.optString("itemCode").equals(itemCode)) {
				continue;
			}
			JSONObject it = st.item(itemCode);
			JSONObject sku = it == null ? null : sku(it, line.optString("skuId"));
			if ((sku == null ? "" : sku.optString("attr")).equals(attr)) {
				return line;
			}
		}
		return null;
	}

	static JSONObject sku(JSONObject item, String skuId) {
		JSONArray skus = item.optJSONArray("skus");
		for (int i = 0; skus != null && i < skus.length(); i++) {
			if (skus.optJSONObject(i).optString("skuId").equals(skuId)) {
				return skus.optJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject skuByAttr(JSONObject item, String attr) {
		JSONArray skus = item.optJSONArray("skus");
		for (int i = 0; skus != null && i < skus.length(); i++) {
			if (skus.optJSONObject(i).optString("attr").equals(attr)) {
				return skus.optJSONObject(i);
			}
		}
		return null;
	}

	static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
