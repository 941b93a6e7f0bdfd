package com.qq.buy.pp.main.my;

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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.host.Host;
import com.qq.buy.server.ShopServer;
import com.qq.buy.server.Users;
import com.qq.buy.util.LoginTokeUtil;

/** What the tests of the user's own things share: session, server state, waiting, tapping. */
public class Mine {

	public static final String TSHIRT = "432342DA5EBACD5D1A47F202762BAD54"; // 纯棉圆领短袖T恤, shop 20001
	public static final String JEANS = "755A139A97DDD9F5138D3A379224F0FD"; // 休闲牛仔裤, shop 20001
	public static final String NUTS = "CE9982A69BB5481E079852075598D7A8"; // 进口坚果礼盒, shop 20003
	public static final String TEA = "99DB8890442D55076923D065F802358D"; // 有机绿茶 250g, out of stock

	/** Writes the session the way login.QQBuyLoginCallback.refreshLocalUserSession does. */
	public static void login(String uin) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit()
				.putString("f_qqbuy_login_name", uin).putString("qqbuy_login_nick_name", uin)
				.putString("qqbuy_login_mobileKey", "mk")
				.putString("qqbuy_login_time_2", Long.toString(System.currentTimeMillis())).commit();
		App.uk = LoginTokeUtil.encode(uin, Users.lskeyOf(uin), "");
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> state(ShopServer server, String uin, String key) {
		return (List<T>) server.store.user(uin, key, ArrayList::new);
	}

	/** A deal of the user, as the order flow keeps it, in a state. */
	public static JSONObject deal(ShopServer server, String uin, String code, String seller, String state,
			String couponId, String cashId, String redPkgId) throws Exception {
		JSONObject d = new JSONObject().put("dealCode", code).put("sellerUin", Long.parseLong(seller)).put("dealState", state)
				.put("couponId", couponId).put("cashId", cashId).put("itemList", new org.json.JSONArray()
						.put(new JSONObject().put("itemCode", TSHIRT).put("redPkgId", redPkgId)));
		Mine.<JSONObject>state(server, uin, "deals").add(d);
		return d;
	}

	/**
	 * Starts a counts screen, then pauses and resumes it once its first answer is in. These screens
	 * write a count only into a row already laid out, and the local server can answer before the
	 * first layout; they ask again on every resume.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startCounts(Intent intent) {
		try {
			Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
			org.robolectric.android.controller.ActivityController<T> ctl = org.robolectric.Robolectric.buildActivity(c, intent).setup();
			Host.runUntil(() -> false, 1000);
			ctl.pause().resume();
			return ctl.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void waitFor(String what, java.util.function.BooleanSupplier cond) {
		assertTrue(what, Host.runUntil(cond, 10000));
	}

	public static void waitText(Activity a, String text) {
		waitFor(text + " not in " + Host.visibleText(a), () -> Host.visibleText(a).contains(text));
	}

	/** Waits until the list shows this many rows (of a laid-out window). */
	public static void waitRows(ListView lv, int rows) {
		waitFor("rows " + rows, () -> lv.getAdapter() != null && lv.getAdapter().getCount() - lv.getFooterViewsCount()
				- lv.getHeaderViewsCount() == rows && lv.getChildCount() >= rows);
	}

	/** Taps the row at a position the way a finger does: the list's item click. */
	public static void tapRow(ListView lv, int pos) {
		int first = lv.getFirstVisiblePosition();
		lv.performItemClick(lv.getChildAt(pos - first), pos, lv.getAdapter().getItemId(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message dialog (not a progress one) showing now, or null. */
	public static AlertDialog shownAlert() {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	/** Waits for a message dialog with this message and taps its button (positive or negative). */
	public static void answer(String message, int button) {
		waitFor("no dialog " + message, () -> shownAlert() != null
				&& message.equals(String.valueOf(shadowOf(shownAlert()).getMessage())));
		shownAlert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void confirm(String message) {
		answer(message, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps the shown text: the nearest view holding it that listens for taps. */
	public static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertTrue(text + " not in " + Host.visibleText(a), v != null);
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("no view " + id, v != null);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
