/*
 * Drives the discount home and the snap-item screens against a ShopServer started afresh before
 * each test and stopped after it. openDiscountHome starts the home from a throwaway launcher
 * activity and waits for its list. The first test follows one item from the gallery through the
 * snap detail, order and address pick to a deal stored on the server. The other two switch tabs
 * and view mode, and open snap details by route with time windows taken from the current clock.
 */
package com.qq.buy.discount;

import static com.qq.buy.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ViewFlipper;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.pp.goods.PPSnapGoodsDetailsActivity;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.pp.snapup.PPSnapUpActivity;
import com.qq.buy.pp.snapup.PPSnapUpSuccesslActivity;
import com.qq.buy.server.ShopServer;
import com.qq.buy.snap_up.SnapUpTest;

/**
 * Discount sales: the discount home's sessions and view mode, and the PP snap item bought within
 * its window, against the shop server replacement (a fresh one per test: snaps consume its stock).
 */
@RunWith(RobolectricTestRunner.class)
public class DiscountHomeTest {

	/**
	 * Set anew in startServer for each test, so stock and deals used up by one test never reach
	 * another.
	 */
	private ShopServer server;

	@Before
	public void startServer() throws Exception {
		server = ShopServer.start();
		// Reset to an empty string before every test so a value left by an earlier test does not
		// carry over.
		App.uk = "";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Starts DiscountHomeActivity2 by class name through the app's click helper, then returns it
	 * once its loaded list shows the jeans title, failing if that never appears within the 10000
	 * timeout.
	 */
	static DiscountHomeActivity2 openDiscountHome() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CommonClickEventUtil.goActivity(from, "com.qq.buy.discount.DiscountHomeActivity2", "");
		DiscountHomeActivity2 d = (DiscountHomeActivity2) Host.startNext(from);
		assertTrue(Host.runUntil(() -> Host.visibleText(d).contains("休闲牛仔裤"), 10000));
		return d;
	}

	/** The running session's item opens as a snap item, is bought, and the server makes the deal. */
	@Test
	public void runningSessionsItemIsBoughtWithinItsWindow() throws Exception {
		signIn("10005");
		DiscountHomeActivity2 d = openDiscountHome();
		assertTrue(Host.visibleText(d).containsAll(List.of("10:00场", "14:00场", "20:00场", "智能手机 4G 双卡", "￥699.00", "仅剩:2件", "马上去抢")));
		AdapterView<?> g = (AdapterView<?>) d.findViewById(R.id.discountGallery);
		// Clicks the gallery's selected item with its own view, position and id, as a real tap
		// would.
		g.performItemClick(g.getSelectedView(), g.getSelectedItemPosition(), g.getSelectedItemId());
		Intent open = awaitStart(d, PPSnapGoodsDetailsActivity.class, 1000);
		assertEquals(PHONE, open.getStringExtra("itemCode"));
		assertEquals("1", open.getStringExtra("ppGoodsSnapStatus"));

		Activity item = Host.start(open);
		assertTrue(Host.runUntil(() -> Host.visibleText(item).containsAll(List.of("特价:", "￥699.00", "剩余2件", "马上去抢")), 10000));
		item.findViewById(R.id.imBuy).performClick();
		Intent order = awaitStart(item, PPSnapUpActivity.class, 1000);
		// The price travels in the smallest unit: ￥699.00 shown becomes 699.00 × 100 = 69900 as a
		// long extra.
		assertEquals(69900L, order.getLongExtra("itemPrice", 0));

		Activity snapping = Host.start(order);
		ShadowActivity.IntentForResult picker = awaitStartForResult(snapping, PPMyAddressActivity.class, 1000);
		// Answers the address picker as if the user chose an address, returning RESULT_OK with a
		// PAY_ADDRESS built by SnapUpTest.address().
		shadowOf(snapping).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("PAY_ADDRESS", SnapUpTest.address()));
		Intent ok = awaitStart(snapping, PPSnapUpSuccesslActivity.class, 10000);
		assertNotNull(ok);
		List<JSONObject> deals = server.store.user("10005", "deals", ArrayList::new);
		// The deal code shown on success must be the one the server stored, and the total paid
		// equals the 69900 passed to the order screen.
		assertEquals(ok.getStringExtra("dealCode"), deals.get(0).getString("dealCode"));
		assertEquals(69900, deals.get(0).getInt("dealPayFeeTotal"));
	}

	@Test
	public void laterSessionLoadsOnItsTabAndTheViewModeIsKept() {
		DiscountHomeActivity2 d = openDiscountHome();
		assertFalse(Host.visibleText(d).contains("进口坚果礼盒"));
		AdapterView<?> tabs = (AdapterView<?>) d.findViewById(R.id.tabs);
		// Selects position 2, the third tab counting from zero; the nuts item was absent before,
		// so finding it now shows this tab loaded its own list.
		tabs.setSelection(2);
		assertTrue(Host.runUntil(() -> Host.visibleText(d).containsAll(List.of("进口坚果礼盒", "￥88.00", "即将开抢")), 10000));

		d.findViewById(R.id.v2_top_bar_img_btn).performClick();
		// The top-bar image button switches the ViewFlipper to child 1; a freshly opened
		// DiscountHomeActivity2 showing child 1 too proves the choice outlives the activity
		// instance.
		assertEquals(1, ((ViewFlipper) d.findViewById(R.id.discountViewFlipper)).getDisplayedChild());
		DiscountHomeActivity2 again = openDiscountHome();
		assertEquals(1, ((ViewFlipper) again.findViewById(R.id.discountViewFlipper)).getDisplayedChild());
	}

	/** Before its window a snap item can't be bought; within it, a logged-out buyer logs in first. */
	@Test
	public void snapItemSellsOnlyWithinItsWindowAndToALoggedInBuyer() {
		// The window is given in seconds, hence the division by 1000: the nuts window opens 10800
		// s ahead and closes 14400 s ahead, the phone's opened 600 s ago and closes 3000 s ahead.
		long now = System.currentTimeMillis() / 1000;
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		CommonJumpUtils.goActivity(from, "snapDetail?commodityId=" + NUTS + "&startTime=" + (now + 10800) + "&endTime=" + (now + 14400));
		Activity coming = Host.startNext(from);
		assertTrue(Host.runUntil(() -> Host.visibleText(coming).containsAll(List.of("进口坚果礼盒", "￥88.00", "即将开抢")), 10000));
		coming.findViewById(R.id.imBuy).performClick();
		assertNull(shadowOf(coming).getNextStartedActivity());

		CommonJumpUtils.goActivity(from, "snapDetail?commodityId=" + PHONE + "&startTime=" + (now - 600) + "&endTime=" + (now + 3000));
		Activity running = Host.startNext(from);
		assertTrue(Host.runUntil(() -> Host.visibleText(running).contains("马上去抢"), 10000));
		running.findViewById(R.id.imBuy).performClick();
		// No one is signed in, so buying asks LoginActivity for a result; signing in and returning
		// RESULT_OK with no data carries the purchase on to PPSnapUpActivity.
		ShadowActivity.IntentForResult login = awaitStartForResult(running, LoginActivity.class, 1000);
		signIn("10006");
		shadowOf(running).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals(PHONE, awaitStart(running, PPSnapUpActivity.class, 1000).getStringExtra("itemCode"));
	}
}
