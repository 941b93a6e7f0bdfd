package com.qq.buy.pp.main.my;

import static com.qq.buy.pp.main.my.MyDeals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.host.Host;
import com.qq.buy.server.OrderApi;

/** The deal lists: by state from the My tab, paged, and the older landing with its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MyDealsTest extends TestSupport {

	/** Job: the "to pay" list shows the user's unpaid deals, newest first; a row opens the deal. */
	@Test
	public void unpaidListOpensTheDeal() throws Exception {
		give(server, "10111");
		signIn("10111");
		MyPPDealListV2Activity page = Host.start(dealList(0));
		waitText(page, "蓝牙耳机");
		assertTrue(shows(page, "待付款订单"));
		assertEquals(Arrays.asList("纯棉圆领短袖T恤", "蓝牙耳机"), texts(page, R.id.dealTitle));
		assertEquals(Arrays.asList("共2件", "共1件"), texts(page, R.id.dealCmdyNums));
		assertEquals(Arrays.asList("等待买家付款", "等待买家付款"), texts(page, R.id.dlDealState));
		assertEquals(Arrays.asList("￥88.00", "￥129.00"), texts(page, R.id.totalFeeTv));
		tap(page, "蓝牙耳机");
		Intent detail = shadowOf(page).getNextStartedActivity();
		assertEquals(MyPPDealDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(UNPAID_2, detail.getStringExtra("dealCode"));
		assertEquals("20002", detail.getStringExtra("sellerUin"));
	}

	/** "To receive" goes through its four states in turn; "to rate" lists only deals the buyer has not rated. */
	@Test
	public void toReceiveChainsItsStatesAndToRateKeepsTheUnrated() throws Exception {
		give(server, "10112");
		signIn("10112");
		MyPPDealListV2Activity receive = Host.start(dealList(2));
		assertTrue(Host.runUntil(() -> texts(receive, R.id.dlDealState).size() == 4, 10000));
		assertEquals(Arrays.asList("买家已付款，等待卖家发货", "货到付款，等待卖家发货", "卖家已发货，等待买家确认收货", "货到付款，卖家已发货"),
				texts(receive, R.id.dlDealState));
		MyPPDealListV2Activity rate = Host.start(dealList(3));
		waitText(rate, "交易成功  买家未评价");
		assertEquals(Arrays.asList("纯棉圆领短袖T恤"), texts(rate, R.id.dealTitle));
	}

	/** A failed first load shows the error view; its retry brings the list back. A full page asks for the next at the end. */
	@Test
	public void retryShowsTheListAgainAndTheEndLoadsTheNextPage() throws Exception {
		List<JSONObject> deals = OrderApi.deals(server.store, "10113");
		JSONObject seed = deal(server, SEED, UNPAID);
		for (int i = 0; i < 12; i++) {
			deals.add(new JSONObject(seed.toString()).put("dealCode", "20001-20240501-" + (100 + i)));
		}
		signIn("10113");
		App.uk = "bad"; // a session the server no longer takes
		MyPPDealListV2Activity page = Host.start(dealList(5));
		waitText(page, "加载失败，请稍后重试");
		ScrollToRefreshListView list = (ScrollToRefreshListView) page.findViewById(R.id.listview);
		assertEquals(View.GONE, list.getVisibility());

		signIn("10113");
		tap(page, "刷新");
		assertTrue(Host.runUntil(() -> rows(list) == 10, 10000));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(shows(page, "所有订单"));
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 5, 6, 11);
		assertTrue(Host.runUntil(() -> rows(list) == 12, 10000));
	}

	/** The older landing counts deals by state; its "to receive" row lists online deals first, then cash on delivery. */
	@Test
	public void olderLandingAndListShowOnlineAndCodDeals() throws Exception {
		give(server, "10114");
		signIn("10114");
		// Each visit refetches the counts; the first answer may come before the rows are laid out.
		ActivityController<MyPPDealActivity> visit = Robolectric.buildActivity(MyPPDealActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyPPDealActivity.class)).setup();
		MyPPDealActivity landing = visit.get();
		ListView list = (ListView) landing.findViewById(R.id.myDealList);
		Host.runUntil(() -> list.getChildCount() == 6, 5000);
		visit.pause().resume();
		assertTrue(Host.runUntil(() -> texts(landing, R.id.item_count).equals(Arrays.asList("2", "2", "2", "1", "2", "9")), 10000));
		list.performItemClick(list.getChildAt(MyPPDealConstants.IDX_WAIT_FOR_RECEIVE_DEAL), MyPPDealConstants.IDX_WAIT_FOR_RECEIVE_DEAL, 0);
		Intent next = shadowOf(landing).getNextStartedActivity();
		assertEquals(MyPPDealListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getExtras().getInt("count"));
		assertEquals(1, next.getExtras().getInt("non_cod_count"));

		MyPPDealListActivity v1 = Host.start(next);
		assertTrue(Host.runUntil(() -> texts(v1, R.id.dlDealState).size() == 2, 10000));
		assertEquals(Arrays.asList("卖家已发货，等待买家确认收货", "货到付款，卖家已发货"), texts(v1, R.id.dlDealState));
		tap(v1, "智能手机 4G 双卡");
		assertEquals(SHIPPED, shadowOf(v1).getNextStartedActivity().getStringExtra("dealCode"));
	}
}
