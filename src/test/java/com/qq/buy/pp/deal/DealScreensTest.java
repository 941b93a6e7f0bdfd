package com.qq.buy.pp.deal;

import static com.qq.buy.pp.dealfromcart.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;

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
import android.os.Bundle;

import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.pp.dealeval.DealEvalActivity;
import com.qq.buy.pp.dealfromcart.po.PPConfirmedOrderV2JsonResult;
import com.qq.buy.pp.goods.PPTranFeeJsonResult;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.pp.main.my.DealPo;
import com.qq.buy.tenpay.TenpayWebActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** Buy now on a fixed-price item: confirm, submit, final confirm and payment; choose ship; confirm receipt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DealScreensTest extends TestSupport {

	/** The Order the item page's buy now hands on for the nuts gift box, with express at 15.00. */
	static Intent buyNow() {
		Order order = new Order();
		order.itemCode = NUTS;
		order.itemName = "进口坚果礼盒";
		order.itemNum = 1;
		order.itemPrice = 15800;
		order.saleAttr = "规格:1kg";
		order.saleAttrId = 1;
		order.sellerUin = 20003;
		order.cityId = "310000";
		order.isSupportCod = true;
		order.isSupportWX = false;
		order.expressPrice = 1500;
		PPConfirmedOrderV2JsonResult r = new PPConfirmedOrderV2JsonResult();
		PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Vo vo = r.new PPConfirmedOrderV2Vo();
		PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Deal deal = r.new PPConfirmedOrderV2Deal();
		PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy cmdy = r.new PPConfirmedOrderV2Cmdy();
		cmdy.itemCode = NUTS;
		cmdy.itemAttr = "规格:1kg";
		cmdy.itemNum = 1;
		cmdy.price = 15800;
		deal.dealId = 1;
		deal.sellerUin = 20003;
		deal.cmdyList = new ArrayList<PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Cmdy>();
		deal.cmdyList.add(cmdy);
		vo.dealList = new ArrayList<PPConfirmedOrderV2JsonResult.PPConfirmedOrderV2Deal>();
		vo.dealList.add(deal);
		order.pporder = vo;
		Bundle b = new Bundle();
		b.putSerializable("order", order);
		return new Intent(RuntimeEnvironment.getApplication(), PPDealConfirmActivity.class).putExtras(b);
	}

	/** Job: the confirm takes the address and the favours, submits, and the final screen starts payment (unpaid). */
	@Test
	public void submitsAndPaymentStaysUnpaid() throws Exception {
		signIn("10041");
		addAddress(server, "10041", 5);
		// Buy now on the item page of a fixed-price item.
		V2GoodsDetailActivity item = Host.start(new Intent(RuntimeEnvironment.getApplication(), V2GoodsDetailActivity.class)
				.putExtra("itemCode", NUTS));
		waitText(item, "进口坚果礼盒");
		pause(); // the page's guard against double taps
		item.findViewById(com.qq.buy.R.id.imBuy).performClick();
		PPDealConfirmActivity confirm = (PPDealConfirmActivity) Host.startNext(item);
		waitText(confirm, "满150元包邮"); // the best promotion, picked by the server on the first query
		assertTrue(shows(confirm, "张三    13800138000"));
		assertTrue(shows(confirm, "￥158.00"));
		tap(confirm, "在线支付");
		Intent fin = waitNext(confirm);
		assertTrue(confirm.isFinishing());
		JSONObject deal = deals(server, "10041").get(0);
		assertEquals("DS_WAIT_BUYER_PAY", deal.getString("dealState"));
		assertEquals(15800, deal.getInt("totalFee"));

		PPDealFinalConfirmActivity done = Host.start(fin);
		assertTrue(shows(done, "订单号: " + deal.getString("dealCode")));
		// The billing service is not there: the payment page takes over.
		Intent page = waitNext(done);
		assertEquals(TenpayWebActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").startsWith(server.url() + "/pp/pay/h5Pay.xhtml"));
		shadowOf(done).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertTrue(shows(done, "订单提交成功") && shows(done, "感谢您的购买"));
		assertEquals("DS_WAIT_BUYER_PAY", deal.getString("dealState"));
	}

	/** Paid only by a test's own call to the billing stand-in: the report reaches the server and the screen says so. */
	@Test
	public void paidByTheBillingServiceIsReported() throws Exception {
		signIn("10042");
		addAddress(server, "10042", 5);
		PPDealConfirmActivity confirm = Host.start(buyNow());
		waitText(confirm, "满150元包邮");
		tap(confirm, "在线支付");
		Intent fin = waitNext(confirm);
		withBillingPaid(() -> {
			PPDealFinalConfirmActivity done = Host.start(fin);
			waitText(done, "支付成功");
			assertTrue(shows(done, "我们将尽快为您发货"));
			JSONObject deal = deals(server, "10042").get(0);
			assertTrue(Host.runUntil(() -> "DS_WAIT_SELLER_DELIVERY".equals(deal.optString("dealState")), 10000));
		});
	}

	/** Cash on delivery goes through getCod: its fee in the dialog, an offline deal, no payment. */
	@Test
	public void cashOnDeliveryNeedsNoPayment() throws Exception {
		signIn("10043");
		addAddress(server, "10043", 5);
		PPDealConfirmActivity confirm = Host.start(buyNow());
		waitText(confirm, "满150元包邮");
		tap(confirm, "货到付款");
		AlertDialog d = waitAlert("付款金额");
		assertEquals("付款金额：￥175.00\n含货到付款服务费：￥2.00，运费￥15.00", message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent fin = waitNext(confirm);
		JSONObject deal = deals(server, "10043").get(0);
		assertEquals("OFF_LINE", deal.getString("dealPayType"));
		assertEquals(17500, deal.getInt("totalFee"));
		PPDealFinalConfirmActivity done = Host.start(fin);
		assertTrue(shows(done, "订单号: " + deal.getString("dealCode")));
		assertEquals(null, shadowOf(done).peekNextStartedActivity());
	}

	/** An address whose freight rule offers no express drops the express chosen for the last one: the order ships by what is offered. */
	@Test
	public void newAddressWithoutExpressShipsByAnOfferedChoice() throws Exception {
		signIn("10045");
		addAddress(server, "10045", 5); // Shenzhen: the default rule, express first
		Intent i = buyNow();
		Order order = (Order) i.getSerializableExtra("order");
		order.freightId = 10;
		order.cityId = "310100";
		PPTranFeeJsonResult fees = new PPTranFeeJsonResult();
		PPTranFeeJsonResult.PPRule all = fees.new PPRule();
		all.priceExpress = 1500;
		all.priceNormal = 800;
		PPTranFeeJsonResult.PPRule local = fees.new PPRule();
		local.priceNormal = 500;
		order.rulesMap = new HashMap<String, PPTranFeeJsonResult.PPRule>();
		order.rulesMap.put("默认", all);
		order.rulesMap.put("同城", local);
		PPDealConfirmActivity confirm = Host.start(i.putExtra("order", order));
		waitText(confirm, "满150元包邮");

		// a Shanghai address: the same city as the seller, by post only
		state(server, "10045", "addresses").add(new JSONObject().put("addressId", 6).put("name", "李四").put("mobile", "13900139000")
				.put("address", "上海市徐汇区1号").put("regionId", "310104"));
		PPAddressVo shanghai = new PPAddressVo();
		shanghai.addrId = 6;
		shanghai.name = "李四";
		shanghai.mobile = "13900139000";
		shanghai.addrStr = "上海市徐汇区1号";
		shanghai.regionId = "310104";
		click(confirm, com.qq.buy.R.id.addressOprTv);
		ShadowActivity.IntentForResult picker = awaitStartForResult(confirm, PPMyAddressActivity.class, 1000);
		shadowOf(confirm).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("PAY_ADDRESS", shanghai));
		pause();
		tap(confirm, "在线支付");
		waitNext(confirm);
		assertEquals("1", deals(server, "10045").get(0).getString("transportType"));
	}

	/** Choose shipping: opened by its Intent, it lists the priced choices and returns the picked one. */
	@Test
	public void chooseShipReturnsThePick() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PPDealChooseShipActivity.class);
		i.putExtra("shipType", 2).putExtra("expressPrice", 1500).putExtra("mailPrice", 800).putExtra("emsPrice", 0);
		PPDealChooseShipActivity ship = Host.start(i);
		assertTrue(shows(ship, "平邮") && shows(ship, "快递") && !shows(ship, "EMS"));
		tap(ship, "平邮");
		assertTrue(ship.isFinishing());
		Intent result = shadowOf(ship).getResultIntent();
		assertEquals(1, result.getIntExtra("shipType", 0));
		assertEquals(800, result.getIntExtra("shipFee", 0));

		assertTrue(Host.start(new Intent(RuntimeEnvironment.getApplication(), PPDealChooseShipActivity.class)).isFinishing());
	}

	/** Job: confirm receipt with the payment page's token ends the deal on the server and offers the evaluation. */
	@Test
	public void confirmReceiptEndsTheDeal() throws Exception {
		signIn("10044");
		addAddress(server, "10044", 5);
		PPDealConfirmActivity confirm = Host.start(buyNow());
		waitText(confirm, "满150元包邮");
		tap(confirm, "在线支付");
		waitNext(confirm);
		JSONObject deal = deals(server, "10044").get(0);
		DealPo po = new DealPo();
		po.dealCode = deal.getString("dealCode");
		DealPo.SubDealPo sub = new DealPo.SubDealPo();
		sub.dealSubCode = deal.getJSONArray("itemList").getJSONObject(0).getString("dealSubCode");
		po.subDeals.add(sub);

		// Not shipped yet: the server refuses.
		PPDealConfirmRecvResultActivity early = Host.start(received(po, "T0K3N"));
		waitText(early, "确认收货失败");

		com.qq.buy.server.OrderApi.setState(deal, "DS_WAIT_BUYER_RECEIVE"); // the seller ships
		PPDealConfirmRecvResultActivity ok = Host.start(received(po, "T0K3N"));
		assertTrue(Host.runUntil(() -> "DS_DEAL_END_NORMAL".equals(deal.optString("dealState")), 10000));
		Host.runUntil(() -> false, 300);
		assertTrue(shows(ok, "确认收货成功") && !shows(ok, "确认收货失败"));
		tap(ok, "评价");
		Intent eval = shadowOf(ok).getNextStartedActivity();
		assertEquals(DealEvalActivity.class.getName(), eval.getComponent().getClassName());

		PPDealConfirmRecvResultActivity noToken = Host.start(received(po, ""));
		assertTrue(shows(noToken, "确认收货失败"));
	}

	/** As the payment page forwards to it after confirming receipt. */
	static Intent received(DealPo po, String token) {
		return new Intent(RuntimeEnvironment.getApplication(), PPDealConfirmRecvResultActivity.class)
				.putExtra("dealEval", po).putExtra("from_type", 1).putExtra("tenpay_token", token);
	}
}
