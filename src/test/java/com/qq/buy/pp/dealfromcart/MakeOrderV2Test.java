package com.qq.buy.pp.dealfromcart;

import static com.qq.buy.pp.dealfromcart.Orders.*;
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
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.main.MainMyActivity;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.tenpay.TenpayWebActivity;

/** The cart's confirm screen: address, deals with favours and shipping, placing, paying, result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MakeOrderV2Test extends TestSupport {

	static final String TSHIRT_2 = TSHIRT + "$颜色:白色|尺码:M$2~";

	/** The screen as the cart's checkout opens it. */
	static Intent fromCart(String items, int comdysType, boolean wx) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PPCartMakeOrderV2Activity.class);
		i.putExtra("item_list_str", items);
		i.putExtra("pay_type_str", "0");
		i.putExtra("comdys_type", comdysType);
		i.putExtra("order_from_type", 1);
		i.putExtra("is_support_wx", wx);
		return i;
	}

	static PPCartMakeOrderV2Activity open(String uin, String items, int comdysType, boolean wx) throws Exception {
		signIn(uin);
		addAddress(server, uin, 12);
		for (String line : items.split("~")) {
			String[] f = line.split("\\$");
			JSONObject sku = sku(server, f[0], f[1]);
			addLine(server, uin, f[0], sku.optString("skuId"), Integer.parseInt(f[2]));
		}
		PPCartMakeOrderV2Activity page = Host.start(fromCart(items, comdysType, wx));
		waitText(page, "张三  13800138000");
		return page;
	}

	/** Job: deals by shop with the best promotion and cheapest shipping; placing makes the deals and pays on the page (unpaid). */
	@Test
	public void confirmsPlacesAndLeavesTheDealsUnpaid() throws Exception {
		PPCartMakeOrderV2Activity page = open("10031",
				TSHIRT_2 + JEANS + "$尺码:32$1~" + EARPHONE + "$颜色:白色$1~", 1, false);
		assertTrue(shows(page, "时尚服饰店") && shows(page, "数码专营店") && shows(page, "满100元减10元"));
		assertTrue(shows(page, "平邮")); // the cheapest of the template's choices
		assertTrue(shows(page, "￥320.00")); // 177.00 − 10.00 + 24.00 + 129.00
		assertFalse(shows(page, "微信支付"));

		tap(page, "在线支付");
		Intent pay = waitNext(page);
		assertEquals(TenpayWebActivity.class.getName(), pay.getComponent().getClassName());
		assertTrue(pay.getStringExtra("url").startsWith(server.url() + "/pp/pay/h5Pay.xhtml?token="));
		assertEquals(PPCartMakeOrderResultActivity.class.getName(), pay.getStringExtra("forward_activity"));
		List<JSONObject> deals = deals(server, "10031");
		assertEquals(2, deals.size());
		assertEquals(19100, deals.get(0).getInt("totalFee"));
		assertEquals("平邮", deals.get(0).getString("transportTypeDesc"));
		assertTrue(cart(server, "10031").isEmpty());

		// The payment page takes no payment; the user leaves it and the result says so.
		TenpayWebActivity web = Host.start(pay);
		WebView webView = (WebView) web.findViewById(R.id.webView);
		assertEquals(pay.getStringExtra("url"), shadowOf(webView).getLastLoadedUrl());
		// The back key reaches the page's key listener (the WebView's key handling is the host's).
		web.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitAlert("确定放弃支付吗？").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent result = waitNext(web);
		assertEquals("0", result.getStringExtra("tenpay_result"));
		PPCartMakeOrderResultActivity done = Host.start(result);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		tap(done, "返回");
		assertEquals(MainMyActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());
		assertEquals("DS_WAIT_BUYER_PAY", deals.get(0).getString("dealState"));
		assertEquals("DS_WAIT_BUYER_PAY", deals.get(1).getString("dealState"));
	}

	/** Favours: a picked coupon and red packet go to the server, come back checked, and the deal takes them. */
	@Test
	public void pickedFavoursAreEchoedAndOrdered() throws Exception {
		PPCartMakeOrderV2Activity page = open("10032", TSHIRT_2, 1, false);
		assertTrue(shows(page, "￥78.00"));
		tap(page, "不使用店铺优惠券");
		shadowOf((AlertDialog) shownAlert()).clickOnItem(1);
		waitText(page, "5元店铺优惠券");
		waitText(page, "￥73.00");
		tap(page, "不使用红包");
		shadowOf((AlertDialog) shownAlert()).clickOnItem(1);
		waitText(page, "10元红包  最多可抵10元");
		waitText(page, "￥63.00");
		// a memo with the order string's separators in it
		EditText memo = (EditText) page.findViewById(R.id.order_memo).findViewById(R.id.description);
		memo.requestFocus();
		memo.setText("周末送,谢谢~");
		memo.clearFocus();

		tap(page, "在线支付");
		waitNext(page);
		JSONObject deal = deals(server, "10032").get(0);
		assertEquals("周末送，谢谢～", deal.getString("buyerRemark"));
		assertEquals("601", deal.getString("couponId"));
		assertEquals("701", deal.getJSONArray("itemList").getJSONObject(0).getString("redPkgId"));
		assertEquals(6300, deal.getInt("totalFee"));
	}

	/** Cash on delivery: re-confirmed with the fee, the dialog names it, and the deal waits for shipping. */
	@Test
	public void cashOnDeliveryShowsTheFeeAndMakesAnOfflineDeal() throws Exception {
		PPCartMakeOrderV2Activity page = open("10033", NUTS + "$规格:1kg$1~", 1, false);
		assertTrue(shows(page, "满150元包邮") && shows(page, "￥158.00"));
		tap(page, "货到付款");
		AlertDialog confirm = waitAlert("付款金额");
		assertEquals("付款金额：￥175.00\n含货到付款服务费：￥2.00，运费￥15.00", message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent result = waitNext(page);
		assertEquals(PPCartMakeOrderResultActivity.class.getName(), result.getComponent().getClassName());
		JSONObject deal = deals(server, "10033").get(0);
		assertEquals("COD_WAIT_SHIP", deal.getString("dealState"));
		assertEquals("OFF_LINE", deal.getString("dealPayType"));
		assertEquals(17500, deal.getInt("totalFee"));
	}

	/** No saved address: the address list is asked for one; none picked closes the screen. */
	@Test
	public void withoutAnAddressAsksForOne() throws Exception {
		signIn("10034");
		PPCartMakeOrderV2Activity page = Host.start(fromCart(TSHIRT_2, 1, false));
		assertTrue(Host.runUntil(() -> shadowOf(page).peekNextStartedActivityForResult() != null, 10000));
		ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(PPMyAddressActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals("true", ask.intent.getStringExtra("need_result"));
		assertEquals(111, ask.requestCode);

		PPAddressVo picked = new PPAddressVo();
		picked.addrId = 7;
		picked.name = "李四";
		picked.mobile = "13900139000";
		picked.addrStr = "北京市东城区";
		shadowOf(page).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra("PAY_ADDRESS", picked));
		waitText(page, "李四  13900139000");
		waitText(page, "纯棉圆领短袖T恤");

		tap(page, "北京市东城区");
		ask = shadowOf(page).getNextStartedActivityForResult();
		assertEquals("7", ask.intent.getStringExtra("default_selected_id"));
		shadowOf(page).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(page.isFinishing());
	}

	/** WeChat pay shows only when the cart says every line supports it; it makes a deal without a pay token. */
	@Test
	public void wxPayWhenSupported() throws Exception {
		PPCartMakeOrderV2Activity page = open("10035", EARPHONE + "$颜色:白色$1~", 1, true);
		tap(page, "微信支付");
		Intent result = waitNext(page);
		assertEquals(PPCartMakeOrderResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("WXPAY", deals(server, "10035").get(0).getString("dealPayType"));
	}

	/** A deal that can't be made any more: the others are made and the result is flagged partly failed. */
	@Test
	public void partlyFailedOrderIsFlagged() throws Exception {
		PPCartMakeOrderV2Activity page = open("10036", TSHIRT_2 + EARPHONE + "$颜色:白色$1~", 1, false);
		JSONObject sku = sku(server, EARPHONE, "颜色:白色");
		int stock = sku.getInt("stock");
		sku.put("stock", 0);
		try {
			tap(page, "在线支付");
			Intent pay = waitNext(page);
			assertEquals("order_partly_fail", pay.getStringExtra("pp_make_order"));
			assertTrue(ShadowToast.showedToast("部分订单提交失败"));
			assertEquals(1, deals(server, "10036").size());
			PPCartMakeOrderResultActivity done = Host.start(new Intent(RuntimeEnvironment.getApplication(),
					PPCartMakeOrderResultActivity.class).putExtras(pay.getExtras()).putExtra("tenpay_result", "1"));
			assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
			assertTrue(done.findViewById(R.id.make_order_partly_fail).isShown());
			tap(done, "回购物车");
			assertEquals(com.qq.buy.pp.cart.PPCartActivity.class.getName(),
					shadowOf(done).getNextStartedActivity().getComponent().getClassName());
		} finally {
			sku.put("stock", stock);
		}
	}

	/** The server refusing: the confirm error shows its reason and closes; a failed order offers a retry. */
	@Test
	public void serverRefusalsAreShown() throws Exception {
		signIn("10037");
		addAddress(server, "10037", 3);
		PPCartMakeOrderV2Activity empty = Host.start(fromCart("", 1, false));
		AlertDialog refused = waitAlert("很抱歉，您的订单未能提交成功");
		assertEquals("很抱歉，您的订单未能提交成功\n错误原因：没有要结算的商品", message(refused));
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(empty::isFinishing, 2000));

		PPCartMakeOrderV2Activity page = open("10038", TSHIRT_2, 1, false);
		server.store.<List<JSONObject>>user("10038", "addresses", java.util.ArrayList::new).clear();
		tap(page, "在线支付");
		waitAlert("下单失败，是否重试？");
		assertTrue(deals(server, "10038").isEmpty());
	}
}
