/*
 * Robolectric tests for the address list and edit screens against the addresses the local server
 * keeps for each buyer. seed() and addrs() write and read that server list directly, list() starts
 * the list screen and waits until its row count matches, editFrom() opens the edit screen the list
 * asked for, and pick() chooses region spinners by name. Dialogs are handled through the
 * ShadowManagedDialogs shadow and Mine's answer and confirm helpers. Each test signs in a
 * different buyer, so the server lists never overlap.
 */
package com.qq.buy.pp.main.my.address;

import static com.qq.buy.pp.main.my.Mine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.bean.RegionVo;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.ShadowManagedDialogs;
import com.qq.buy.util.LoginTokeUtil;

/** My addresses: the list, adding and editing with the form's checks, deleting, choosing one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h1600dp")
public class AddressTest extends TestSupport {

	/**
	 * The last-used time is built from the id as a single digit, so ids must be 1 to 9; a higher
	 * id reads as more recently used, which the delete test relies on to find 李四 first.
	 */
	static void seed(String uin, int id, String name) throws Exception {
		AddressTest.<JSONObject>addrs(uin).add(new JSONObject().put("addressId", id).put("name", name)
				.put("mobile", "13800138000").put("phone", "").put("postcode", "518000")
				.put("address", "广东深圳市南山区科技园" + id + "号").put("regionId", "440305")
				.put("lastUsedTime", "2024-05-0" + id + " 10:00:00"));
	}

	/**
	 * Returns the server's own list, so tests can add to it, clear it or read what a screen
	 * stored.
	 */
	static <T> List<T> addrs(String uin) {
		return state(server, uin, "addresses");
	}

	/** The list as the My tab opens it (or the order screens, with extras), once its rows are shown. */
	static PPMyAddressActivity list(Intent extras, int rows) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PPMyAddressActivity.class);
		if (extras != null) {
			// Extras are merged in so the same helper opens both the plain list and the chooser.
			i.putExtras(extras);
		}
		PPMyAddressActivity a = Host.start(i);
		LinearLayout table = (LinearLayout) a.findViewById(R.id.address_list);
		// The row count is the only readiness signal; an expected count that never appears makes
		// waitFor fail.
		waitFor("rows " + rows, () -> table.getChildCount() == rows);
		return a;
	}

	static PPAddressItemView row(Activity a, int index) {
		return (PPAddressItemView) ((LinearLayout) a.findViewById(R.id.address_list)).getChildAt(index);
	}

	/** The edit screen the list asked for, started. */
	static PPEditAddressActivity editFrom(Activity list, int requestCode) {
		// Peeks instead of taking, so the same request is still queued for the later
		// getNextStartedActivityForResult that hands the result back or reopens the form.
		ShadowActivity.IntentForResult ask = shadowOf(list).peekNextStartedActivityForResult();
		// The list uses request code 2 for adding and 1 for editing.
		assertEquals(requestCode, ask.requestCode);
		return Host.start(ask.intent);
	}

	static void pick(PPEditAddressActivity e, int spinner, String name) {
		Spinner s = (Spinner) e.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (((RegionVo) s.getItemAtPosition(i)).getName().equals(name)) {
				s.setSelection(i);
				// Idling the main looper lets the selection's handlers run, so the next spinner
				// offers the choices under this one before it is picked.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// An absent name fails at once instead of leaving a stale selection.
		throw new AssertionError(name + " not offered");
	}

	@Test
	public void addressIsAddedFromTheListAndKeptOnTheServer() throws Exception {
		signIn("10301");
		seed("10301", 1, "张三");
		PPMyAddressActivity list = list(null, 1);
		waitText(list, "广东深圳市南山区科技园1号");

		click(list, R.id.v2_top_bar_do_btn); // 新增
		PPEditAddressActivity edit = editFrom(list, 2);
		type(edit, R.id.receiving_person, "李四");
		pick(edit, R.id.address_province, "广东");
		pick(edit, R.id.address_city, "深圳市");
		pick(edit, R.id.address_district, "南山区");
		type(edit, R.id.receiving_address, "高新南一道8号");
		type(edit, R.id.receiving_mobile_phone, "13912345678");
		click(edit, R.id.submit);
		confirm("新增地址成功");
		assertTrue(edit.isFinishing());
		// After the success dialog the form closes with RESULT_OK, which the list needs in order
		// to reload.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		List<JSONObject> kept = addrs("10301");
		assertEquals(2, kept.size());
		// The stored address joins the region names and the street: 广东 + 深圳市 + 南山区 + 高新南一道8号.
		assertEquals("广东深圳市南山区高新南一道8号", kept.get(1).getString("address"));
		// The region id is that of the district picked last.
		assertEquals("440305", kept.get(1).getString("regionId"));

		// Returning RESULT_OK for the add request makes the list fetch again.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		waitFor("new row first", () -> ((LinearLayout) list.findViewById(R.id.address_list)).getChildCount() == 2
				&& "李四".equals(((android.widget.TextView) row(list, 0).findViewById(R.id.nick_name)).getText().toString()));
	}

	@Test
	public void formChecksComeFirstAndServerRefusalShowsItsReason() throws Exception {
		signIn("10302");
		PPEditAddressActivity edit = Host.start(new Intent(RuntimeEnvironment.getApplication(), PPEditAddressActivity.class));
		click(edit, R.id.submit);
		// Checks run in a fixed order; an empty form reports the first one.
		assertEquals(edit.getString(R.string.please_input_address), ShadowToast.getTextOfLatestToast());

		type(edit, R.id.receiving_person, "王五");
		click(edit, R.id.submit);
		assertEquals(edit.getString(R.string.input_error_region), ShadowToast.getTextOfLatestToast());

		pick(edit, R.id.address_province, "北京");
		pick(edit, R.id.address_city, "北京市");
		pick(edit, R.id.address_district, "东城区");
		type(edit, R.id.receiving_address, "长安街1号");
		// Every field but the mobile is valid here, so only the mobile check can fail.
		type(edit, R.id.receiving_mobile_phone, "12345");
		click(edit, R.id.submit);
		assertEquals(edit.getString(R.string.input_error_mobile), ShadowToast.getTextOfLatestToast());

		type(edit, R.id.receiving_person, "");
		click(edit, R.id.submit);
		// Clearing the name shows its check is reached even after region and mobile are set.
		assertEquals(edit.getString(R.string.input_error_rec_user_name), ShadowToast.getTextOfLatestToast());
		// None of the local failures sent a request.
		assertTrue(addrs("10302").isEmpty());

		// a session the server no longer takes: the add fails with the server's reason
		type(edit, R.id.receiving_person, "王五");
		type(edit, R.id.receiving_mobile_phone, "13912345678");
		// A well-formed but stale token passes the local checks and is refused by the server.
		App.uk = LoginTokeUtil.encode("10302", "stale", "");
		click(edit, R.id.submit);
		confirm("新增地址失败\n错误原因:未登录");
		// A server refusal leaves the form open with its input kept.
		assertFalse(edit.isFinishing());
		assertTrue(addrs("10302").isEmpty());
	}

	@Test
	public void editChangesTheServersCopyAndUnchangedFormSendsNothing() throws Exception {
		signIn("10303");
		seed("10303", 1, "张三");
		PPMyAddressActivity list = list(null, 1);
		row(list, 0).findViewById(R.id.edit_address).performClick();
		PPEditAddressActivity edit = editFrom(list, 1);
		// The form shows only the street part; the region prefix is held in the spinners.
		assertEquals("科技园1号", ((EditText) edit.findViewById(R.id.receiving_address)).getText().toString());

		click(edit, R.id.submit); // nothing changed: no request, result 1
		confirm("修改地址成功");
		// An unchanged form ends with code 1, which is not RESULT_OK (-1), so the list need not
		// reload.
		assertEquals(1, shadowOf(edit).getResultCode());

		// Takes the request left queued by editFrom's peek and opens a fresh form from it.
		edit = Host.start(shadowOf(list).getNextStartedActivityForResult().intent);
		type(edit, R.id.receiving_mobile_phone, "13700001111");
		click(edit, R.id.submit);
		confirm("修改地址成功");
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		JSONObject kept = AddressTest.<JSONObject>addrs("10303").get(0);
		assertEquals("13700001111", kept.getString("mobile"));
		// Only the mobile was changed, so the rebuilt address must equal the stored one.
		assertEquals("广东深圳市南山区科技园1号", kept.getString("address"));
	}

	@Test
	public void deleteRemovesTheRowAndAFailureSaysDeleteFailed() throws Exception {
		signIn("10304");
		seed("10304", 1, "张三");
		seed("10304", 2, "李四");
		PPMyAddressActivity list = list(null, 2);
		row(list, 0).findViewById(R.id.delete_address).performClick(); // 李四, shown first
		answer("确定删除该收货地址吗？", DialogInterface.BUTTON_POSITIVE);
		waitFor("row gone", () -> ((LinearLayout) list.findViewById(R.id.address_list)).getChildCount() == 1);
		assertEquals(1, addrs("10304").size());
		assertEquals("张三", AddressTest.<JSONObject>addrs("10304").get(0).getString("name"));

		// already gone from the server (deleted elsewhere)
		addrs("10304").clear();
		row(list, 0).findViewById(R.id.delete_address).performClick();
		answer("确定删除该收货地址吗？", DialogInterface.BUTTON_POSITIVE);
		confirm("删除地址失败\n错误原因:地址不存在");
		// A failed delete keeps the row on screen.
		assertEquals(1, ((LinearLayout) list.findViewById(R.id.address_list)).getChildCount());
	}

	@Test
	public void chooserHandsBackTheTappedOrSelectedAddress() throws Exception {
		signIn("10305");
		seed("10305", 1, "张三");
		seed("10305", 2, "李四");
		// need_result makes the list act as a chooser, default_selected_id names what back
		// returns, and need_bookmark shows the note field.
		Intent extras = new Intent().putExtra("need_result", "true").putExtra("default_selected_id", "1")
				.putExtra("need_bookmark", "true");
		PPMyAddressActivity chooser = list(extras, 2);
		waitText(chooser, "选择收货地址");
		type(chooser, R.id.bookmarkET, "工作日送货");
		row(chooser, 0).findViewById(R.id.address_info).performClick(); // 李四
		assertTrue(chooser.isFinishing());
		PPAddressVo picked = (PPAddressVo) shadowOf(chooser).getResultIntent().getSerializableExtra("PAY_ADDRESS");
		assertEquals(2, picked.addrId);
		// The typed note travels inside the returned address.
		assertEquals("工作日送货", picked.bookmark);

		chooser = list(extras, 2);
		// Backing out without a tap returns the address named by default_selected_id, here id 1.
		chooser.onBackPressed();
		picked = (PPAddressVo) shadowOf(chooser).getResultIntent().getSerializableExtra("PAY_ADDRESS");
		assertEquals(1, picked.addrId);
	}

	@Test
	public void loggedOutListOffersLogin() {
		// An empty session makes the list show a login prompt instead of rows.
		App.uk = "";
		PPMyAddressActivity list = Host.start(new Intent(RuntimeEnvironment.getApplication(), PPMyAddressActivity.class));
		waitText(list, "登录后查看收货地址");
		// The new-address button starts login while signed out.
		click(list, R.id.new_address);
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
