package com.qq.buy.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The category tab's and the search's endpoints: the category source file and {@code s/list.xhtml}.
 *
 * A search path {@code p} is a list of segments, each followed by "-": "0,&lt;category id&gt;" names
 * a category (categories.json; "0,0" is the root, all of them), "&lt;property id&gt;,&lt;option id&gt;"
 * an option of a property (properties.json, matched against the items' SKU attributes "name:value").
 * Property paths start at the root when no category is named, as the app cuts an option's path
 * back to its parent at the last "-". The category tab sends
 * "0,1-0,101-" for "1/101". Answers give paths in one order, categories first, so that the crumbs'
 * and the clusters' paths compare equal. Prices {@code bp}/{@code ep} are whole yuan; {@code addr}
 * is a place name (or an area of search.json) matched against the shop address.
 */
public class SearchApi {

	/** The root of the categories: a path segment that names all of them. */
	static final String ROOT = "0,0";

	static void register(final ShopServer s) {
		final Store st = s.store;

		// The category tree for the category tab (kept by the app for its next start).
		s.route("static", "cat/category_source_new.json", req -> {
			JSONArray out = new JSONArray();
			JSONArray cats = st.array("categories");
			for (int i = 0; i < cats.length(); i++) {
				JSONObject cat = cats.getJSONObject(i);
				JSONArray children = new JSONArray();
				StringBuilder desc = new StringBuilder();
				JSONArray subs = cat.optJSONArray("children");
				for (int j = 0; subs != null && j < subs.length(); j++) {
					JSONObject sub = subs.getJSONObject(j);
					JSONObject c = new JSONObject();
					c.put("code", cat.optString("id") + "/" + sub.optString("id"));
					c.put("name", sub.optString("name"));
					c.put("displayStyle", sub.optInt("displayStyle", 1));
					c.put("jumpType", 0);
					children.put(c);
					desc.append(j > 0 ? " " : "").append(sub.optString("name"));
				}
				JSONObject o = new JSONObject();
				o.put("code", cat.optString("id"));
				o.put("name", cat.optString("name"));
				o.put("desc", desc.toString());
				o.put("imgUrl", s.url() + "/static/img/cat_" + cat.optString("id") + ".png");
				o.put("children", children);
				out.put(o);
			}
			return out;
		});

		s.route("pp", "s/list.xhtml", req -> {
			Query q = new Query(st, req);
			List<JSONObject> found = new ArrayList<JSONObject>();
			JSONArray all = st.array("items");
			for (int i = 0; i < all.length(); i++) {
				JSONObject it = all.getJSONObject(i);
				if (q.matches(it, true)) {
					found.add(it);
				}
			}
			sort(found, req.getInt("os", 13));

			JSONObject data = new JSONObject();
			data.put("keyType", q.isRecharge() ? 1 : 0);
			data.put("totalNum", found.size());
			data.put("paths", q.crumbs());
			data.put("cluster", q.clusters(all));
			data.put("properties", q.properties(found));
			int ps = Math.max(1, req.getInt("ps", 10));
			int from = (Math.max(1, req.getInt("pn", 1)) - 1) * ps;
			JSONArray items = new JSONArray();
			for (int i = from; i < Math.min(found.size(), from + ps); i++) {
				items.put(listItem(s, st, found.get(i)));
			}
			data.put("items", items);
			return ShopServer.ok(data);
		});
	}

	/** os: 6 price up, 7 price down, 24 sales down; any other keeps the catalogue's order. */
	static void sort(List<JSONObject> items, int os) {
		if (os == 6) {
			Collections.sort(items, (a, b) -> a.optInt("price") - b.optInt("price"));
		} else if (os == 7) {
			Collections.sort(items, (a, b) -> b.optInt("price") - a.optInt("price"));
		} else if (os == 24) {
			Collections.sort(items, (a, b) -> b.optInt("sales") - a.optInt("sales"));
		}
	}

	static JSONObject listItem(ShopServer s, Store st, JSONObject it) throws Exception {
		JSONObject o = new JSONObject();
		String pic = HomeApi.picUrl(s, it);
		o.put("itemCode", it.optString("itemCode"));
		o.put("title", it.optString("title"));
		o.put("price", String.valueOf(it.optInt("price")));
		o.put("mainImg200", pic);
		o.put("mainImg120", pic);
		o.put("soldNum", it.optInt("sales"));
		o.put("qqShop", it.optInt("qqShop"));
		o.put("codStatus", it.optInt("cod"));
		o.put("shopAddr", shopAddr(st, it));
		o.put("freeMail", it.optInt("freeMail") == 1);
		o.put("promotion", it.optInt("promotion"));
		return o;
	}

	/** "广东 深圳市": the names of the item's province and city in regions.json. */
	static String shopAddr(Store st, JSONObject it) {
		JSONArray provinces = st.array("regions");
		for (int i = 0; i < provinces.length(); i++) {
			JSONObject p = provinces.optJSONObject(i);
			if (p.optString("id").equals(it.optString("province"))) {
				String addr = p.optString("name");
				JSONArray cities = p.optJSONArray("children");
				for (int j = 0; cities != null && j < cities.length(); j++) {
					if (cities.optJSONObject(j).optString("id").equals(it.optString("city"))) {
						addr += " " + cities.optJSONObject(j).optString("name");
					}
				}
				return addr;
			}
		}
		return "";
	}

	/** One search request, its path read against the catalogue's categories and properties. */
	static class Query {
		final Store st;
		final String keyword, addr;
		final int minPrice, maxPrice;
		final boolean freeMail, cod;
		/** The named categories in path order, each {id, name, children}. */
		final List<JSONObject> cats = new ArrayList<JSONObject>();
		/** The named options: property id, its option. */
		final List<String[]> props = new ArrayList<String[]>();
		/** Segments naming nothing: no item matches them. */
		boolean unknown;

		Query(Store st, ShopServer.Request req) {
			this.st = st;
			keyword = req.get("k", "").trim();
			addr = req.get("addr", "").trim();
			minPrice = req.getInt("bp", -1);
			maxPrice = req.getInt("ep", -1);
			freeMail = "1".equals(req.get("fm"));
			cod = "2".equals(req.get("cod"));
			for (String seg : req.get("p", "").split("-")) {
				if (seg.trim().length() == 0) {
					continue;
				}
				String[] kv = seg.trim().split(",", 2);
				if (seg.trim().equals(ROOT)) {
					continue;
				} else if (kv.length == 2 && kv[0].equals("0") && category(kv[1]) != null) {
					cats.add(category(kv[1]));
				} else if (kv.length == 2 && option(kv[0], kv[1]) != null) {
					props.add(kv);
				} else {
					unknown = true;
				}
			}
		}

		JSONObject category(String id) {
			JSONArray top = st.array("categories");
			for (int i = 0; i < top.length(); i++) {
				JSONObject c = top.optJSONObject(i);
				if (c.optString("id").equals(id)) {
					return c;
				}
				JSONArray subs = c.optJSONArray("children");
				for (int j = 0; subs != null && j < subs.length(); j++) {
					if (subs.optJSONObject(j).optString("id").equals(id)) {
						return subs.optJSONObject(j);
					}
				}
			}
			return null;
		}

		JSONObject property(String id) {
			JSONArray all = st.array("properties");
			for (int i = 0; i < all.length(); i++) {
				if (all.optJSONObject(i).optString("id").equals(id)) {
					return all.optJSONObject(i);
				}
			}
			return null;
		}

		JSONObject option(String propId, String optId) {
			JSONObject prop = property(propId);
			JSONArray opts = prop == null ? null : prop.optJSONArray("options");
			for (int i = 0; opts != null && i < opts.length(); i++) {
				if (opts.optJSONObject(i).optString("id").equals(optId)) {
					return opts.optJSONObject(i);
				}
			}
			return null;
		}

		boolean isRecharge() {
			JSONArray words = st.object("search").optJSONArray("rechargeWords");
			for (int i = 0; words != null && i < words.length(); i++) {
				if (keyword.length() > 0 && keyword.contains(words.optString(i))) {
					return true;
				}
			}
			return false;
		}

		String catPath() {
			StringBuilder b = new StringBuilder();
			for (JSONObject c : cats) {
				b.append("0,").append(c.optString("id")).append("-");
			}
			return b.toString();
		}

		/** The categories' path, or the root's when none is named: options and their crumbs go after it. */
		String base() {
			return cats.isEmpty() ? ROOT + "-" : catPath();
		}

		String propPath() {
			StringBuilder b = new StringBuilder();
			for (String[] p : props) {
				b.append(p[0]).append(",").append(p[1]).append("-");
			}
			return b.toString();
		}

		/** Whether the item passes every condition (the path's categories only when withCats). */
		boolean matches(JSONObject it, boolean withCats) {
			if (unknown) {
				return false;
			}
			List<String> itemCats = new ArrayList<String>();
			StringBuilder names = new StringBuilder(it.optString("title"));
			for (String id : it.optString("category").split("/")) {
				itemCats.add(id);
				JSONObject c = category(id);
				names.append(" ").append(c == null ? "" : c.optString("name"));
			}
			if (withCats) {
				for (JSONObject c : cats) {
					if (!itemCats.contains(c.optString("id"))) {
						return false;
					}
				}
			}
			for (String term : keyword.toLowerCase(Locale.ROOT).split("\\s+")) {
				if (!names.toString().toLowerCase(Locale.ROOT).contains(term)) {
					return false;
				}
			}
			for (String[] p : props) {
				if (!hasAttr(it, property(p[0]).optString("name"), option(p[0], p[1]).optString("name"))) {
					return false;
				}
			}
			int price = it.optInt("price");
			if ((minPrice > -1 && price < minPrice * 100) || (maxPrice > -1 && price > maxPrice * 100)) {
				return false;
			}
			if ((freeMail && it.optInt("freeMail") != 1) || (cod && it.optInt("cod") != 1)) {
				return false;
			}
			return addr.length() == 0 || inArea(shopAddr(st, it));
		}

		boolean inArea(String shopAddr) {
			if (shopAddr.contains(addr)) {
				return true;
			}
			JSONArray places = st.object("search").optJSONObject("areas").optJSONArray(addr);
			for (int i = 0; places != null && i < places.length(); i++) {
				if (shopAddr.contains(places.optString(i))) {
					return true;
				}
			}
			return false;
		}

		static boolean hasAttr(JSONObject it, String name, String value) {
			JSONArray skus = it.optJSONArray("skus");
			for (int i = 0; skus != null && i < skus.length(); i++) {
				for (String attr : skus.optJSONObject(i).optString("attr").split("\\|")) {
					if (attr.equals(name + ":" + value)) {
						return true;
					}
				}
			}
			return false;
		}

		/** A crumb for each named category, then each named option; each path ends at itself. */
		JSONArray crumbs() throws Exception {
			JSONArray out = new JSONArray();
			StringBuilder path = new StringBuilder();
			for (JSONObject c : cats) {
				path.append("0,").append(c.optString("id")).append("-");
				JSONObject o = new JSONObject();
				o.put("pathId", "0");
				o.put("pathName", "分类");
				o.put("itemId", "0");
				o.put("itemName", c.optString("name"));
				o.put("path", path.toString());
				out.put(o);
			}
			path = new StringBuilder(base());
			for (String[] p : props) {
				path.append(p[0]).append(",").append(p[1]).append("-");
				JSONObject o = new JSONObject();
				o.put("pathId", p[0]);
				o.put("pathName", property(p[0]).optString("name"));
				o.put("itemId", p[1]);
				o.put("itemName", option(p[0], p[1]).optString("name"));
				o.put("path", path.toString());
				out.put(o);
			}
			return out;
		}

		/**
		 * The sub-categories under the deepest named category (the top ones when none is named)
		 * that hold matching items, with their counts.
		 */
		JSONArray clusters(JSONArray all) throws Exception {
			JSONArray subs = cats.isEmpty() ? st.array("categories") : cats.get(cats.size() - 1).optJSONArray("children");
			JSONArray out = new JSONArray();
			for (int i = 0; subs != null && i < subs.length(); i++) {
				String id = subs.optJSONObject(i).optString("id");
				int count = 0;
				for (int j = 0; j < all.length(); j++) {
					JSONObject it = all.getJSONObject(j);
					if (matches(it, true) && java.util.Arrays.asList(it.optString("category").split("/")).contains(id)) {
						count++;
					}
				}
				if (count > 0) {
					JSONObject o = new JSONObject();
					o.put("clusterId", id);
					o.put("clusterName", subs.optJSONObject(i).optString("name"));
					o.put("clusterCount", count);
					o.put("path", catPath() + "0," + id + "-" + propPath());
					out.put(o);
				}
			}
			return out;
		}

		/** The properties not yet named, with the options the found items have. */
		JSONArray properties(List<JSONObject> found) throws Exception {
			JSONArray out = new JSONArray();
			JSONArray all = st.array("properties");
			for (int i = 0; i < all.length(); i++) {
				JSONObject prop = all.getJSONObject(i);
				boolean named = false;
				for (String[] p : props) {
					named |= p[0].equals(prop.optString("id"));
				}
				if (named) {
					continue;
				}
				Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
				JSONArray opts = prop.optJSONArray("options");
				for (int j = 0; opts != null && j < opts.length(); j++) {
					for (JSONObject it : found) {
						if (hasAttr(it, prop.optString("name"), opts.getJSONObject(j).optString("name"))) {
							String id = opts.getJSONObject(j).optString("id");
							counts.put(id, counts.containsKey(id) ? counts.get(id) + 1 : 1);
						}
					}
				}
				if (counts.isEmpty()) {
					continue;
				}
				JSONArray options = new JSONArray();
				for (Map.Entry<String, Integer> e : counts.entrySet()) {
					JSONObject o = new JSONObject();
					o.put("clusterId", e.getKey());
					o.put("clusterName", option(prop.optString("id"), e.getKey()).optString("name"));
					o.put("clusterCount", e.getValue());
					o.put("path", base() + propPath() + prop.optString("id") + "," + e.getKey() + "-");
					options.put(o);
				}
				JSONObject p = new JSONObject();
				p.put("name", prop.optString("name"));
				p.put("options", options);
				out.put(p);
			}
			return out;
		}
	}
}
