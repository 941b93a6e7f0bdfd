package com.qq.buy.pp.main.my.vb2c;

import static com.qq.buy.pp.main.my.MyDeals.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.tenpay.TenpayWebActivity;

/** Recharge deals: the two tabs of the list, a deal's detail, and paying an unpaid one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RechargeDealsTest extends TestSupport {

	static Intent detail(String dealId) {
		return new Intent(RuntimeEnvironment.getApplication(), Vb2cDetailActivity.class).putExtra("dealCode", dealId);
	}

	/** Job: mobile deals first, newest first, game deals when their tab is chosen; a row opens its detail. */
	@Test
	public void listsByTabAndOpensTheDetail() throws Exception {
		give(server, "10131");
		signIn("10131");
		Vb2cDealActivity page = Host.start(new Intent(RuntimeEnvironment.getApplication(), Vb2cDealActivity.class));
		waitText(page, "移动话费充值100元");
		assertEquals(Arrays.asList("移动话费充值100元", "联通话费充值50元"), texts(page, R.id.dealTitle));
		assertEquals(Arrays.asList("待付款", "交易成功"), texts(page, R.id.dealState));
		assertEquals(Arrays.asList("￥98.50", "￥49.50"), texts(page, R.id.totalFeeTv));
		tap(page, "游戏");
		waitText(page, "游戏点卡30元");
		tap(page, "移动话费充值100元");
		Intent open = shadowOf(page).getNextStartedActivity();
		assertEquals(Vb2cDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("V202405010003", open.getStringExtra("dealCode"));
	}

	/** An unpaid deal pays through a token and the billing service, which answers unpaid: the payment page opens and the deal stays unpaid. A finished one offers recharging again. */
	@Test
	public void detailPaysThroughTheBillingService() throws Exception {
		give(server, "10132");
		signIn("10132");
		Vb2cDetailActivity page = Host.start(detail("V202405010003"));
		waitText(page, "移动话费充值100元");
		for (String t : new String[] { "待付款", "13800138000", "￥98.50", "￥100.00", "QQ网购充值中心", "0755-86013388", "立即支付" }) {
			assertTrue(t + " not in " + Host.visibleText(page), shows(page, t));
		}
		tap(page, "立即支付");
		Intent web = waitNext(page);
		assertEquals(TenpayWebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").startsWith(server.url() + "/vb2c/tenpay.xhtml?tokenId="));
		JSONObject shown = fetch(web.getStringExtra("url")).getJSONObject("data");
		assertEquals("unpaid", shown.getString("payState"));
		assertEquals(1, rechargeDeals(server, "10132").get(2).getInt("dealState"));

		Vb2cDetailActivity game = Host.start(detail("V202404260001"));
		waitText(game, "交易成功");
		assertTrue(shows(game, "数量：") && shows(game, "3") && shows(game, "继续支付"));
		tap(game, "继续支付");
		Intent charge = shadowOf(game).getNextStartedActivity();
		assertEquals(SubChargeActivity.class.getName(), charge.getComponent().getClassName());
		assertEquals("2", charge.getStringExtra("init_tab_index"));
	}

	/** A detail the server can't be reached for offers a retry, which shows the deal once it answers. */
	@Test
	public void unreachableDetailOffersARetry() throws Exception {
		give(server, "10134");
		signIn("10134");
		String retry = "获取订单详情失败，是否重试？";
		Vb2cDetailActivity page = withServerUnreachable(() -> {
			Vb2cDetailActivity p = Host.start(detail("V202405010003"));
			assertTrue(Host.runUntil(() -> shownAlert(retry) != null, 10000));
			return p;
		});
		press(shownAlert(retry), DialogInterface.BUTTON_POSITIVE);
		waitText(page, "移动话费充值100元");
	}

	/** No recharge deals: the tab's empty view leads to recharging. A deal without its account shows nothing. */
	@Test
	public void emptyListLeadsToRechargeAndIncompleteDealShowsNothing() throws Exception {
		signIn("10133");
		Vb2cDealActivity page = Host.start(new Intent(RuntimeEnvironment.getApplication(), Vb2cDealActivity.class));
		waitText(page, "暂无话费充值订单");
		tap(page, "去充值");
		Intent charge = shadowOf(page).getNextStartedActivity();
		assertEquals(SubChargeActivity.class.getName(), charge.getComponent().getClassName());
		assertNull(charge.getStringExtra("init_tab_index"));

		JSONObject seed = rechargeDeals(server, SEED).get(2);
		rechargeDeals(server, "10133").add(new JSONObject(seed.toString()).put("account", ""));
		Vb2cDetailActivity detail = Host.start(detail("V202405010003"));
		assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
		assertFalse(shows(detail, "移动话费充值100元"));
		assertEquals("", textOf(detail, R.id.dealCode));
	}
}
