/*
 * Robolectric tests that drive the deal detail screen and the screens it opens against the shared
 * local server from TestSupport. Each test gives a fresh buyer the seeded deals through open(),
 * then acts on the screen and checks the server's stored deal. The JSON object for a deal is
 * fetched before an action and then polled, so the checks rely on it being the store's own object
 * and not a copy. Every test uses its own buyer, so no test sees another's state changes.
 */
package com.qq.buy.pp.main.my;

import static com.qq.buy.pp.main.my.MyDeals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.pp.deal.PPDealConfirmRecvResultActivity;
import com.qq.buy.pp.dealeval.DealEvalActivity;
import com.qq.buy.pp.dealeval.DealEvalResultActivity;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.server.OrderApi;
import com.qq.buy.tenpay.TenpayWebActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;
import com.qq.buy.web.WebKitActivity;

/** A deal's detail and what it leads to: pay, cancel, confirm receipt, evaluate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DealDetailTest extends TestSupport {

	/**
	 * The order matters: the deals are copied and the session set before the screen starts,
	 * because the screen loads at once. Waiting for a shown text means the first answer has been
	 * drawn before any tap.
	 */
	static MyPPDealDetailActivity open(String uin, String dealCode, String shown) throws Exception {
		give(server, uin);
		signIn(uin);
		MyPPDealDetailActivity page = Host.start(detail(dealCode));
		waitText(page, shown);
		return page;
	}

	/** Job: the detail shows the deal as the server holds it; its item and seller open their pages. */
	@Test
	public void showsTheDealAndOpensItemAndShop() throws Exception {
		// SHIPPED has two items and a 20.00 coupon, so the texts below include ￥1028.00 less
		// ￥20.00, which gives ￥1008.00.
		MyPPDealDetailActivity page = open("10121", SHIPPED, "卖家已发货，等待买家确认收货");
		for (String t : new String[] { SHIPPED, "财付通", "王五", "13900139086", "上海市浦东新区世纪大道100号", "请尽快发货", "无",
				"数码专营店", "智能手机 4G 双卡", "蓝牙耳机", "￥1028.00", "-￥20.00", "共2件商品", "￥1008.00", "查看物流", "确认收货" }) {
			// The failure message carries all visible text so a missing string can be found
			// without a debugger.
			assertTrue(t + " not in " + Host.visibleText(page), shows(page, t));
		}
		tap(page, "蓝牙耳机");
		Intent item = shadowOf(page).getNextStartedActivity();
		assertEquals(V2GoodsDetailActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("69155F01C097037C8E73B5E822B4E79B", item.getStringExtra("itemCode"));
		tap(page, "数码专营店");
		Intent shop = shadowOf(page).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		// The shop id is the seller part of SHIPPED's code, the same split MyDeals.detail uses for
		// sellerUin.
		assertEquals("20002", shop.getStringExtra("shop_id"));
		// The help link has no text to tap, so it is clicked through its view id.
		page.findViewById(R.id.dealHelpTv).performClick();
		assertEquals(WebKitActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	/** Logged out, the detail asks for login; a cancelled login closes it. */
	@Test
	public void loggedOutAsksForLoginAndCancelCloses() {
		// An empty session makes the screen ask for login before it loads anything.
		App.uk = "";
		MyPPDealDetailActivity page = Host.start(detail(UNPAID));
		ShadowActivity.IntentForResult ask = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
		// Handing back RESULT_CANCELED for the login request is what closes the detail.
		shadowOf(page).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(page.isFinishing());
	}

	/** Paying: the billing service answers unpaid, so the payment page opens and the deal stays unpaid; paid (the test's own setting), the server takes the report. */
	@Test
	public void payGoesThroughTheBillingService() throws Exception {
		MyPPDealDetailActivity page = open("10122", UNPAID, "等待买家付款");
		// Fetched before paying so that the later poll sees the server change this same object.
		JSONObject deal = deal(server, "10122", UNPAID);
		tap(page, "去支付");
		Intent web = waitNext(page);
		assertEquals(TenpayWebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith(server.url() + "/pp/pay/h5Pay.xhtml?token="));
		// The billing service still reports unpaid here, so opening the payment page must not
		// change the stored state.
		assertEquals("DS_WAIT_BUYER_PAY", deal.getString("dealState"));

		withBillingPaid(() -> {
			tap(page, "去支付");
			// The report reaches the server off the main thread, so the state is polled with a
			// limit of 10000 and not read once.
			assertTrue(Host.runUntil(() -> "DS_WAIT_SELLER_DELIVERY".equals(deal.optString("dealState")), 10000));
			assertTrue(ShadowToast.showedToast("支付成功"));
		});
	}

	/** Cancelling asks first, then the server cancels and the actions go; a deal paid meanwhile is refused with the server's reason. */
	@Test
	public void cancelAsksThenCancelsOnTheServer() throws Exception {
		MyPPDealDetailActivity page = open("10123", UNPAID, "等待买家付款");
		tap(page, "取消订单");
		waitAlert("取消订单").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> ShadowToast.showedToast("订单已取消"), 10000));
		// The helper is given UNPAID only as the deal code; the buyer is 10123.
		assertEquals("DS_DEAL_CANCELLED", deal(server, "10123", UNPAID).getString("dealState"));
		assertEquals(View.GONE, page.findViewById(R.id.operateLayout).getVisibility());

		// UNPAID_2 was already copied to 10123 by open(), so this second screen needs no new
		// seeding.
		MyPPDealDetailActivity other = Host.start(detail(UNPAID_2));
		waitText(other, "等待买家付款");
		// The server's copy is changed behind the open screen, so the screen still offers cancel
		// and the server has to refuse.
		OrderApi.setState(deal(server, "10123", UNPAID_2), "DS_WAIT_SELLER_DELIVERY"); // paid elsewhere
		tap(other, "取消订单");
		waitAlert("取消订单").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> ShadowToast.showedToast("订单当前状态不能取消"), 10000));
		// After the refusal the screen reloads and shows the server's new state.
		waitText(other, "买家已付款，等待卖家发货");
		assertFalse(other.findViewById(R.id.operateLayout).isShown());
	}

	/** Confirm receipt: the payment service's page confirms, its callback hands the token on, and the result screen confirms on the server. */
	@Test
	public void confirmReceiptThroughThePaymentPage() throws Exception {
		MyPPDealDetailActivity page = open("10124", SHIPPED, "确认收货");
		tap(page, "确认收货");
		Intent web = waitNext(page);
		assertEquals(TenpayWebActivity.class.getName(), web.getComponent().getClassName());
		// The forward_activity extra tells the payment page which screen to start once its
		// callback arrives.
		assertEquals(PPDealConfirmRecvResultActivity.class.getName(), web.getStringExtra("forward_activity"));
		TenpayWebActivity h5 = Host.start(web);
		WebView view = (WebView) h5.findViewById(R.id.webView);
		// The loaded URL is fetched from the test server to read what the payment page would show.
		JSONObject shown = fetch(shadowOf(view).getLastLoadedUrl()).getJSONObject("data");
		// The fee is in hundredths: 100800 matches the ￥1008.00 total shown on the detail.
		assertEquals(100800, shown.getInt("fee"));
		// The user confirms on the page, which goes on to the callback with its token.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, shown.getString("confirmUrl"));
		Intent forward = shadowOf(h5).getNextStartedActivity();
		assertEquals(PPDealConfirmRecvResultActivity.class.getName(), forward.getComponent().getClassName());
		// The callback URL's token is passed on as an extra; without it the result screen cannot
		// confirm.
		assertTrue(forward.getStringExtra("tenpay_token").length() > 0);

		// Starting the result screen is what sends the confirmation; nothing else triggers the
		// server change polled below.
		PPDealConfirmRecvResultActivity result = Host.start(forward);
		JSONObject deal = deal(server, "10124", SHIPPED);
		assertTrue(Host.runUntil(() -> "DS_DEAL_END_NORMAL".equals(deal.optString("dealState")), 10000));
		assertTrue(result.findViewById(R.id.go_eval_btn).isShown());
		result.findViewById(R.id.go_eval_btn).performClick();
		Intent eval = shadowOf(result).getNextStartedActivity();
		assertEquals(DealEvalActivity.class.getName(), eval.getComponent().getClassName());
		// The evaluation screen receives the deal as a serialized DealPo, keyed by dealEval.
		assertEquals(SHIPPED, ((DealPo) eval.getSerializableExtra("dealEval")).dealCode);

		// Without the page's token the result screen fails at once and nothing is sent.
		Intent noToken = new Intent(forward);
		// A copy of the forward intent keeps every other extra, so the token is the only
		// difference.
		noToken.removeExtra("tenpay_token");
		PPDealConfirmRecvResultActivity failed = Host.start(noToken);
		assertTrue(shows(failed, "确认收货失败"));
		assertFalse(failed.findViewById(R.id.go_eval_btn).isShown());
	}

	/**
	 * ListView children include its headers, so a row's child index is the header count plus the
	 * item index; with one header, item 0 is child 1. This holds only while the list is scrolled
	 * to its top, because getChildAt counts laid-out children.
	 */
	static View row(ListView list, int item) {
		return list.getChildAt(list.getHeaderViewsCount() + item);
	}

	/** Evaluation: three shop ratings and each item's level; medium and bad need 10 characters, bad a reason; the server records it once. */
	@Test
	public void evaluateFromTheDetail() throws Exception {
		MyPPDealDetailActivity page = open("10125", ENDED, "评价");
		tap(page, "评价");
		Intent intent = shadowOf(page).getNextStartedActivity();
		DealEvalActivity eval = Host.start(intent);
		ListView list = (ListView) eval.findViewById(R.id.listview);
		View submit = eval.findViewById(R.id.submit_eval);
		// Submit stays off until all three shop ratings are set.
		assertFalse(submit.isEnabled());
		// Star indexes count from 0, so star_img_4, _3 and _2 are recorded as 5, 4 and 3, as
		// checked below.
		eval.findViewById(R.id.desc_star_view).findViewById(R.id.star_img_4).performClick();
		eval.findViewById(R.id.attitude_star_view).findViewById(R.id.star_img_3).performClick();
		assertFalse(submit.isEnabled());
		eval.findViewById(R.id.speed_star_view).findViewById(R.id.star_img_2).performClick();
		assertTrue(submit.isEnabled()); // both items good

		row(list, 0).findViewById(R.id.comdy_eval_btn).performClick();
		row(list, 0).findViewById(R.id.comdy_eval_medium_btn).performClick();
		// Choosing medium turns submit off until the item has a text of at least 10 characters.
		assertFalse(submit.isEnabled());
		((EditText) row(list, 0).findViewById(R.id.eval_edit_text)).setText("质量一般，和描述有点差距");
		assertTrue(submit.isEnabled());
		row(list, 1).findViewById(R.id.comdy_eval_btn).performClick();
		row(list, 1).findViewById(R.id.comdy_eval_bad_btn).performClick();
		((EditText) row(list, 1).findViewById(R.id.eval_edit_text)).setText("尺码偏小，穿着不舒服，要退");
		assertFalse(submit.isEnabled()); // no reason yet
		((ViewGroup) row(list, 1).findViewById(R.id.eval_reason_line_0)).findViewById(R.id.eval_bad_reason_1).performClick();
		// The first reason button is recorded as reasons "1".
		assertTrue(submit.isEnabled());

		submit.performClick();
		Intent done = waitNext(eval);
		assertEquals(DealEvalResultActivity.class.getName(), done.getComponent().getClassName());
		assertTrue(shows(Host.start(done), "评价成功！"));
		// A successful submit closes the evaluation screen after starting the result screen.
		assertTrue(eval.isFinishing());
		JSONObject deal = deal(server, "10125", ENDED);
		assertEquals("DEAL_RATE_BUYER_DONE_SELLER_NO", deal.getString("dealRateState"));
		JSONObject kept = deal.getJSONObject("buyerEval");
		assertEquals(Arrays.asList(5, 4, 3), Arrays.asList(kept.getInt("dsr1"), kept.getInt("dsr2"), kept.getInt("dsr3")));
		assertEquals("质量一般，和描述有点差距", kept.getJSONArray("items").getJSONObject(0).getString("text"));
		// Medium is stored as level 2 and bad as level 1.
		assertEquals(2, kept.getJSONArray("items").getJSONObject(0).getInt("level"));
		assertEquals(1, kept.getJSONArray("items").getJSONObject(1).getInt("level"));
		assertEquals("1", kept.getJSONArray("items").getJSONObject(1).getString("reasons"));

		// Evaluated already: the server refuses, the result says so and the page stays for another try.
		DealEvalActivity again = Host.start(intent);
		for (int id : new int[] { R.id.desc_star_view, R.id.attitude_star_view, R.id.speed_star_view }) {
			// star_img_0 rates each dimension 1, enough to enable submit again on the deal already
			// rated.
			again.findViewById(id).findViewById(R.id.star_img_0).performClick();
		}
		again.findViewById(R.id.submit_eval).performClick();
		Intent refused = waitNext(again);
		// The result screen is told of the refusal through eval_result false.
		assertFalse(refused.getBooleanExtra("eval_result", true));
		assertTrue(shows(Host.start(refused), "很抱歉，评价失败！"));
		// Unlike success, a refusal leaves the evaluation screen open.
		assertFalse(again.isFinishing());
	}
}
