package com.qq.buy.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.pp.PPConstants;
import com.qq.buy.tenpay.TenpayWebActivity;

/** Mobile top-up in SubChargeActivity: location, stock, order, payment, contacts, login and the history. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends TestSupport {

	// ------------------------------------------------------------------ shared with QqGameRechargeTest

	/** The recharge screen as the search banner or a recharge deal opens it (tab null: none given). */
	static SubChargeActivity open(String tab) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SubChargeActivity.class);
		if (tab != null) {
			i.putExtra("init_tab_index", tab);
		}
		SubChargeActivity a = Host.start(i);
		Host.runUntil(() -> false, 300);
		return a;
	}

	static void waitDeals(String uin, int n) {
		assertTrue("deals " + rechargeDeals(server, uin), Host.runUntil(() -> rechargeDeals(server, uin).size() == n, 8000));
	}

	/** A table of the recharge history (mobile, qqservice, game). */
	static Uri history(String table) {
		return Uri.parse("content://com.qq.buy.RechargeContentProvider/" + table);
	}

	/** Waits for the history rows that the app keeps once the server has made the deal. */
	static void waitHistory(String table, int rows) {
		waitFor(table + " history rows " + rows, () -> count(history(table)) == rows);
	}

	/** Picks an item of a SpinnerPlus through its dialog. */
	static void choose(View spinner, int index) {
		spinner.findViewById(R.id.spinnerBg).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		Host.runUntil(() -> false, 100);
	}

	static String selected(View root, int spinnerId) {
		return ((SpinnerPlus) root.findViewById(spinnerId)).getSelectedItem();
	}

	/** Types into the shown input of an EditTextPlus. */
	static void typePlus(View root, int editTextPlusId, String text) {
		View plus = root.findViewById(editTextPlusId);
		EditText input = (EditText) plus.findViewById(R.id.inputNum);
		if (input.getVisibility() != View.VISIBLE) {
			input = (EditText) plus.findViewById(R.id.inputCh);
		}
		input.setText(text);
	}

	/** Scrolls to the row of a list that shows the text and clicks it. */
	static void clickRow(ListView list, String text) {
		for (int pos = 0; pos < list.getCount(); pos++) {
			if (text.equals(((ContentValues) list.getItemAtPosition(pos)).getAsString("name"))) {
				list.setSelection(pos);
				Host.runUntil(() -> false, 100);
				View row = list.getChildAt(pos - list.getFirstVisiblePosition());
				assertEquals(text, ((ViewHolder) row.getTag()).getName().getText().toString());
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	/** Runs the action with the billing service answering paid. */
	static void paying(Runnable action) {
		withBillingPaid(() -> {
			action.run();
			Host.runUntil(() -> false, 1500);
		});
	}

	// ------------------------------------------------------------------ mobile

	static void typeNumber(Activity a, String number) {
		((EditText) a.findViewById(R.id.phoneTextNum)).setText(number);
	}

	/** Job: the number's carrier and price, an order on the server, payment, the result page. */
	@Test
	public void mobileTopUpOrdersAndPays() throws Exception {
		signIn("10081");
		SubChargeActivity a = open(null);
		typeNumber(a, "13800138000");
		waitText(a, "号码归属：广东  中国移动", 8000);
		assertTrue(Host.visibleText(a).contains("支付金额：49.80元"));

		paying(() -> a.findViewById(R.id.rechargeMobileSubmitBtn).performClick());
		waitText(a, "已完成付款，您的话费将在10分钟内充值到账！", 8000);
		assertTrue(Host.visibleText(a).containsAll(List.of("支付成功", "充值号码：13800138000", "充值金额：50元", "付款QQ：10081")));
		JSONObject deal = rechargeDeals(server, "10081").get(0);
		assertEquals("13800138000", deal.getString("account"));
		assertEquals(1, deal.getInt("dealType"));
		assertEquals(4980, deal.getInt("payFee"));
	}

	/** Unpaid: the service is missing, so the payment page opens (and nothing else); its success shows the result; back goes form, then out. */
	@Test
	public void unpaidOpensThePaymentPageAndBackStepsOut() throws Exception {
		signIn("10082");
		SubChargeActivity a = open(null);
		typeNumber(a, "13900000001");
		waitText(a, "号码归属：北京  中国移动", 8000);
		a.findViewById(R.id.rechargeMobileSubmitBtn).performClick();
		IntentForResult[] pay = new IntentForResult[1];
		assertTrue(Host.runUntil(() -> (pay[0] = shadowOf(a).getNextStartedActivityForResult()) != null, 8000));
		assertEquals(TenpayWebActivity.class.getName(), pay[0].intent.getComponent().getClassName());
		assertEquals(100010, pay[0].requestCode);
		String token = rechargeDeals(server, "10082").get(0).getString("tokenId");
		assertEquals(server.url() + "/vb2c/tenpay.xhtml?tokenId=" + token, pay[0].intent.getStringExtra("url"));
		assertFalse(ShadowToast.showedToast("支付已取消"));

		shadowOf(a).receiveResult(pay[0].intent, Activity.RESULT_OK, null);
		waitText(a, "支付成功", 8000);
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.mobileViewFlipper);
		a.onBackPressed();
		assertEquals(R.id.mobileMain, flipper.getCurrentView().getId());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** Rules: out of stock disables paying; an unknown segment has no location; bad numbers get the code's messages. */
	@Test
	public void stockLocationAndNumberRules() {
		signIn("10088");
		SubChargeActivity a = open(null);
		View spinner = a.findViewById(R.id.rechargeMobileSpinner);
		View submit = a.findViewById(R.id.rechargeMobileSubmitBtn);
		typeNumber(a, "13800138000");
		waitText(a, "号码归属：广东  中国移动", 8000);
		choose(spinner, 2); // 100元: none in stock
		waitText(a, "暂时缺货", 8000);
		assertFalse(submit.isEnabled());
		choose(spinner, 0);
		waitText(a, "支付金额：29.90元", 8000);
		assertTrue(submit.isEnabled());

		typeNumber(a, "17012345678");
		waitText(a, "号码归属：暂无", 8000);
		typeNumber(a, "23800138000");
		assertEquals("请输入正确的11位手机号码", ShadowToast.getTextOfLatestToast());
		typeNumber(a, "1380013");
		submit.performClick();
		assertEquals("手机号输入有误", ShadowToast.getTextOfLatestToast());
		Host.runUntil(() -> false, 500);
		assertTrue(rechargeDeals(server, "10088").isEmpty());
	}

	/** Job: the number picked from the contacts fills the field, as digits, with its name. */
	@Test
	public void contactFillsTheNumber() {
		signIn("10085");
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		addContact("王五", "139-0000-0001", "wang wu");
		addContact("李四", "13800138000", "li si");
		SubChargeActivity a = open(null);
		a.findViewById(R.id.rechargeMobileContactBtn).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, pick.requestCode);

		ContactActivity contacts = Host.start(pick.intent);
		assertEquals(List.of("选择联系人", "L", "李四", "W", "王五"), Host.visibleText(contacts));
		clickRow((ListView) contacts.findViewById(R.id.mobileListView), "王五");
		assertEquals(2, shadowOf(contacts).getResultCode());
		shadowOf(a).receiveResult(pick.intent, 2, shadowOf(contacts).getResultIntent());
		waitText(a, "号码归属：北京  中国移动", 8000);
		assertEquals("13900000001", ((TextView) a.findViewById(R.id.phoneTextNum)).getText().toString());
		assertEquals("王五", ((TextView) a.findViewById(R.id.phoneTextName)).getText().toString());
	}

	/** Job: recharging logged out asks for login, and the recharge goes on once logged in. */
	@Test
	public void rechargeGoesOnAfterLogin() {
		App.uk = "";
		SubChargeActivity a = open(null);
		typeNumber(a, "13800138000");
		waitText(a, "号码归属：广东  中国移动", 8000);
		a.findViewById(R.id.rechargeMobileSubmitBtn).performClick();
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(PPConstants.REQ_CODE_LOGIN, login.requestCode);

		signIn("10087");
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		waitDeals("10087", 1);
		assertEquals("13800138000", rechargeDeals(server, "10087").get(0).optString("account"));
		waitHistory("mobile", 1);
		// the history is kept under the QQ number logged in with: the next visit fills the number
		assertEquals("13800138000", ((TextView) open(null).findViewById(R.id.phoneTextNum)).getText().toString());
	}

	/** Job: the recharged number and amount come back on the next visit; clearing the history forgets them. */
	@Test
	public void historyIsKeptListedAndCleared() {
		signIn("10089");
		SubChargeActivity a = open(null);
		typeNumber(a, "13900000001");
		waitText(a, "号码归属：北京  中国移动", 8000);
		choose(a.findViewById(R.id.rechargeMobileSpinner), 0);
		a.findViewById(R.id.rechargeMobileSubmitBtn).performClick();
		waitDeals("10089", 1);
		assertEquals(3000, rechargeDeals(server, "10089").get(0).optInt("fee"));
		waitHistory("mobile", 1);

		SubChargeActivity b = open(null);
		assertEquals("13900000001", ((TextView) b.findViewById(R.id.phoneTextNum)).getText().toString());
		assertEquals("30元", selected(b.getWindow().getDecorView(), R.id.rechargeMobileSpinner));

		RechargeUtil.clearHistoryDb(b);
		assertEquals(0, count(history("mobile")));
		assertEquals("", ((TextView) open(null).findViewById(R.id.phoneTextNum)).getText().toString());
	}

	// ------------------------------------------------------------------ contacts (test setup)

	static void addContact(String name, String number, String sortKey) {
		ContentValues v = new ContentValues();
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		v.put(Phone.SORT_KEY_PRIMARY, sortKey);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
	}

	/** The phone's contacts, which Robolectric lacks: rows inserted by the test, read sorted by the asked column. */
	public static class Contacts extends ContentProvider {
		private final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			List<ContentValues> sorted = new ArrayList<ContentValues>(rows);
			if (sortOrder != null) {
				sorted.sort((x, y) -> x.getAsString(sortOrder).compareTo(y.getAsString(sortOrder)));
			}
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues v : sorted) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = v.get(projection[i]);
				}
				c.addRow(row);
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return Uri.withAppendedPath(uri, Integer.toString(rows.size()));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
