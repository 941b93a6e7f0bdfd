package com.qq.buy.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.host.Host;
import com.qq.buy.login.contentprovider.QQBuyUserContentProvider;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.main.MainMyActivity;
import com.qq.buy.main.more.SettingActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.server.Users;
import com.qq.buy.splash.SplashActivity;

/** Login and the session, through the sign-in stand-in and the shop server replacement. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TestSupport {

	private App app;

	@Before
	public void freshProcess() {
		app = (App) RuntimeEnvironment.getApplication();
		App.uk = ""; // the token lives only in memory
	}

	/** Settings asks for login; the login screen signs in, stores the session, reports it, and answers OK. */
	@Test
	public void loginFromSettings() {
		SettingActivity settings = Host.start(new Intent(app, SettingActivity.class));
		settings.findViewById(R.id.clickLoginTv).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(PPConstants.REQ_CODE_LOGIN, asked.requestCode);
		LoginActivity login = Host.start(asked.intent);
		signInThrough(login, "10001", "secret");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		assertEquals("10001", new QQBuyUserSession(app).getUserQQNum());
		assertEquals("10001", Users.uinOf(App.uk));
		// the login broadcast reached the open settings screen
		assertTrue(Host.visibleText(settings).contains(app.getString(R.string.click_to_logout)));
		// the server's answer to the login report is kept
		assertTrue(Host.runUntil(() -> app.getUserInfo("10001") != null && "0001".equals(app.getFunProperty()), 5000));
		assertEquals(4, app.getUserInfo("10001").qqLevel);
	}

	/** The My tab asks for login; the login broadcast makes it show the account. */
	@Test
	public void myTabShowsTheAccountAfterLogin() {
		Intent tab = new Intent(app, MainMyActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		MainMyActivity my = Host.start(tab);
		my.findViewById(R.id.myInfoLL).performClick();
		LoginActivity login = (LoginActivity) Host.startNext(my);
		signInThrough(login, "10001", "secret");
		assertEquals("10001", ((TextView) my.findViewById(R.id.nickNameTv)).getText().toString());
	}

	/** With a target screen (the jump router's login-and-go), login opens it with the same extras. */
	@Test
	public void loginGoesOnToItsTarget() {
		Intent intent = new Intent(app, LoginActivity.class);
		intent.putExtra("title", "帮助");
		intent.putExtra("login_target_Activity", SettingActivity.class.getName());
		LoginActivity login = Host.start(intent);
		signInThrough(login, "10001", "secret");
		Activity target = Host.startNext(login);
		assertEquals(SettingActivity.class, target.getClass());
		assertEquals("帮助", target.getIntent().getStringExtra("title"));
		assertTrue(Host.visibleText(target).contains(app.getString(R.string.click_to_logout)));
	}

	/** Empty fields and a refused sign-in show the code's messages and sign nobody in; back cancels. */
	@Test
	public void loginRefusals() {
		LoginActivity login = Host.start(new Intent(app, LoginActivity.class));
		typeLogin(login, "", "secret");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(app.getString(R.string.please_input_login_account), ShadowToast.getTextOfLatestToast());
		typeLogin(login, "10001", "");
		login.findViewById(R.id.login_btn).performClick();
		assertEquals(app.getString(R.string.please_input_login_password), ShadowToast.getTextOfLatestToast());

		typeLogin(login, "nobody", "secret");
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Host.runUntil(() -> "帐号不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(login.isFinishing());
		assertFalse(new QQBuyUserSession(app).isLogin(app));

		login.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	/** The popup lists earlier accounts, fills the field from one (which signs in without its password), and deletes for good. */
	@Test
	public void accountHistory() {
		loginThroughScreen("10001", "secret");
		loginThroughScreen("20002", "secret");

		LoginActivity login = Host.start(new Intent(app, LoginActivity.class));
		assertEquals("20002", textOf(login, R.id.account_input));
		assertEquals("123456", textOf(login, R.id.password_input)); // the SDK still holds its credentials
		login.findViewById(R.id.history_btn).performClick();
		ListView list = shownHistory(login);
		assertEquals(2, list.getChildCount());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("10001", textOf(login, R.id.account_input));
		assertEquals("123456", textOf(login, R.id.password_input));

		login.findViewById(R.id.history_btn).performClick();
		list = shownHistory(login);
		list.getChildAt(0).findViewById(R.id.clear_btn).performClick(); // 20002
		assertEquals(View.INVISIBLE, login.findViewById(R.id.history_btn).getVisibility());
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(Host.runUntil(login::isFinishing, 5000));
		assertEquals("10001", Users.uinOf(App.uk));

		List<LoginRecord> history = QQBuyLoginUtil.getAccountHistory(app, 5);
		assertEquals(1, history.size());
		assertEquals("10001", history.get(0).account);
	}

	/** With a remembered account, the splash signs it in without a password and reports it. */
	@Test
	public void splashSignsInTheRememberedAccount() {
		App.getLoginHelper(false).GetStWithPasswd("10001", "secret"); // a sign-in of an earlier run
		Host.runUntil(() -> true, 100);
		App.uk = "";

		Activity splash = Host.launch(SplashActivity.class);
		assertTrue(Host.runUntil(() -> app.getUserInfo("10001") != null && "0001".equals(app.getFunProperty()), 10000));
		assertEquals("10001", Users.uinOf(App.uk));
		assertEquals("10001", new QQBuyUserSession(splash).getUserQQNum());
	}

	/** A saved login of the legacy table: not signed in at start (no ticket), offered with its password, removed after sign-in. */
	@Test
	public void legacySavedLogin() {
		ContentValues row = new ContentValues();
		row.put("f_qqbuy_login_name", "30003");
		row.put("f_qqbuy_login_pwd", QQBuyLoginUtil.encodePwd("pw3"));
		row.put("f_qqbuy_login_is_rem", 1);
		row.put("f_qqbuy_login_is_auto", 1);
		app.getContentResolver().insert(QQBuyUserContentProvider.QQBuyUser.CONTENT_URI, row);

		Activity splash = Host.launch(SplashActivity.class);
		assertTrue(Host.runUntil(splash::isFinishing, 10000));
		assertEquals("", App.uk);

		LoginActivity login = Host.start(new Intent(app, LoginActivity.class));
		assertEquals("30003", textOf(login, R.id.account_input));
		assertEquals("pw3", textOf(login, R.id.password_input));
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(Host.runUntil(login::isFinishing, 5000));
		assertEquals("30003", Users.uinOf(App.uk));
		assertEquals(0, count(QQBuyUserContentProvider.QQBuyUser.CONTENT_URI));
	}

	/** Settings logs out after confirmation: the session is gone and open screens hear it. */
	@Test
	public void logoutFromSettings() {
		loginThroughScreen("10001", "secret");
		SettingActivity settings = Host.start(new Intent(app, SettingActivity.class));
		assertTrue(Host.visibleText(settings).contains(app.getString(R.string.click_to_logout)));

		settings.findViewById(R.id.clickLoginTv).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.runUntil(() -> true, 100);
		assertTrue(Host.visibleText(settings).contains(app.getString(R.string.click_to_login)));
		assertEquals(app.getString(R.string.logout_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(new QQBuyUserSession(app).isLogin(app));
		assertEquals("", new QQBuyUserSession(app).getUserQQNum());
	}

	/** Switching user from the menu logs out and opens the login screen for another account. */
	@Test
	public void switchUserFromMenu() {
		loginThroughScreen("10001", "secret");
		SettingActivity settings = Host.start(new Intent(app, SettingActivity.class));
		settings.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.runUntil(() -> true, 100);
		assertTrue(Host.visibleText(settings).contains(app.getString(R.string.click_to_login)));

		ShadowActivity.IntentForResult asked = shadowOf(settings).getNextStartedActivityForResult();
		LoginActivity login = Host.start(asked.intent);
		signInThrough(login, "20002", "secret");
		assertEquals("20002", Users.uinOf(App.uk));
		assertTrue(Host.visibleText(settings).contains(app.getString(R.string.click_to_logout)));
	}

	/** A login older than 7 days gives no token and is cleared; a younger one still does. */
	@Test
	public void sessionExpiresAfterSevenDays() {
		loginThroughScreen("10001", "secret");
		long day = 24L * 3600 * 1000;
		setLoginTime(System.currentTimeMillis() - 6 * day);
		assertEquals(App.uk, new QQBuyUserSession(app).getLoginToken(app));

		setLoginTime(System.currentTimeMillis() - 8 * day);
		SettingActivity settings = Host.start(new Intent(app, SettingActivity.class));
		assertTrue(Host.visibleText(settings).contains(app.getString(R.string.click_to_login)));
		assertEquals("", new QQBuyUserSession(app).getUserQQNum());
	}

	// ---------------------------------------------------------------- helpers

	private void loginThroughScreen(String account, String password) {
		ActivityController<LoginActivity> screen = Robolectric
				.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
		LoginActivity login = screen.get();
		typeLogin(login, account, password);
		login.findViewById(R.id.login_btn).performClick();
		assertTrue(Host.runUntil(() -> login.isFinishing() && app.getUserInfo(account) != null, 5000));
		screen.pause().stop().destroy();
	}

	private static ListView shownHistory(LoginActivity login) {
		Host.runUntil(() -> true, 100);
		assertTrue(login.mHistoryPopup.isShowing());
		return (ListView) login.mHistoryPopup.getContentView();
	}

	private void setLoginTime(long millis) {
		app.getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE).edit()
				.putString("qqbuy_login_time_2", Long.toString(millis)).commit();
	}
}
