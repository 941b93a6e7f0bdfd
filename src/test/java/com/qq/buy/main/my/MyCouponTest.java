/*
 * Checks the coupon count screen and the list screen for one coupon state against the test
 * server's data. For users 10601 and 10602 it waits for three count rows, taps a row and starts
 * the list screen that row's Intent names. That list loads in pages of five until there is no next
 * page. titles() reads only the laid-out children of a ListView, so the class runs on a tall
 * h1600dp screen that lays out every row at once.
 */
package com.qq.buy.main.my;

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

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.host.Host;

/** The older coupons screens (nothing in the app starts them): counts, and a state's list in pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MyCouponTest extends TestSupport {

	/**
	 * Only children that have a couponTitle view are counted, so other rows in the list are
	 * skipped. Rows that are not laid out are never seen.
	 */
	static List<String> titles(ListView lv) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = (TextView) lv.getChildAt(i).findViewById(R.id.couponTitle);
			if (t != null) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void countsThenUnusedCouponsInPagesOfFive() {
		signIn("10601");
		MyCouponActivity my = startCounts(new Intent(RuntimeEnvironment.getApplication(), MyCouponActivity.class));
		ListView rows = (ListView) my.findViewById(R.id.myDealList);
		// unused counts states 4 and 32, in use 8, invalid 16 and 64
		waitFor("counts", () -> rows.getChildCount() == 3
				&& "7".equals(((TextView) rows.getChildAt(0).findViewById(R.id.item_count)).getText().toString())
				&& "1".equals(((TextView) rows.getChildAt(1).findViewById(R.id.item_count)).getText().toString())
				&& "2".equals(((TextView) rows.getChildAt(2).findViewById(R.id.item_count)).getText().toString()));

		// Row 0 is the unused row, and its Intent carries idx 0 to the list screen.
		tapRow(rows, 0);
		Intent next = shadowOf(my).getNextStartedActivity();
		assertEquals(0, next.getIntExtra("idx", -1));
		MyCouponListActivity unused = Host.start(next);
		ScrollToRefreshListView list = (ScrollToRefreshListView) unused.findViewById(R.id.listview);
		waitFor("first page", () -> titles(list).size() == 5);
		assertEquals("服装满100减10元", titles(list).get(0));
		assertTrue(Host.visibleText(unused).containsAll(List.of("未使用", "适用类目：服装", "起始 2024-01-01 00:00")));

		// the user scrolls to the end: the next page comes, and there is none after it (st 32 only: 6)
		list.smoothScrollToPosition(list.getAdapter().getCount() - 1);
		// One is taken off the adapter count, as the test does, so 6 means the five coupons of the
		// first page plus one from the second.
		waitFor("second page", () -> list.getAdapter().getCount() - 1 == 6);
		// The page info from the last load must report no next page, so scrolling further asks for
		// nothing more.
		assertTrue(!list.getLatestPageInfo().isHasNexPage());

		unused.findViewById(R.id.v2_top_bar_do_btn).performClick();
		assertEquals(NewCategoryListActivity.class.getName(),
				shadowOf(unused).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void invalidListAndEmptyRowToast() {
		signIn("10602");
		MyCouponActivity my = startCounts(new Intent(RuntimeEnvironment.getApplication(), MyCouponActivity.class));
		ListView rows = (ListView) my.findViewById(R.id.myDealList);
		waitFor("counts", () -> rows.getChildCount() == 3
				&& "2".equals(((TextView) rows.getChildAt(2).findViewById(R.id.item_count)).getText().toString()));
		// Row 2 is the invalid row, whose count of 2 matches the two titles expected below.
		tapRow(rows, 2);
		MyCouponListActivity invalid = Host.start(shadowOf(my).getNextStartedActivity());
		ListView list = (ListView) invalid.findViewById(R.id.listview);
		waitFor("invalid ones", () -> titles(list).equals(List.of("服装满80减8元", "数码满300减15元")));
		assertTrue(Host.visibleText(invalid).contains("已失效"));

		// logged out: the count fails and the rows keep 0, so a tap only says there are none
		signOut();
		MyCouponActivity out = Host.start(new Intent(RuntimeEnvironment.getApplication(), MyCouponActivity.class));
		ListView outRows = (ListView) out.findViewById(R.id.myDealList);
		// A condition that is never true lets one second of work run, so the failed count has
		// finished before the row is tapped.
		Host.runUntil(() -> false, 1000);
		tapRow(outRows, 0);
		assertEquals("优惠券数量为0", ShadowToast.getTextOfLatestToast());
	}
}
