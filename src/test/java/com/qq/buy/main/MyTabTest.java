package com.qq.buy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.more.SettingActivity;
import com.qq.buy.pp.main.my.MyDeals;
import com.qq.buy.pp.main.my.MyPPDealListV2Activity;
import com.qq.buy.pp.main.my.MyShopCouponActivity;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.pp.main.my.favorite.PPMyFavoriteActivity;
import com.qq.buy.pp.main.my.vb2c.Vb2cDealActivity;
import com.qq.buy.server.OrderApi;

/** The My tab: the summary counts from the server and the rows that open the user's lists. */
@RunWith(RobolectricTestRunner.class)
public class MyTabTest extends TestSupport {

	@Before
	public void loggedOut() {
		App.uk = "";
	}

	/** The tab as the bottom bar opens it. */
	static MainMyActivity open() {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), MainMyActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	static Intent tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** Job: the counts come from the user's deals and favours on the server; each row opens its list. */
	@Test
	public void countsFromTheServerAndEachRowOpensItsList() throws Exception {
		MyDeals.give(server, "10101");
		signIn("10101");
		MainMyActivity my = open();
		assertTrue(Host.runUntil(() -> textOf(my, R.id.needPayTv).equals("2"), 10000));
		assertEquals("4", textOf(my, R.id.needConfirmTv)); // paid, COD, shipped, COD shipped
		assertEquals("1", textOf(my, R.id.needEvalTv));
		assertEquals("店铺优惠券1张", textOf(my, R.id.couponTv)); // the other one is in use by a deal
		assertEquals("代金券1张", textOf(my, R.id.voucherTv));

		int[][] rows = { { R.id.needPayLL, 0 }, { R.id.needConfirmLL, 2 }, { R.id.needEvalLL, 3 }, { R.id.allDealLL, 5 } };
		for (int[] row : rows) {
			Intent list = tap(my, row[0]);
			assertEquals(MyPPDealListV2Activity.class.getName(), list.getComponent().getClassName());
			assertEquals(row[1], list.getExtras().getInt("idx"));
		}
		Intent coupons = tap(my, R.id.couponTv);
		assertEquals(MyShopCouponActivity.class.getName(), coupons.getComponent().getClassName());
		assertEquals(2, coupons.getIntExtra("coupon_type", 0));
		assertEquals(4, tap(my, R.id.voucherTv).getIntExtra("coupon_type", 0));
		assertEquals(Vb2cDealActivity.class.getName(), tap(my, R.id.vb2cPayTv).getComponent().getClassName());
		assertEquals(PPMyFavoriteActivity.class.getName(), tap(my, R.id.favTv).getComponent().getClassName());
		assertEquals(PPMyAddressActivity.class.getName(), tap(my, R.id.addressTv).getComponent().getClassName());
		assertEquals(SettingActivity.class.getName(), tap(my, R.id.v2_top_bar_img_btn).getComponent().getClassName());

		// The counts follow the deals: one cancelled, the next visit shows one to pay.
		OrderApi.setState(MyDeals.deal(server, "10101", MyDeals.UNPAID), "DS_DEAL_CANCELLED");
		MainMyActivity again = open();
		assertTrue(Host.runUntil(() -> textOf(again, R.id.needPayTv).equals("1"), 10000));
	}

	/** No deals: a row only toasts its zero count. Logged out: every row asks for login first. */
	@Test
	public void zeroCountsToastAndLoggedOutAsksForLogin() {
		signIn("10102");
		MainMyActivity my = open();
		assertTrue(Host.runUntil(() -> textOf(my, R.id.couponTv).equals("店铺优惠券2张"), 10000));
		my.findViewById(R.id.needPayLL).performClick();
		assertEquals("待付款订单数为0", ShadowToast.getTextOfLatestToast());
		my.findViewById(R.id.allDealLL).performClick();
		assertEquals("订单数为0", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(my).getNextStartedActivity());

		App.uk = "";
		MainMyActivity out = open();
		for (int id : new int[] { R.id.needPayLL, R.id.needEvalLL, R.id.couponTv, R.id.vb2cPayTv, R.id.favTv, R.id.addressTv }) {
			out.findViewById(id).performClick();
			ShadowActivity.IntentForResult ask = shadowOf(out).getNextStartedActivityForResult();
			assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
			assertEquals(115, ask.requestCode);
		}
	}
}
