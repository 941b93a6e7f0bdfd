package com.qq.buy.pp.dealfromcart;

import static com.qq.buy.TestSupport.cart;
import static com.qq.buy.TestSupport.state;

import java.util.List;

import org.json.JSONObject;

import com.qq.buy.TestSupport;
import com.qq.buy.server.ShopServer;

/** What the cart, order and payment tests share: the server's cart lines, catalogue SKUs, deals and addresses. */
public class Orders {

	public static void addLine(ShopServer server, String uin, String itemCode, String skuId, int num) throws Exception {
		cart(server, uin).add(new JSONObject().put("itemCode", itemCode).put("skuId", skuId).put("num", num));
	}

	/** The catalogue SKU of the item with this attribute text. */
	public static JSONObject sku(ShopServer server, String itemCode, String attr) throws Exception {
		org.json.JSONArray skus = server.store.item(itemCode).getJSONArray("skus");
		for (int i = 0; i < skus.length(); i++) {
			if (skus.getJSONObject(i).getString("attr").equals(attr)) {
				return skus.getJSONObject(i);
			}
		}
		return null;
	}

	public static List<JSONObject> deals(ShopServer server, String uin) {
		return state(server, uin, "deals");
	}

	/** A saved receiving address, as the address screens keep it on the server. */
	public static void addAddress(ShopServer server, String uin, int id) throws Exception {
		TestSupport.<JSONObject>state(server, uin, "addresses").add(new JSONObject().put("addressId", id)
				.put("name", "张三").put("mobile", "13800138000").put("phone", "").put("postcode", "518000")
				.put("address", "广东省深圳市南山区科技园1号").put("regionId", "440305").put("lastUsedTime", "2024-05-01 10:00:00"));
	}
}
