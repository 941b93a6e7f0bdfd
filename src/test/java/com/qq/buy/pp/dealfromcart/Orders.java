package com.qq.buy.pp.dealfromcart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.host.Host;
import com.qq.buy.server.ShopServer;
import com.qq.buy.server.Users;
import com.qq.buy.util.LoginTokeUtil;

/** What the cart, order and payment tests share: session, server state, waiting and tapping. */
public class Orders {

	public static final String TSHIRT = "432342DA5EBACD5D1A47F202762BAD54"; // 20001, 颜色:白色|尺码:M 3900
	public static final String JEANS = "755A139A97DDD9F5138D3A379224F0FD"; // 20001, 尺码:32 9900, stock 5
	public static final String EARPHONE = "69155F01C097037C8E73B5E822B4E79B"; // 20002, 颜色:白色 12900
	public static final String PHONE = "7DA23DE6359E4498A31D66B5CDC9A4BE"; // 20002, no cash on delivery
	public static final String NUTS = "CE9982A69BB5481E079852075598D7A8"; // 20003, 规格:1kg 15800
	public static final String TEA = "99DB8890442D55076923D065F802358D"; // 20003, out of stock

	/** Signs the user in the way QQBuyLoginCallback.refreshLocalUserSession stores a session. */
	public static void login(String uin) {
		// The double-tap guard keeps the last tap's time in a static; each test's clock starts anew.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.qq.buy.util.Util.class, "lastClickTime", 0L);
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit()
				.putString("f_qqbuy_login_name", uin).putString("last_login_name", uin)
				.putString("qqbuy_login_time_2", Long.toString(System.currentTimeMillis())).commit();
		App.uk = LoginTokeUtil.encode(uin, Users.lskeyOf(uin), "");
	}

	public static List<JSONObject> cart(ShopServer server, String uin) {
		return server.store.user(uin, "cart", ArrayList::new);
	}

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
		return server.store.user(uin, "deals", ArrayList::new);
	}

	/** A saved receiving address, as the address screens keep it on the server. */
	public static void addAddress(ShopServer server, String uin, int id) throws Exception {
		server.store.<List<JSONObject>>user(uin, "addresses", ArrayList::new).add(new JSONObject().put("addressId", id)
				.put("name", "张三").put("mobile", "13800138000").put("phone", "").put("postcode", "518000")
				.put("address", "广东省深圳市南山区科技园1号").put("regionId", "440305").put("lastUsedTime", "2024-05-01 10:00:00"));
	}

	public static void waitText(Activity a, String text) {
		assertTrue(text + " not in " + Host.visibleText(a), Host.runUntil(() -> Host.visibleText(a).contains(text), 10000));
	}

	public static boolean shows(Activity a, String text) {
		return Host.visibleText(a).contains(text);
	}

	/** Taps the shown text: its nearest clickable view. */
	public static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue(text + " not in " + Host.visibleText(a), v != null);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The message dialog (not a progress one) now showing, or null. */
	public static AlertDialog shownAlert() {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	public static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits for a message dialog whose message contains the text, and gives it. */
	public static AlertDialog waitAlert(String text) {
		assertTrue("no dialog with " + text, Host.runUntil(() -> shownAlert() != null && message(shownAlert()).contains(text), 10000));
		return shownAlert();
	}

	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
