package com.qq.buy.server;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shop server replacement's state, held in memory. The catalogue is seeded from the JSON
 * files in stubs/server/data (folder from the system property {@code qqbuy.server.data}); what
 * users change (carts, deals, favourites, addresses) is kept per user account.
 */
public class Store {

	private final Map<String, Object> seeds = new HashMap<String, Object>();
	private final Map<String, Map<String, Object>> userState = new HashMap<String, Map<String, Object>>();
	private long visitKeys = 1000;

	static Store load() {
		Store s = new Store();
		File dir = new File(System.getProperty("qqbuy.server.data", "stubs/server/data"));
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (!name.endsWith(".json")) {
					continue;
				}
				try {
					String text = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
					Object v = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
					s.seeds.put(name.substring(0, name.length() - 5), v);
				} catch (Exception e) {
					throw new IllegalStateException("bad data file " + f, e);
				}
			}
		}
		return s;
	}

	public synchronized JSONArray array(String name) {
		Object v = seeds.get(name);
		return v instanceof JSONArray ? (JSONArray) v : new JSONArray();
	}

	public synchronized JSONObject object(String name) {
		Object v = seeds.get(name);
		return v instanceof JSONObject ? (JSONObject) v : new JSONObject();
	}

	/** The catalogue item with this code, or null. */
	public synchronized JSONObject item(String itemCode) {
		JSONArray items = array("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.optJSONObject(i);
			if (it != null && it.optString("itemCode").equals(itemCode)) {
				return it;
			}
		}
		return null;
	}

	/** A user's own state under a key, created by the factory on first use. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T user(String uin, String key, java.util.function.Supplier<T> factory) {
		Map<String, Object> m = userState.get(uin);
		if (m == null) {
			m = new HashMap<String, Object>();
			userState.put(uin, m);
		}
		Object v = m.get(key);
		if (v == null) {
			v = factory.get();
			m.put(key, v);
		}
		return (T) v;
	}

	/** Every user's value under a key, for users who have one. */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> all(String key) {
		List<T> out = new ArrayList<T>();
		for (Map<String, Object> m : userState.values()) {
			if (m.get(key) != null) {
				out.add((T) m.get(key));
			}
		}
		return out;
	}

	public synchronized long newVisitKey() {
		return ++visitKeys;
	}
}
