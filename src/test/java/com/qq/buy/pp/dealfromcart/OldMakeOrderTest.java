package com.qq.buy.pp.dealfromcart;

import static com.qq.buy.pp.dealfromcart.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderJsonResult;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.tenpay.TenpayWebActivity;

/** The older confirm screen: from the cart when funProperty says so, and from buy now. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class OldMakeOrderTest extends TestSupport {

	static Intent open(String items, int comdysType, int orderFromType) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PPCartMakeOrderActivity.class);
		i.putExtra("item_list_str", items);
		i.putExtra("pay_type_str", "0");
		i.putExtra("comdys_type", comdysType);
		i.putExtra("order_from_type", orderFromType);
		return i;
	}

	/** Job: it opens, the pay type rows switch the right way, and the order button places the order. */
	@Test
	public void opensSwitchesPayTypeAndPlacesTheOrder() throws Exception {
		signIn("10001");
		addAddress(server, "10001", 12);
		addLine(server, "10001", JEANS, "2", 1);
		PPCartMakeOrderActivity page = Host.start(open(JEANS + "$尺码:32$1~", 1, 1));
		waitText(page, "时尚服饰店");
		assertTrue(shows(page, "平邮"));

		waitText(page, "￥111.00"); // 99.00 + the cheapest shipping, 平邮 12.00
		tap(page, "货到付款");
		waitText(page, "￥119.00"); // 99.00 + express 18.00 + the cash-on-delivery fee 2.00
		tap(page, "在线支付");
		waitText(page, "￥111.00");
		waitConfirmed(page);

		tap(page, "提交订单");
		assertTrue(Host.runUntil(() -> shadowOf(page).peekNextStartedActivity() != null, 10000));
		Intent pay = shadowOf(page).getNextStartedActivity();
		assertEquals(TenpayWebActivity.class.getName(), pay.getComponent().getClassName());
		JSONObject deal = deals(server, "10001").get(0);
		assertEquals("DS_WAIT_BUYER_PAY", deal.getString("dealState"));
		assertEquals(11100, deal.getInt("totalFee"));
		assertTrue(cart(server, "10001").isEmpty());
	}

	/** Waits for the confirm request to end: it turns the order button back on. */
	static void waitConfirmed(PPCartMakeOrderActivity page) {
		assertTrue(Host.runUntil(() -> page.findViewById(R.id.make_order).isEnabled(), 10000));
	}

	/** Buy now on an item that is not fixed-price: a single-item confirm, kept after an address change. */
	@Test
	public void singleItemStaysSingleAfterAnAddressChange() throws Exception {
		signIn("10002");
		addAddress(server, "10002", 12);
		PPCartMakeOrderActivity page = Host.start(open(NUTS + "$规格:1kg$1", 1, 2));
		waitText(page, "美食特产店");

		tap(page, "广东省深圳市南山区科技园1号");
		org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
		PPAddressVo picked = new PPAddressVo();
		picked.addrId = 12;
		picked.name = "王五";
		picked.mobile = "13700137000";
		picked.addrStr = "上海市黄浦区";
		shadowOf(page).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("PAY_ADDRESS", picked));
		waitText(page, "王五  13700137000");
		waitConfirmed(page);

		// The item is not in the cart: confirmed as a cart order it could not be ordered.
		tap(page, "提交订单");
		assertTrue(Host.runUntil(() -> !deals(server, "10002").isEmpty(), 10000));
		assertEquals("规格:1kg", deals(server, "10002").get(0).getJSONArray("itemList").getJSONObject(0).getString("stockAttr"));
	}

	/** An empty problem entry after one with items keeps the problem package and its items. */
	@Test
	public void problemItemsStayWhateverTheLastProblemEntryHolds() throws Exception {
		PPConfirmedOrderJsonResult r = new PPConfirmedOrderJsonResult();
		r.setJsonObj(new JSONObject("{\"errCode\":0,\"data\":{\"normalPackages\":[],\"problemPackages\":["
				+ "{\"items\":[{\"itemCode\":\"" + TEA + "\",\"buyNum\":1}]},{\"items\":[]}]}}"));
		assertTrue(r.parseJsonObj());
		assertEquals(1, r.getConfirmOrderVo().pkgList.size());
		assertEquals(TEA, r.getConfirmOrderVo().pkgList.get(0).cmdyList.get(0).itemCode);
	}
}
