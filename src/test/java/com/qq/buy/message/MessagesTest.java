/*
 * Tests push messages end to end. MessageService is started by the home screen, by the boot
 * broadcast or by its own alarm. It fetches global and per-user messages from the test server,
 * stores them through MessageContentProvider, posts notifications, reports each message and sets
 * an alarm for the next poll. run() takes the service through create and one start command, then
 * waits until it stops itself. stored() and notifications() read back what the service left
 * behind. The list tests then show, open and delete the stored rows, and check that a user sees
 * only global rows and their own.
 */
package com.qq.buy.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.host.Host;
import com.qq.buy.login.util.QQBuyLoginUtil;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.main.ShadowManagedDialogs;
import com.qq.buy.message.contentprovider.MessageContentProvider;
import com.qq.buy.setting.SettingInfo;
import com.qq.buy.setting.SettingStorageUtils;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** Push messages: the polling service, its store, the message list and the start on boot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class MessagesTest extends TestSupport {

	/**
	 * Set again before each test, together with the network being online.
	 */
	private Context app;

	@Before
	public void online() {
		app = RuntimeEnvironment.getApplication();
		setOnline(true);
	}

	/** Runs the service for the Intent that started it, until it has stopped itself. */
	private static MessageService run(Intent started) {
		// One start command with start id 1 is delivered. The wait of up to 20 s ends only when
		// the service has called stopSelf.
		ServiceController<MessageService> c = Robolectric.buildService(MessageService.class, started).create().startCommand(0, 1);
		assertTrue(Host.runUntil(() -> shadowOf(c.get()).isStoppedBySelf(), 20000));
		return c.get();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private List<String> stored(String column) {
		List<String> out = new ArrayList<String>();
		// Sorting by _id makes the returned order the order the rows were stored.
		Cursor c = app.getContentResolver().query(MessageContentProvider.MessageColumns.CONTENT_URI, null, null, null, "_id");
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndex(column)));
		}
		c.close();
		return out;
	}

	@Test
	public void homeStartsThePollThatStoresNotifiesAndReports() {
		signIn("10001");
		Host.start(new Intent(app, MainHomeActivity.class));
		// Robolectric only records the started service Intent, so the test takes that Intent and
		// runs the service itself.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
		run(started);

		// the newest global message, then the user's own
		assertEquals(List.of("服务公告", "订单已发货"), stored("title"));
		assertEquals(List.of("", "10001"), stored("uin"));
		List<Notification> shown = notifications();
		assertEquals(2, shown.size());
		// The two notifications can come in either order, so the user's own is picked by its
		// title.
		Notification own = shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("订单已发货")
				? shown.get(0) : shown.get(1);
		assertEquals("您购买的纯棉圆领短袖T恤已发货", own.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, own.defaults);
		assertTrue((own.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(own.contentIntent).getSavedIntent();
		assertEquals(MainHomeActivity.class.getName(), open.getComponent().getClassName());
		// The notification opens the home screen with the MessageBean of message 401, the same id
		// the report below and the saved self id use.
		assertEquals(401, ((MessageBean) open.getSerializableExtra(MessageService.MSG_NOTIFY_DATA_KEY)).getId());

		// reports(id) returns the reports for one message: 302 is the global one, reported with
		// msgType "0".
		assertEquals("0", reports(302).get(0).optString("msgType"));
		assertEquals("10001", reports(401).get(0).optString("uin"));
		// the login token goes in the report's body, not in its URL
		List<String> urls = ShadowLog.getLogsForTag("HttpUtils").stream().map(l -> l.msg).filter(m -> m.contains("itil/report")).toList();
		assertEquals(2, urls.size());
		assertTrue(urls.stream().noneMatch(m -> m.contains("uk=")));
		// the next poll in an hour
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long in = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The alarm must fall within the next hour but later than 59 minutes, which allows for the
		// time the test itself took.
		assertTrue(in > 59 * 60 * 1000L && in <= 60 * 60 * 1000L);

		// that poll finds nothing newer
		run(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent());
		assertEquals(2, stored("title").size());
		assertEquals(2, notifications().size());
	}

	@Test
	public void pollRules() {
		// Counted first so the check at the end measures only the reports this test causes.
		int reportsBefore = reports(302).size();
		// signed out: the personal messages of the last account that signed in
		signInThrough(Host.start(new Intent(app, LoginActivity.class)), "10001", "secret");
		// The stored uin 10001 and the saved self id 401 below show the poll used the account that
		// last signed in through LoginActivity.
		QQBuyLoginUtil.clearUserSP(app); // what logout does
		App.uk = "";
		run(new Intent(app, MessageService.class));
		assertEquals(List.of("", "10001"), stored("uin"));
		assertEquals(302, app.getSharedPreferences(MessageService.NAME_OF_PREFERENCES, 0).getInt(MessageService.LAST_MSG_ID_KEY, 0));
		assertEquals(401, app.getSharedPreferences(MessageService.NAME_OF_PREFERENCES, 0).getInt(MessageService.LAST_SELF_MSG_ID_KEY, 0));

		// push off, or no network: nothing is fetched (the service still sets its alarm and stops)
		app.getSharedPreferences(MessageService.NAME_OF_PREFERENCES, 0).edit().clear().commit();
		SettingInfo off = SettingStorageUtils.readFromSp(app);
		off.auto_ntf = false;
		SettingStorageUtils.writeToSp(app, off);
		run(new Intent(app, MessageService.class));
		off.auto_ntf = true;
		SettingStorageUtils.writeToSp(app, off);
		setOnline(false);
		run(new Intent(app, MessageService.class));
		assertEquals(2, stored("title").size());
		assertEquals(2, notifications().size());
		// Exactly one report for 302, from the first poll of this test.
		assertEquals(1, reports(302).size() - reportsBefore);
	}

	@Test
	public void bootStartsThePollWhenPushIsOn() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to its receiver before the started service
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

		SettingInfo off = SettingStorageUtils.readFromSp(app);
		off.auto_ntf = false;
		SettingStorageUtils.writeToSp(app, off);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// The first start was already taken from the queue above, so null means the second boot
		// started no service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** The list as settings opens it, once its rows are laid out. */
	private MessageListActivity list(int rows) {
		MessageListActivity l = Host.start(new Intent(app, MessageListActivity.class));
		ListView lv = (ListView) l.findViewById(R.id.message_list);
		assertTrue(Host.runUntil(() -> lv.getAdapter().getCount() == rows && lv.getChildCount() == rows, 10000));
		return l;
	}

	/**
	 * The latest dialog must be showing with exactly this message before its positive button is
	 * pressed.
	 */
	private static void confirm(String message) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(message, String.valueOf(shadowOf(d).getMessage()));
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void listShowsOpensAndDeletes() {
		signIn("10001");
		run(new Intent(app, MessageService.class));
		// a row stored without a target
		ContentValues row = new ContentValues();
		row.put("message_id", "9");
		row.put("message_type", 1);
		row.put("title", "旧消息");
		row.put("content", "没有链接的消息");
		row.put("uin", "");
		app.getContentResolver().insert(MessageContentProvider.MessageColumns.CONTENT_URI, row);

		MessageListActivity l = list(3);
		List<String> shown = Host.visibleText(l);
		// The list shows rows in reverse store order, so the row inserted last comes first and the
		// global message last.
		assertTrue(shown.toString(), shown.indexOf("旧消息") < shown.indexOf("订单已发货")
				&& shown.indexOf("订单已发货") < shown.indexOf("服务公告") && shown.indexOf("旧消息") >= 0);
		ListView lv = (ListView) l.findViewById(R.id.message_list);

		// the row with a target opens it; the others have no jump
		View own = lv.getChildAt(1);
		assertEquals(View.VISIBLE, own.findViewById(R.id.jumpIcon).getVisibility());
		assertEquals(View.INVISIBLE, lv.getChildAt(0).findViewById(R.id.jumpIcon).getVisibility());
		own.findViewById(R.id.contentLL).performClick();
		Intent detail = next(l);
		assertEquals(V2GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("432342DA5EBACD5D1A47F202762BAD54", detail.getStringExtra("itemCode"));

		// delete the checked row
		TextView doBtn = (TextView) l.findViewById(R.id.v2_top_bar_do_btn);
		// Tapping the title area checks the row instead of opening it, and the button label counts
		// the checked rows.
		own.findViewById(R.id.titleLL).performClick();
		assertTrue(((CheckBox) own.findViewById(R.id.selectIcon)).isChecked());
		assertEquals("删除(1)", doBtn.getText().toString());
		doBtn.performClick();
		confirm("确定删除选中的消息？");
		assertEquals(List.of("服务公告", "旧消息"), stored("title"));
		// With no row checked, the same button deletes everything.
		assertEquals("全部删除", doBtn.getText().toString());

		// delete all: the list is empty and the button goes
		doBtn.performClick();
		confirm("确定删除全部消息？");
		assertTrue(stored("title").isEmpty());
		assertTrue(Host.runUntil(() -> Host.visibleText(l).contains("暂无数据"), 10000));
		assertFalse(doBtn.isShown());
	}

	@Test
	public void listShowsAndDeletesOnlyTheUsersOwnAndGlobalMessages() {
		signIn("10001");
		run(new Intent(app, MessageService.class));
		// Switching to 10002 without a new poll leaves only the stored rows. Only the global one
		// belongs to this user.
		signIn("10002");
		MessageListActivity l = list(1);
		List<String> shown = Host.visibleText(l);
		assertTrue(shown.contains("服务公告"));
		assertFalse(shown.contains("订单已发货"));

		// delete all removes only what the list shows
		l.findViewById(R.id.v2_top_bar_do_btn).performClick();
		confirm("确定删除全部消息？");
		// Deleting all removes only the rows this user could see, so 10001's own row stays stored.
		assertEquals(List.of("10001"), stored("uin"));
	}
}
