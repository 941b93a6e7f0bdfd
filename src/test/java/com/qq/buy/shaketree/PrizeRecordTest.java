/*
 * Covers the prize record list of PrizeRecordActivity and claiming a prize with an SMS code in
 * PrizeRecordDetailActivity. records signs in, opens the list and waits for the first page. lines
 * rebuilds one record's row through the adapter and returns its gift lines. tap pauses before
 * clicking, because a tap within 500 ms of the last one is dropped. Each test signs in under its
 * own account so its records and SMS counts stay apart, and Trees.freshDevice runs before each
 * one. Claims pass the detail's result back to the records activity, so the next tap carries what
 * the detail changed.
 */
package com.qq.buy.shaketree;

import static com.qq.buy.shaketree.Trees.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.pp.main.my.MyShopCouponActivity;
import com.qq.buy.pp.main.my.address.PPAddressVo;
import com.qq.buy.pp.main.my.address.PPMyAddressActivity;
import com.qq.buy.server.ShakeApi;

/** Prize records (the tree menu's "records") and claiming a prize with the SMS code. */
@RunWith(RobolectricTestRunner.class)
public class PrizeRecordTest extends TestSupport {

	@Before
	public void device() {
		Trees.freshDevice();
	}

	/** Opens the records as the menu does and waits for the first page. */
	static PrizeRecordActivity records(String uin) {
		signIn(uin);
		PrizeRecordActivity a = Host.start(new Intent(RuntimeEnvironment.getApplication(), PrizeRecordActivity.class));
		ListView list = (ListView) a.findViewById(R.id.prizeList);
		// The adapter counts one more row than there are records, so a count above 1 means the
		// first page holds at least one record.
		assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 8000));
		return a;
	}

	/** The gift lines of a record (its rows, top to bottom). */
	static List<View> lines(PrizeRecordActivity a, int pos) {
		ListView list = (ListView) a.findViewById(R.id.prizeList);
		// Calling getView with no recycled view builds the row afresh, so rows scrolled off screen
		// can still be read.
		ViewGroup ll = (ViewGroup) list.getAdapter().getView(pos, null, list).findViewById(R.id.prizeLL);
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < ll.getChildCount(); i++) {
			out.add(ll.getChildAt(i));
		}
		return out;
	}

	/** Taps a record's line (a tap within 500 ms of the last one is taken as a double tap and dropped). */
	static void tap(View line) {
		try {
			// Waiting 600 ms clears the 500 ms double-tap window left by any earlier tap.
			Thread.sleep(600);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		line.performClick();
	}

	/** Each record's lines and the action of each state; a touch at the bottom loads the next page. */
	@Test
	public void recordsShowEachState() {
		PrizeRecordActivity a = records("31009");
		ListView list = (ListView) a.findViewById(R.id.prizeList);
		// The first page holds five records, plus the extra row.
		assertEquals(5, list.getAdapter().getCount() - 1);
		assertEquals("公仔抱枕 x 1|领取奖品", text(lines(a, 0).get(0)));
		assertEquals("新品上市 x 1", text(lines(a, 1).get(0)));
		// The card's serial differs in its last two digits, so it is matched by pattern.
		assertTrue(text(lines(a, 3).get(0)).matches("充值卡\\(CK88\\d\\d\\.\\.\\.\\)\\|已领取"));
		assertEquals(1, lines(a, 4).size()); // the joke pictures' entry is left out
		assertEquals("成长值 x 10", text(lines(a, 4).get(0)));

		View coupon = lines(a, 2).get(1);
		assertEquals("店铺优惠券 x 1|已领取", text(coupon));
		// A coupon already claimed only reports where it went and opens the shop coupons.
		tap(coupon);
		assertEquals("优惠券已放入您的帐户", ShadowToast.getTextOfLatestToast());
		Intent shop = nextOf(a, MyShopCouponActivity.class);
		assertFalse(Host.start(shop).isFinishing());

		tap(lines(a, 3).get(0));
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().startsWith("CK"));
		assertEquals("序列号已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		// Scrolling to record 5, letting the looper lay out the list, then releasing a touch asks
		// for the next page. That brings the record count to 7.
		list.setSelection(5); // scrolled to the bottom
		shadowOf(Looper.getMainLooper()).idle();
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(Host.runUntil(() -> list.getAdapter().getCount() - 1 == 7, 8000));
		assertEquals("未中奖", text(lines(a, 5).get(0)));
		assertEquals("红包 x 1|已过期", text(lines(a, 6).get(0)));
	}

	/** 领取奖品 passes the record's address and its first prize that is neither growth (7) nor a surprise (9). */
	@Test
	public void claimGoesWithTheRecordsPrizeAndAddress() {
		PrizeRecordActivity a = records("31009");
		// The second gift line of record 1 is the red packet. Its claim passes awardId red and
		// awardType 6.
		tap(lines(a, 1).get(1));
		Intent red = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("red", red.getStringExtra("awardId"));
		assertEquals(6, red.getIntExtra("awardType", 0));

		tap(lines(a, 0).get(0));
		ShadowActivity.IntentForResult doll = shadowOf(a).getNextStartedActivityForResult();
		// Claiming the doll starts the detail for a result with request code 10086, carrying the
		// record's address.
		assertEquals(10086, doll.requestCode);
		assertEquals("张三", doll.intent.getStringExtra("name"));
		PrizeRecordDetailActivity detail = Host.start(doll.intent);
		assertEquals("广东省深圳市南山区科技园1号（张三 13800000000）", ((TextView) detail.findViewById(R.id.addressTv)).getText().toString());

		// another address from the chooser goes back to the records
		detail.findViewById(R.id.setAddr).performClick();
		ShadowActivity.IntentForResult chooser = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(PPMyAddressActivity.class.getName(), chooser.intent.getComponent().getClassName());
		PPAddressVo addr = new PPAddressVo();
		addr.name = "李四";
		addr.mobile = "13900000000";
		addr.addrStr = "北京市海淀区中关村2号";
		shadowOf(detail).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("PAY_ADDRESS", addr));
		assertEquals("北京市海淀区中关村2号（李四 13900000000）", ((TextView) detail.findViewById(R.id.addressTv)).getText().toString());
		// Handing the detail's result code and intent back to the records stores the chosen
		// address, so the next claim sends the new name.
		shadowOf(a).receiveResult(doll.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		tap(lines(a, 0).get(0));
		assertEquals("李四", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("name"));
	}

	/** The SMS code (60 s lock), a wrong code refused, the right one claims; the records then show it claimed. */
	@Test
	public void claimWithTheSmsCode() {
		PrizeRecordActivity a = records("31010");
		tap(lines(a, 0).get(0));
		Intent doll = shadowOf(a).getNextStartedActivityForResult().intent;
		// joinId lets the test ask the server fixture which code it sent for this claim.
		long joinId = doll.getLongExtra("joinId", 0);
		PrizeRecordDetailActivity detail = Host.start(doll);
		TextView getCode = (TextView) detail.findViewById(R.id.getCodeBtn);

		// A seven-digit number shows the input error view.
		type(detail, R.id.codeInput, "1391234");
		getCode.performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.telInputError).getVisibility());
		type(detail, R.id.codeInput, "13912345678");
		getCode.performClick();
		assertTrue(Host.runUntil(() -> "短信发送成功".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertTrue(getCode.getText().toString().startsWith("重新发送("));
		// After the 60 s lock has passed, the button's label returns to 获取验证码.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", getCode.getText().toString());

		String code = ShakeApi.sentCode(server, "31010", joinId);
		// Any code other than the sent one fails. 111111 is used when the sent code is 000000, so
		// the two always differ.
		type(detail, R.id.valInput, code.equals("000000") ? "111111" : "000000");
		detail.findViewById(R.id.confirmBtn).performClick();
		assertTrue(Host.runUntil(() -> "领取奖品失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 8000));
		type(detail, R.id.valInput, code);
		detail.findViewById(R.id.confirmBtn).performClick();
		assertTrue(Host.runUntil(() -> "领取奖品成功".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// Success returns to ShakeTreeActivity with FLAG_ACTIVITY_CLEAR_TOP.
		Intent back = nextOf(detail, ShakeTreeActivity.class);
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// Reopening the records loads them again, and the doll now reads as claimed.
		assertEquals("公仔抱枕 x 1|已领取", text(lines(records("31010"), 0).get(0)));
	}

	/** A number gets at most five codes a day. */
	@Test
	public void smsLimitPerNumber() {
		PrizeRecordActivity a = records("31011");
		tap(lines(a, 0).get(0));
		PrizeRecordDetailActivity detail = Host.start(shadowOf(a).getNextStartedActivityForResult().intent);
		type(detail, R.id.codeInput, "13700000000");
		// Six sends go to one number: the first five succeed and the sixth gets the limit message.
		for (int i = 0; i < 6; i++) {
			// Clearing the toast lets the wait see each new answer rather than the previous one.
			ShadowToast.reset();
			detail.findViewById(R.id.getCodeBtn).performClick();
			assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 8000));
			assertEquals(i < 5 ? "短信发送成功" : "该手机号验证次数超过限制", ShadowToast.getTextOfLatestToast());
			// Each send locks the button for 60 s, so 61 s pass before the next send.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		}
	}
}
