/*
 * Each test signs a user in, sometimes seeds a deal on the server with Mine.deal, and opens a
 * counts screen through counts(). counts() waits until the four shown counts match. Rows are then
 * tapped by position with tapRow. The intent each tap pushes is started with Host.start, and the
 * test checks the list it shows and where its button leads. A row whose count is zero gives a
 * toast instead of a screen. The coupon_type extra picks the kind of list; the test that passes 0
 * only checks that the screen closes.
 */
package com.qq.buy.pp.main.my;

import static com.qq.buy.pp.main.my.Mine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.pp.shop.ShopActivity;

/** Shop coupons, vouchers and red envelopes: counts per state, the lists, and where a row leads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CouponsTest extends TestSupport {

	/** The counts screen as the My tab opens it, once the four counts are shown. */
	static <T extends Activity> T counts(Intent intent, int listId, String... expected) {
		// waitFor polls until the shown counts equal the expected ones in order and in number. For
		// example, "1","1","0","1" needs exactly four rows with those texts.
		T a = startCounts(intent);
		ListView lv = (ListView) a.findViewById(listId);
		waitFor("counts", () -> shownCounts(lv).equals(List.of(expected)));
		return a;
	}

	/**
	 * getChildCount only counts rows that are laid out, so the tall h1600dp screen of this class
	 * is what lets every row be read.
	 */
	static List<String> shownCounts(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			out.add(((TextView) lv.getChildAt(i).findViewById(R.id.item_count)).getText().toString());
		}
		return out;
	}

	/**
	 * The tests pass 2 for shop coupons, which lead on to red envelopes, and 4 for vouchers; 0 is
	 * also passed, and that screen closes at once.
	 */
	static Intent couponsOfType(int type) {
		return new Intent(RuntimeEnvironment.getApplication(), MyShopCouponActivity.class).putExtra("coupon_type", type);
	}

	@Test
	public void shopCouponsCountPerStateAndListLeadToShopOrDeal() throws Exception {
		signIn("10501");
		deal(server, "10501", "20001-20240501-1001", "20001", "DS_WAIT_BUYER_RECEIVE", "601", "0", "0");
		MyShopCouponActivity my = counts(couponsOfType(2), R.id.myShopCouponList, "1", "1", "0", "1");
		ListView rows = (ListView) my.findViewById(R.id.myShopCouponList);
		rows.invalidateViews(); // the rows bound again still show the counts
		// The condition is never true, so this only lets 300 ms pass for the rebinding before the
		// counts are read again.
		Host.runUntil(() -> false, 300);
		assertEquals(List.of("1", "1", "0", "1"), shownCounts(rows));

		tapRow(rows, 2); // 已使用: none
		assertEquals("暂无店铺优惠券", ShadowToast.getTextOfLatestToast());
		tapRow(rows, 0);
		// The tapped row's position goes on as idx, and the coupon type is carried over to the
		// list screen.
		Intent next = shadowOf(my).getNextStartedActivity();
		assertEquals(0, next.getIntExtra("idx", -1));
		assertEquals(2, next.getIntExtra("coupon_type", -1));
		MyShopCouponListActivity unused = Host.start(next);
		waitText(unused, "20元店铺优惠券");
		assertTrue(Host.visibleText(unused).containsAll(List.of("未使用", "数码专营店", "每笔订单满500元即可使用本券")));
		tap(unused, "立即使用");
		Intent shop = shadowOf(unused).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		// The coupon's own shop is opened, not the seller of the deal seeded above.
		assertEquals("20002", shop.getStringExtra("shop_id"));

		// The counts screen still answers taps after the list screens were started from it.
		tapRow(rows, 1);
		MyShopCouponListActivity using = Host.start(shadowOf(my).getNextStartedActivity());
		waitText(using, "5元店铺优惠券");
		tap(using, "查看订单");
		Intent detail = shadowOf(using).getNextStartedActivity();
		assertEquals(MyPPDealDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The deal detail gets the code and seller of the deal seeded at the start of this test.
		assertEquals("20001-20240501-1001", detail.getStringExtra("dealCode"));
		assertEquals("20001", detail.getStringExtra("sellerUin"));
	}

	@Test
	public void redEnvelopesFromTheShopCouponsScreenByState() throws Exception {
		signIn("10502");
		deal(server, "10502", "20001-20240502-1002", "20001", "DS_DEAL_END_NORMAL", "0", "0", "701");
		// The deal seeded here differs from the first test's, and so do the expected counts.
		MyShopCouponActivity my = counts(couponsOfType(2), R.id.myShopCouponList, "2", "0", "0", "1");
		tap(my, "红包");
		Intent red = shadowOf(my).getNextStartedActivity();
		// The red envelope screen lists its counts in myDealList, so counts() is pointed at that
		// list instead.
		MyRedEnvelopeActivity envelopes = counts(red, R.id.myDealList, "1", "0", "1", "1");
		waitText(envelopes, "我的红包");

		ListView rows = (ListView) envelopes.findViewById(R.id.myDealList);
		tapRow(rows, 1);
		assertEquals("红包数量为0", ShadowToast.getTextOfLatestToast());
		tapRow(rows, 2);
		MyRedEnvelopeListActivity used = Host.start(shadowOf(envelopes).getNextStartedActivity());
		waitText(used, "10元红包");
		// The used envelope shows both its start and its end time.
		assertTrue(Host.visibleText(used).containsAll(List.of("已使用", "起始 2024-01-01 00:00", "截止 2099-12-31 23:59")));

		tapRow(rows, 3);
		MyRedEnvelopeListActivity expired = Host.start(shadowOf(envelopes).getNextStartedActivity());
		waitText(expired, "5元新人红包");
		assertTrue(Host.visibleText(expired).contains("截止 2023-06-30 23:59"));
	}

	@Test
	public void vouchersAreForAnyShopAndOtherTypesCloseAtOnce() throws Exception {
		signIn("10503");
		MyShopCouponActivity my = counts(couponsOfType(4), R.id.myShopCouponList, "1", "0", "0", "1");
		// For vouchers the red envelope link is hidden.
		assertEquals(View.GONE, my.findViewById(R.id.myRedView).getVisibility());
		ListView rows = (ListView) my.findViewById(R.id.myShopCouponList);
		tapRow(rows, 0);
		MyShopCouponListActivity unused = Host.start(shadowOf(my).getNextStartedActivity());
		waitText(unused, "20元代金券");
		assertTrue(Host.visibleText(unused).contains("拍拍通用"));
		tap(unused, "立即使用");
		Intent home = shadowOf(unused).getNextStartedActivity();
		assertEquals(MainHomeActivity.class.getName(), home.getComponent().getClassName());
		// Masking the flags checks that CLEAR_TOP is set, whatever other flags go with it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(unused.isFinishing());

		tapRow(rows, 3);
		MyShopCouponListActivity expired = Host.start(shadowOf(my).getNextStartedActivity());
		waitText(expired, "10元代金券");
		// The go button on an expired voucher is invisible rather than gone.
		assertEquals(View.INVISIBLE, expired.findViewById(R.id.goBtn).getVisibility());

		assertTrue(Host.start(couponsOfType(0)).isFinishing());
		// A list screen given idx but no coupon_type also closes at once.
		assertTrue(Host.start(new Intent(RuntimeEnvironment.getApplication(), MyShopCouponListActivity.class)
				.putExtra("idx", 0)).isFinishing());
	}
}
