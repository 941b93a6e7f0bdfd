package com.qq.buy.pp.goods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** What the item page and shop tests share: the session, opening a screen, tapping a text. */
public class Items {

	public static final String TSHIRT = "432342DA5EBACD5D1A47F202762BAD54";
	public static final String JEANS = "755A139A97DDD9F5138D3A379224F0FD";
	public static final String PHONE = "7DA23DE6359E4498A31D66B5CDC9A4BE";
	public static final String NUTS = "CE9982A69BB5481E079852075598D7A8";

	/** Signs the user in the way QQBuyLoginCallback.refreshLocalUserSession stores a session. */
	public static void login(String uin) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit()
				.putString("f_qqbuy_login_name", uin).putString("last_login_name", uin)
				.putString("qqbuy_login_time_2", Long.toString(System.currentTimeMillis())).commit();
		App.uk = LoginTokeUtil.encode(uin, Users.lskeyOf(uin), "");
	}

	/** The item page as search, home and shop open it, once its details are shown. */
	public static V2GoodsDetailActivity openItem(String itemCode, String title) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), V2GoodsDetailActivity.class);
		i.putExtra("itemCode", itemCode);
		V2GoodsDetailActivity page = Host.start(i);
		waitText(page, title);
		return page;
	}

	public static void waitText(Activity a, String text) {
		assertTrue(text + " not in " + Host.visibleText(a), Host.runUntil(() -> Host.visibleText(a).contains(text), 10000));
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

	/** Lets the page's one-second guard against double taps pass. */
	public static void pause() {
		Host.runUntil(() -> false, 1100);
	}

	/** The user's cart lines on the server. */
	public static List<JSONObject> cart(ShopServer server, String uin) {
		return server.store.user(uin, "cart", java.util.ArrayList::new);
	}

	/** A shown message dialog (not a progress one) with this message, or null. */
	public static AlertDialog shownAlert(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static View find(View v, String text) {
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
