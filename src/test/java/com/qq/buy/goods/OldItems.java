package com.qq.buy.goods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.host.Host;
import com.qq.buy.server.ShopServer;
import com.qq.buy.server.Users;
import com.qq.buy.util.LoginTokeUtil;
import com.qq.buy.util.Util;

/** What the old item page's tests share: the catalogue's codes, opening the page, a session, the cart. */
class OldItems {
	static final String TSHIRT = "432342DA5EBACD5D1A47F202762BAD54";
	static final String JEANS = "755A139A97DDD9F5138D3A379224F0FD";
	static final String PHONE = "7DA23DE6359E4498A31D66B5CDC9A4BE";
	static final String NUTS = "CE9982A69BB5481E079852075598D7A8";
	static final String EARPHONE = "69155F01C097037C8E73B5E822B4E79B";

	/** The page opened with the Intent the app sends (a recommendation's, without its flag), loaded. */
	static ActivityController<GoodsDetailsActivity> open(String itemCode, String title) {
		forgetLastClick();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GoodsDetailsActivity.class);
		i.putExtra("itemCode", itemCode);
		ActivityController<GoodsDetailsActivity> c = Robolectric.buildActivity(GoodsDetailsActivity.class, i).setup();
		shows(c.get(), title);
		return c;
	}

	static void shows(Activity a, String text) {
		assertTrue(text + " in " + Host.visibleText(a), Host.runUntil(() -> Host.visibleText(a).contains(text), 10000));
	}

	/** The session the login writes (QQBuyLoginCallback.refreshLocalUserSession). */
	static void signIn(String uin) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit()
				.putString("f_qqbuy_login_name", uin).putString("qqbuy_login_time_2", String.valueOf(System.currentTimeMillis()))
				.commit();
		App.uk = LoginTokeUtil.encode(uin, Users.lskeyOf(uin), "");
	}

	/** The user's cart lines on the server, as "itemCode/skuId x num" (plus "@price" for collocations), sorted. */
	static List<String> cart(ShopServer server, String uin) {
		List<String> out = new ArrayList<String>();
		List<JSONObject> lines = server.store.user(uin, "cart", ArrayList::new);
		synchronized (lines) {
			for (JSONObject l : lines) {
				out.add(l.optString("itemCode") + "/" + l.optString("skuId") + " x" + l.optInt("num")
						+ (l.has("price") ? " @" + l.optInt("price") : ""));
			}
		}
		java.util.Collections.sort(out);
		return out;
	}

	/** Clicks the first view under root that shows the text. */
	static void click(View root, String text) {
		View v = find(root, text);
		assertTrue("no " + text, v != null);
		v.performClick();
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			View c = v;
			while (!c.isClickable() && c.getParent() instanceof View) {
				c = (View) c.getParent();
			}
			return c;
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

	/** The list's row at the position, scrolled into view. */
	static View row(android.widget.ListView list, int position) {
		list.setSelection(position);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Util.isFastDoubleClick keeps the last click in a static across tests, on a clock each test restarts. */
	static void forgetLastClick() {
		Util.lastClickTime = 0;
	}
}
