package com.qq.buy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.server.ShopServer;
import com.qq.buy.server.Users;
import com.qq.buy.util.LoginTokeUtil;
import com.qq.buy.util.Util;
import com.tenpay.android.service.TenpayServiceHelper;

/**
 * What the Robolectric tests share: the catalogue's items, the shop server replacement, the
 * session, finding, reading and tapping views, waiting, the screens asked for and dialogs.
 * A test class that uses one server for all its tests extends it; the others call its helpers.
 */
public abstract class TestSupport {

	// ---------------------------------------------------------------- the catalogue (stubs/server/data/items.json)

	public static final String TSHIRT = "432342DA5EBACD5D1A47F202762BAD54"; // 纯棉圆领短袖T恤, shop 20001, 颜色:白色|尺码:M 3900
	public static final String JEANS = "755A139A97DDD9F5138D3A379224F0FD"; // 休闲牛仔裤, shop 20001, 尺码:32 9900, stock 5
	public static final String EARPHONE = "69155F01C097037C8E73B5E822B4E79B"; // 蓝牙耳机, shop 20002, 颜色:白色 12900
	public static final String PHONE = "7DA23DE6359E4498A31D66B5CDC9A4BE"; // 智能手机 4G 双卡, shop 20002, no cash on delivery
	public static final String NUTS = "CE9982A69BB5481E079852075598D7A8"; // 进口坚果礼盒, shop 20003, 规格:1kg 15800
	public static final String TEA = "99DB8890442D55076923D065F802358D"; // 有机绿茶 250g, shop 20003, out of stock

	// ---------------------------------------------------------------- the shop server replacement, one for a class's tests

	protected static ShopServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ShopServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The double-tap guard keeps the last tap's time in a static; each test's clock starts anew. */
	@Before
	public void freshDoubleTapGuard() {
		forgetLastClick();
	}

	/** Util.isFastDoubleClick keeps the last click in a static across tests, on a clock each test restarts. */
	public static void forgetLastClick() {
		Util.lastClickTime = 0;
	}

	/** Runs the action while the app's server setting points where nothing answers. */
	public static void withServerUnreachable(Runnable action) {
		withServerUnreachable(() -> {
			action.run();
			return null;
		});
	}

	public static <T> T withServerUnreachable(Supplier<T> action) {
		String base = System.getProperty(ShopServer.PROPERTY);
		System.setProperty(ShopServer.PROPERTY, "http://127.0.0.1:1");
		try {
			return action.get();
		} finally {
			System.setProperty(ShopServer.PROPERTY, base);
		}
	}

	/** Runs the action with the billing stand-in answering paid (only a test's own call sets it so). */
	public static void withBillingPaid(Runnable action) {
		TenpayServiceHelper.setPaidForTest(true);
		try {
			action.run();
		} finally {
			TenpayServiceHelper.setPaidForTest(false);
		}
	}

	/** A user's list of this kind on the server (cart, deals, addresses, favItems...). */
	public static <T> List<T> state(ShopServer server, String uin, String key) {
		return server.store.user(uin, key, ArrayList::new);
	}

	/** The user's cart lines on the server. */
	public static List<JSONObject> cart(ShopServer server, String uin) {
		return state(server, uin, "cart");
	}

	/** The user's recharge deals on the server. */
	public static List<JSONObject> rechargeDeals(ShopServer server, String uin) {
		return state(server, uin, "rechargeDeals");
	}

	/** The reports the server took of a push message. */
	public static List<JSONObject> reports(int msgId) {
		return state(server, "message:" + msgId, "reports");
	}

	/** What a page of the server answers (the payment service's pages stand in as JSON). */
	public static JSONObject fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The rows a content provider holds under the uri. */
	public static int count(Uri uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// ---------------------------------------------------------------- the device and the session

	/** Signs the user in: writes the session the way login.QQBuyLoginCallback.refreshLocalUserSession does. */
	public static void signIn(String uin) {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit()
				.putString("f_qqbuy_login_name", uin).putString("last_login_name", uin).putString("qqbuy_login_nick_name", uin)
				.putString("qqbuy_login_mobileKey", "mk")
				.putString("qqbuy_login_time_2", Long.toString(System.currentTimeMillis())).commit();
		App.uk = tokenOf(uin);
	}

	/** The session token (uk) the sign-in gives the user. */
	public static String tokenOf(String uin) {
		return LoginTokeUtil.encode(uin, Users.lskeyOf(uin), "");
	}

	/** Logged out: no token, and no session stored. */
	public static void signOut() {
		App.uk = "";
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Fills in the login screen's account and password. */
	public static void typeLogin(Activity login, String account, String password) {
		type(login, R.id.account_input, account);
		type(login, R.id.password_input, password);
	}

	/** Signs in on the login screen, through the sign-in stand-in; the screen closes once signed in. */
	public static void signInThrough(LoginActivity login, String account, String password) {
		typeLogin(login, account, password);
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(Host.runUntil(login::isFinishing, 5000));
	}

	/** Signs in on the login screen the activity asked for with a result, and hands it the result. */
	public static void signInFor(Activity from, ShadowActivity.IntentForResult asked, String account, String password) {
		LoginActivity login = Host.start(asked.intent);
		signInThrough(login, account, password);
		shadowOf(from).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
	}

	/** The guide was seen at this version: the start goes on to home. */
	public static void guideSeen() {
		RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.guide", Context.MODE_PRIVATE).edit()
				.putInt("ver", 13).putBoolean("hasTips", true).commit();
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (online) {
			shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		} else {
			shadowOf(cm).setActiveNetworkInfo(null);
		}
	}

	// ---------------------------------------------------------------- finding and reading views

	/** The shown view under root whose text is exactly this, or null. */
	public static TextView textView(View root, String text) {
		return (TextView) first(root, v -> showsText(v, text));
	}

	public static TextView textView(Activity a, String text) {
		return textView(a.getWindow().getDecorView(), text);
	}

	/** Whether the screen shows this text. */
	public static boolean shows(Activity a, String text) {
		return Host.visibleText(a).contains(text);
	}

	/** The text of the view with this id. */
	public static String textOf(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String textOf(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The shown views under root (a hidden one hides all it holds) that pass the test, in the tree's order. */
	public static List<View> shownViews(View root, Predicate<View> test) {
		List<View> out = new ArrayList<View>();
		collect(root, test, out);
		return out;
	}

	private static void collect(View v, Predicate<View> test, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (test.test(v)) {
			out.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i), test, out);
		}
	}

	private static boolean showsText(View v, String text) {
		return v instanceof TextView && text.equals(((TextView) v).getText().toString().trim());
	}

	private static View first(View root, Predicate<View> test) {
		List<View> found = shownViews(root, test);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The pager in the view, or null. */
	public static ViewPager pager(View v) {
		if (v instanceof ViewPager) {
			return (ViewPager) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ViewPager p = pager(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** The list's rows, without its headers and footers. */
	public static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	// ---------------------------------------------------------------- waiting

	public static void waitFor(String what, BooleanSupplier cond) {
		assertTrue(what, Host.runUntil(cond, 10000));
	}

	public static void waitText(Activity a, String text) {
		waitText(a, text, 10000);
	}

	public static void waitText(Activity a, String text, long ms) {
		assertTrue(text + " not in " + Host.visibleText(a), Host.runUntil(() -> Host.visibleText(a).contains(text), ms));
	}

	/** Waits until the list shows this many rows (of a laid-out window). */
	public static void waitRows(ListView lv, int n) {
		waitFor("rows " + n, () -> lv.getAdapter() != null && rows(lv) == n && lv.getChildCount() >= n);
	}

	/** Lets a page's one-second guard against double taps pass. */
	public static void pause() {
		Host.runUntil(() -> false, 1100);
	}

	// ---------------------------------------------------------------- acting

	/** Taps the text the user sees: the first view showing it that, or whose holder, listens for taps. */
	public static void tap(Activity a, String text) {
		View v = tappable(a.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("not shown or not tappable: " + text + " in " + Host.visibleText(a));
		}
		tapView(v);
	}

	/** The same under root. */
	public static void tap(View root, String text) {
		View v = tappable(root, text);
		if (v == null) {
			throw new AssertionError("not shown or not tappable: " + text);
		}
		tapView(v);
	}

	/** A tap is a new one for the double-tap guard; its click runs what it posts on the main thread. */
	private static void tapView(View v) {
		forgetLastClick();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view showing the text that, or whose holder, listens for taps: that listener. */
	private static View tappable(View root, String text) {
		return listener(first(root, v -> showsText(v, text) && listener(v) != null));
	}

	private static View listener(View v) {
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				return v;
			}
		}
		return null;
	}

	/** Clicks the view with this id. */
	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("no view " + id, v != null);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the row at a position the way a finger does: the list's item click. */
	public static void tapRow(ListView lv, int pos) {
		int first = lv.getFirstVisiblePosition();
		lv.performItemClick(lv.getChildAt(pos - first), pos, lv.getAdapter().getItemId(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------- the screens asked for

	/** The screen the activity asked for last, or null. */
	public static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Waits for the activity to ask for a screen, and gives it. */
	public static Intent waitNext(Activity a) {
		assertTrue(Host.runUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 10000));
		return shadowOf(a).getNextStartedActivity();
	}

	/** The next screen asked for of that class (the host keeps one list of all screens asked for), or null. */
	public static Intent nextOf(Activity a, Class<?> cls) {
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		return null;
	}

	/** Waits for the next screen asked for of that class; null when none came. */
	public static Intent awaitStart(Activity a, Class<?> cls, long ms) {
		Intent[] found = { null };
		Host.runUntil(() -> (found[0] = nextOf(a, cls)) != null, ms);
		return found[0];
	}

	public static ShadowActivity.IntentForResult awaitStartForResult(Activity a, Class<?> cls, long ms) {
		ShadowActivity.IntentForResult[] found = { null };
		Host.runUntil(() -> {
			for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;) {
				if (i.intent.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		}, ms);
		return found[0];
	}

	// ---------------------------------------------------------------- dialogs

	/** The message dialog (not a progress one) showing now, the latest if several, or null. */
	public static AlertDialog shownAlert() {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	/** A shown message dialog (not a progress one) with this message, the latest if several, or null. */
	public static AlertDialog shownAlert(String message) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& message.equals(message((AlertDialog) d))) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	public static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits for a message dialog whose message contains the text, and gives it. */
	public static AlertDialog waitAlert(String text) {
		assertTrue("no dialog with " + text, Host.runUntil(() -> shownAlert() != null && message(shownAlert()).contains(text), 10000));
		return shownAlert();
	}

	/** Waits for a shown message dialog with this message, and gives it. */
	public static AlertDialog waitShownAlert(String message, long ms) {
		assertTrue(message, Host.runUntil(() -> shownAlert(message) != null, ms));
		return shownAlert(message);
	}

	/** Presses a dialog's button; the dialog hands the press to its listener on the main thread. */
	public static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
