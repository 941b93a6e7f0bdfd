package com.qq.buy.pp.logistics;

import static com.qq.buy.pp.main.my.MyDeals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.logistics.LogisticsActivity;
import com.qq.buy.logistics.LogisticsListActivity;
import com.qq.buy.pp.main.my.MyPPDealDetailActivity;
import com.qq.buy.server.OrderApi;

/** A deal's tracking: from the deal's detail, the list of deals awaiting receipt, and the older screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class LogisticsTest extends TestSupport {

	static Intent tracking(String dealCode) {
		return new Intent(RuntimeEnvironment.getApplication(), PPLogisticsActivity.class).putExtra("dealCode", dealCode)
				.putExtra("itemName", "").putExtra("itemNum", "1").putExtra("itemPrice", "0");
	}

	/** Job: the detail's "see logistics" shows carrier, waybill and tracking newest first; back hands the newest on. */
	@Test
	public void trackingFromTheDetail() throws Exception {
		give(server, "10141");
		signIn("10141");
		MyPPDealDetailActivity detail = Host.start(detail(SHIPPED));
		waitText(detail, "查看物流");
		tap(detail, "查看物流");
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(PPLogisticsActivity.class.getName(), intent.getComponent().getClassName());
		PPLogisticsActivity page = Host.start(intent);
		waitText(page, "顺丰速运");
		for (String t : new String[] { "SF1000000005", "智能手机 4G 双卡", "共2件", "￥1008.00" }) {
			assertTrue(t + " not in " + Host.visibleText(page), shows(page, t));
		}
		assertEquals(Arrays.asList("上海市 派件中，派件员：赵六", "南京市 快件已到达南京转运中心", "北京市 卖家已发货"),
				texts(page, R.id.logisticsItemText));
		page.findViewById(R.id.shipIdCopy).performClick();
		assertEquals("运单号已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("SF1000000005", clip.getPrimaryClip().getItemAt(0).getText().toString());
		page.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		assertEquals("上海市 派件中，派件员：赵六", shadowOf(page).getResultIntent().getStringExtra("latest_logistic"));
	}

	/** No tracking yet (not shipped), and a carrier whose tracking can't be queried, get their own messages. */
	@Test
	public void dealsWithoutTracking() throws Exception {
		give(server, "10142");
		signIn("10142");
		waitText(Host.start(tracking(PAID)), "此订单暂时没有物流信息，请稍后查询！");
		waitText(Host.start(tracking(COD_SHIPPED)), "很抱歉，暂不支持申通快递物流查询，请直接访问申通快递官网！");
	}

	/** The list of deals awaiting receipt shows each one's newest entry; a row opens its tracking and the answer updates the row. */
	@Test
	public void listOfDealsAwaitingReceipt() throws Exception {
		give(server, "10143");
		signIn("10143");
		OrderApi.setState(deal(server, "10143", PAID), "DS_WAIT_BUYER_RECEIVE"); // shipped without a waybill
		PPLogisticsListActivity list = Host.start(new Intent(RuntimeEnvironment.getApplication(), PPLogisticsListActivity.class));
		assertTrue(Host.runUntil(() -> texts(list, R.id.dealLogisticsInfo).size() == 2 && !texts(list, R.id.dealLogisticsInfo).contains(""), 10000));
		assertEquals(Arrays.asList("暂无物流信息", "上海市 派件中，派件员：赵六"), texts(list, R.id.dealLogisticsInfo));
		ListView rows = (ListView) list.findViewById(R.id.myDealList);
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		ShadowActivity.IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(117, open.requestCode);
		assertEquals(SHIPPED, open.intent.getStringExtra("dealCode"));
		assertEquals("1", open.intent.getStringExtra("list_position"));
		shadowOf(list).receiveResult(open.intent, Activity.RESULT_OK,
				new Intent().putExtra("list_position", "1").putExtra("latest_logistic", "上海市 已签收"));
		assertTrue(Host.runUntil(() -> texts(list, R.id.dealLogisticsInfo).equals(Arrays.asList("暂无物流信息", "上海市 已签收")), 5000));
	}

	/** The older screens: a parcel by carrier and waybill with its package, address and state; the deals awaiting receipt, each expanding to its tracking. */
	@Test
	public void olderLogisticsScreens() throws Exception {
		give(server, "10144");
		signIn("10144");
		Intent parcel = new Intent(RuntimeEnvironment.getApplication(), LogisticsActivity.class).putExtra("logisticsName", "顺丰速运")
				.putExtra("logisticsId", "1").putExtra("shipId", "SF1000000005").putExtra("packageId", "P0005")
				.putExtra("addresInfo", "上海市浦东新区世纪大道100号").putExtra("logisticsState", 4).putExtra("logisticsInfo", "已发货");
		LogisticsActivity old = Host.start(parcel);
		waitText(old, "北京市 卖家已发货");
		for (String t : new String[] { "P0005", "上海市浦东新区世纪大道100号", "已发货", "顺丰速运", "SF1000000005" }) {
			assertTrue(t + " not in " + Host.visibleText(old), shows(old, t));
		}
		assertEquals(3, texts(old, R.id.logisticsItemText).size());

		LogisticsListActivity list = Host.start(new Intent(RuntimeEnvironment.getApplication(), LogisticsListActivity.class));
		waitText(list, SHIPPED);
		tap(list, "卖家已发货，等待买家确认收货");
		waitText(list, "上海市 派件中，派件员：赵六"); // filled by the lookup
		assertTrue(shows(list, "顺丰速运") && shows(list, "点击收起物流信息"));
	}
}
