/*
 * Drives the snap-up screens end to end under Robolectric and checks what each one shows and which
 * screen it starts next. Each test begins either from the gallery, opened through the "2" jump, or
 * from an order intent built by hand. A new ShopServer per test holds the stock, the addresses and
 * the deals. The helpers queue, restStock and uk call that server over HTTP, so a test can act as
 * another device or read its state. startServer and stopServer bracket every test, resetting the
 * token, SnapManager's snapping flag and the voice phrase property so that nothing carries from
 * one test to the next.
 */
package com.qq.buy.snap_up;

import static com.qq.buy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AdapterView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.pp.snapup.PPSnapUpActivity;
import com.qq.buy.pp.snapup.PPSnapUpSuccesslActivity;
import com.qq.buy.server.ShopServer;
import com.qq.buy.tenpay.TenpayWebActivity;
import com.qq.buy.web.WebKitActivity;

/**
 * Snap-up: the gallery, the snap detail, voice snap, the snap queue's answers, the failure screen
 * and the reminder, against the shop server replacement (a fresh one per test: snaps consume its
 * stock) and the voice stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapUpTest {

	static ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start();
		// An empty token, so a test starts logged out unless it calls signIn.
		App.uk = "";
		// SnapManager is a process-wide singleton, so a snap left running by an earlier test would
		// otherwise carry its flag into this one.
		SnapManager.getInstantce().setSnaping(false);
	}

	@After
	public void stopServer() {
		server.stop();
		// Removing the phrase after each test keeps one voice test's keyword from being heard by
		// the next.
		System.clearProperty("qqbuy.voice.phrase");
	}

	/** Opens the gallery through the "2" jump and waits for its cards. */
	static SnapUpActivity openGallery() {
		// A plain set-up activity is needed as the source of the jump; Host.startNext then starts
		// whatever activity the jump launched from it.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CommonClickEventUtil.goActivity(from, "2", "");
		SnapUpActivity a = (SnapUpActivity) Host.startNext(from);
		// The cards come from the server asynchronously, so this waits up to 10 s for both the
		// first card's title and a selected snap.
		assertTrue(Host.runUntil(() -> Host.visibleText(a).contains("纯棉圆领短袖T恤") && a.currSnap != null, 10000));
		return a;
	}

	/**
	 * A fixed address, returned as the picker's result or put on an order intent by hand.
	 */
	public static PPAddressVo address() {
		PPAddressVo addr = new PPAddressVo();
		addr.addrId = 7;
		addr.addrStr = "广东省深圳市南山区科技园1号";
		addr.name = "张三";
		addr.mobile = "13800000000";
		addr.phone = "";
		addr.postCode = "518000";
		return addr;
	}

	static String uk(String uin) throws Exception {
		// URL-encodes the token of a uin so it can travel as the uk query parameter.
		return URLEncoder.encode(tokenOf(uin), "UTF-8");
	}

	/** Another device's order for a snap, queued on the server; gives the queue id. */
	static long queue(String uin, String itemCode, int price) throws Exception {
		// Places one unit of itemCode for uin, at price in fen (1990 for ¥19.90), as another
		// device would; the server's reply carries the queue id of that order.
		return fetch(server.url() + "/pp/snapup/snapUpApi.xhtml?uk=" + uk(uin) + "&itemCode=" + itemCode + "&buyNum=1&maxBuyNum=1&price=" + price
				+ "&addressId=1&address=x").getJSONObject("data").getLong("dealQueueId");
	}

	static int restStock(String itemCode) throws Exception {
		// Scans every item's stock entry for the matching comdyId; -1 means the server lists no
		// such item.
		JSONArray items = fetch(server.url() + "/pp/bargain/getStocks.xhtml").getJSONObject("data").getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getString("comdyId").equals(itemCode)) {
				return items.getJSONObject(i).getInt("restStock");
			}
		}
		return -1;
	}

	@Test
	public void galleryShowsTheSnapsAndPollsTheSelectedOnesStock() throws Exception {
		SnapUpActivity a = openGallery();
		List<String> text = Host.visibleText(a);
		assertTrue(text.toString(), text.containsAll(List.of("秒杀价:", "￥19.90", "市场价:￥69.00", "折扣:2.9 折", "剩余:3件", "剩余时间",
				"蓝牙耳机", "￥59.00", "剩余:10件", "距离开秒", "按住说话抢购")));
		// running first, then the one to come, then the ended one
		AdapterView<?> g = (AdapterView<?>) a.findViewById(R.id.boardGallery);
		List<String> order = new ArrayList<String>();
		// Each position's Board is built from the adapter to read its snap's title, which gives
		// the order the gallery shows.
		for (int i = 0; i < g.getCount(); i++) {
			order.add(((Board) g.getAdapter().getView(i, null, g)).getSnap().title);
		}
		assertEquals(List.of("纯棉圆领短袖T恤", "蓝牙耳机", "有机绿茶 250g"), order);

		// someone else snaps one; the selected running snap's stock is polled
		long qid = queue("10009", TSHIRT, 1990);
		// The queue query for that order answers dealRet 0; the T-shirt's stock then falls from 3
		// to 2, and the gallery's polling must show that within 10 s.
		assertEquals(0, fetch(server.url() + "/pp/snapup/getQDealApi.xhtml?uk=" + uk("10009") + "&qid=" + qid).getJSONObject("data").getInt("dealRet"));
		assertTrue(Host.runUntil(() -> Host.visibleText(a).contains("剩余:2件"), 10000));

		a.findViewById(R.id.snap_up_recv_address).performClick();
		ShadowActivity.IntentForResult picker = awaitStartForResult(a, PPMyAddressActivity.class, 1000);
		// The address row asks for a result with request code 111 and passes need_result as the
		// string "true".
		assertEquals(111, picker.requestCode);
		assertEquals("true", picker.intent.getStringExtra("need_result"));
	}

	@Test
	public void boardOpensItsSnapDetail() {
		SnapUpActivity a = openGallery();
		AdapterView<?> g = (AdapterView<?>) a.findViewById(R.id.boardGallery);
		// Clicks the selected card, which after openGallery is the running T-shirt, the first in
		// the order checked above.
		g.performItemClick(g.getSelectedView(), g.getSelectedItemPosition(), 0);
		Intent i = awaitStart(a, SnapUpDetailActivity.class, 1000);
		assertEquals(TSHIRT, i.getStringExtra("itemCode"));
		Activity d = Host.start(i);
		// the stock, the goods details and the time come by separate requests
		List<String> shown = List.of("剩余3件,秒杀1件起", "纯棉圆领短袖T恤", "￥19.90", "剩余时间", "按住说话抢购");
		assertTrue(Host.visibleText(d).toString(), Host.runUntil(() -> Host.visibleText(d).containsAll(shown), 10000));
	}

	/** Opened for an item whose sale the list doesn't hold (say, after the process was recreated), the detail closes. */
	@Test
	public void detailOfASaleNotInTheListCloses() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SnapUpDetailActivity.class).putExtra("itemCode", JEANS);
		// a screen that finishes in onCreate is destroyed next
		ActivityController<SnapUpDetailActivity> c = Robolectric.buildActivity(SnapUpDetailActivity.class, i).create();
		assertTrue(c.get().isFinishing());
		// Destroying the finished screen and then running the loop for a second lets its pending
		// work run out before the next test.
		c.destroy();
		Host.runUntil(() -> false, 1000);
	}

	/** The keyword heard, an address chosen, the order queued: the server makes the deal once. */
	@Test
	public void voiceSnapGoesOnToTheOrderOnceTheAddressIsChosen() throws Exception {
		signIn("10001");
		System.setProperty("qqbuy.voice.phrase", "我要T恤");
		SnapUpActivity a = openGallery();
		a.findViewById(R.id.snap_up_btn).performLongClick();
		ShadowActivity.IntentForResult picker = awaitStartForResult(a, PPMyAddressActivity.class, 10000);
		// User 10001 has no saved address on the server, so the long click must lead to the
		// picker.
		assertNotNull("no address yet: the picker is asked", picker);
		// A RESULT_OK carrying the address under PAY_ADDRESS lets the gallery go on to the order
		// screen.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("PAY_ADDRESS", address()));

		Intent order = awaitStart(a, PPSnapUpActivity.class, 1000);
		assertNotNull(order);
		assertEquals(1990L, order.getLongExtra("itemPrice", 0)); // 19.9 yuan, rounded to fen
		Activity snapping = Host.start(order);
		Intent ok = awaitStart(snapping, PPSnapUpSuccesslActivity.class, 10000);
		assertNotNull(ok);
		String dealCode = ok.getStringExtra("dealCode");
		// The server's deals list for 10001; the supplier gives an empty list when the user has
		// none.
		List<JSONObject> deals = server.store.user("10001", "deals", ArrayList::new);
		assertEquals(dealCode, deals.get(0).getString("dealCode"));
		assertEquals("张三", deals.get(0).getString("receiverName"));
		// The single deal takes the T-shirt's stock from 3 to 2.
		assertEquals(2, restStock(TSHIRT));
		// the success screen shows the deal, shares it, and pays through the payment page (unpaid)
		Activity success = Host.start(ok);
		assertTrue(Host.runUntil(() -> Host.visibleText(success).containsAll(List.of("订单号 : " + dealCode, "纯棉圆领短袖T恤", "张三")), 10000));
		textView(success, "分享").performClick();
		Intent share = shadowOf(success).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("仅用￥19.90就秒杀到了 纯棉圆领短袖T恤"));
		success.findViewById(R.id.goPayBtn).performClick();
		assertNotNull(awaitStart(success, TenpayWebActivity.class, 5000));
		// The payment page is only started, never completed, so the deal is still waiting for the
		// buyer's payment.
		assertEquals("DS_WAIT_BUYER_PAY", deals.get(0).getString("dealState"));

		// once a snap per buyer: the second order is refused, with the reason
		Activity again = Host.start(order);
		Intent fail = awaitStart(again, SnapUpFailActivity.class, 10000);
		assertEquals("您最近已经抢购过此商品，请把机会留给别人吧。", fail.getStringExtra("errMsg"));
		// The refused order takes no stock.
		assertEquals(2, restStock(TSHIRT));
	}

	@Test
	public void voiceSnapWithASavedAddressOrdersAtOnce() throws Exception {
		// Seeds a saved address for 10002 straight into the server's store, so the gallery can
		// find one without asking the picker.
		server.store.user("10002", "addresses", ArrayList::new).add(new JSONObject().put("addressId", 3).put("name", "李四")
				.put("mobile", "13900000000").put("phone", "").put("postcode", "100000").put("address", "北京市海淀区1号")
				.put("regionId", "110108").put("lastUsedTime", "2024-01-01 10:00:00"));
		signIn("10002");
		System.setProperty("qqbuy.voice.phrase", "我要T恤");
		SnapUpActivity a = openGallery();
		// The saved address loads asynchronously; long-clicking before it arrives would send the
		// test down the picker path instead.
		assertTrue(Host.runUntil(() -> a.address != null, 5000));
		a.findViewById(R.id.snap_up_btn).performLongClick();
		Intent order = awaitStart(a, PPSnapUpActivity.class, 10000);
		assertEquals("李四", ((PPAddressVo) order.getSerializableExtra("itemSnapAddress")).name);
	}

	@Test
	public void voiceSnapAsksForLoginAndForTheKeyword() {
		SnapUpActivity a = openGallery();
		a.findViewById(R.id.snap_up_btn).performLongClick();
		// Logged out, the long click only shows a prompt; lifting the finger with ACTION_UP is
		// what starts the login screen.
		assertTrue(Host.visibleText(a).contains("请先登录"));
		long t = SystemClock.uptimeMillis();
		a.findViewById(R.id.snap_up_btn).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		assertNotNull(awaitStart(a, LoginActivity.class, 1000));

		signIn("10003");
		// A phrase that is not the keyword; the gallery shows the expected keyword in quotes, then
		// toasts and starts nothing.
		System.setProperty("qqbuy.voice.phrase", "我要衬衫");
		a.findViewById(R.id.snap_up_btn).performLongClick();
		assertTrue(Host.visibleText(a).contains("\"我要T恤\""));
		assertTrue(Host.runUntil(() -> "没听清，请再说一次".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** An earlier order of the same buyer takes the snap first; the failure screen says why and leads back. */
	@Test
	public void queuedOrderIsRefusedAndTheFailureScreenLeadsBack() throws Exception {
		signIn("10004");
		// The buyer's own earlier order, queued through the server, is the one that takes the
		// snap.
		queue("10004", TSHIRT, 1990);
		// Builds the order intent by hand with the extras the order screen reads, so the gallery
		// is not needed.
		Intent order = new Intent(RuntimeEnvironment.getApplication(), PPSnapUpActivity.class).putExtra("itemCode", TSHIRT)
				.putExtra("sellerUin", 20001L).putExtra("itemStockAttr", "").putExtra("itemNum", 1).putExtra("itemPrice", 1990L)
				.putExtra("itemUploadTime", "1350000000").putExtra("backClassName", "com.qq.buy.snap_up.SnapUpActivity")
				.putExtra("itemSnapAddress", address());
		Activity snapping = Host.start(order);
		Intent failed = awaitStart(snapping, SnapUpFailActivity.class, 10000);
		// Only the earlier queued order became a deal.
		assertEquals(1, server.store.user("10004", "deals", ArrayList::new).size());
		Activity fail = Host.start(failed);
		assertTrue(Host.visibleText(fail).contains("您最近已经抢购过此商品，请把机会留给别人吧。"));

		// The failure screen's second button opens the cheats page; its first returns to the
		// gallery with CLEAR_TOP and finishes the failure screen.
		android.view.ViewGroup buttons = (android.view.ViewGroup) fail.findViewById(R.id.snapUpBtns);
		buttons.getChildAt(1).performClick();
		Intent cheats = awaitStart(fail, WebKitActivity.class, 1000);
		assertEquals("http://m.store.example/pc/appSpread.xhtml?tid=pp_snap_up_cheats", cheats.getStringExtra("url"));
		buttons.getChildAt(0).performClick();
		Intent home = awaitStart(fail, SnapUpActivity.class, 1000);
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(fail.isFinishing());
	}

	/** A tap on a coming snap's clock sets the reminder; its notification leads to the gallery; a second tap clears it. */
	@Test
	public void reminderNotifiesBeforeTheSnapAndLeadsToTheGallery() throws Exception {
		SnapUpActivity a = openGallery();
		AdapterView<?> g = (AdapterView<?>) a.findViewById(R.id.boardGallery);
		// Position 1 is the earphones snap, which has not started yet.
		Board earphones = (Board) g.getAdapter().getView(1, null, g);
		earphones.findViewById(R.id.countDown).performClick();
		assertTrue(Host.visibleText(a).contains("已为您添加备忘,会在抢购前3分钟提醒"));
		Context app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// startTime is in seconds and the alarm is in milliseconds: the reminder is due 180 s
		// before the start, so a startTime of 1000 gives 820000 ms, with 5 s of slack allowed.
		long due = (earphones.getSnap().startTime - 180) * 1000;
		assertTrue(Math.abs(alarm.triggerAtTime - due) < 5000);

		alarm.operation.send();
		// Firing the alarm's PendingIntent only queues the broadcast; idling the main looper lets
		// the notification be posted.
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The notification opens home, whose dialog's positive button leads on to the gallery.
		Activity home = Host.start(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(home instanceof MainHomeActivity);
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(awaitStart(home, SnapUpActivity.class, 1000));

		// A second tap on the same clock cancels the reminder and leaves an empty itemcode in the
		// name_of_snap preferences.
		earphones.findViewById(R.id.countDown).performClick();
		assertTrue(Host.visibleText(a).contains("已为您取消提醒,可以再次点击添加备忘"));
		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertEquals("", app.getSharedPreferences("name_of_snap", 0).getString("itemcode", null));
	}

	@Test
	public void serverTimeWithoutServiceTimeFallsBackToTheDeviceClockInSeconds() {
		// The time route answers with an empty object, so the reply carries no service time at
		// all.
		server.route("", "snapup/getTime.xhtml", req -> ShopServer.ok(new JSONObject()));
		openGallery();
		// The fallback stores the device clock in seconds; within 60 s of now divided by 1000
		// shows it is not milliseconds.
		assertTrue(Math.abs(SnapManager.getInstantce().getCurrentTime() - System.currentTimeMillis() / 1000) < 60);
	}
}
