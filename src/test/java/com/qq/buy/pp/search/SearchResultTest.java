/*
 * Robolectric tests open the search results with a PPSearchCondition extra and wait for its search
 * task. They then read item names from mSearchResult and check sorting, grid style, the page tip,
 * paging on scroll, the recharge banner, the empty tip and the hand-over on failure. search,
 * settle and titles are reused by SearchFiltersTest.
 */
package com.qq.buy.pp.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.common.NetworkUnavailableActivity;
import com.qq.buy.host.Host;
import com.qq.buy.pp.search.PPSearchResult.SearchItem;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.search.SearchActivity;
import com.qq.buy.util.SysUtil;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** The search results: s/list.xhtml's items, sorting, list or grid, paging, the recharge banner and item taps. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultTest extends TestSupport {

	/** Opens the results the way SearchActivity does. */
	static PPSearchResultActivity search(PPSearchCondition condition) {
		// Sets the flag on the caller's own condition, so the object passed in is changed.
		condition.setPositive(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPSearchResultActivity.class);
		intent.putExtra("pp_search_condition", condition);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PPSearchResultActivity results = Host.start(intent);
		// Waits before returning, so callers always see the first page's results or its failure.
		settle(results);
		return results;
	}

	/** Waits for the screen's search to end. */
	static void settle(PPSearchResultActivity results) {
		// Expects mSearchTask to be set once the screen has started. It returns after the task
		// finishes or 10000 ms pass, whichever is first.
		Host.runUntil(() -> results.mSearchTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
	}

	static PPSearchResultActivity search(String keyword) {
		PPSearchCondition c = new PPSearchCondition();
		c.setKeyword(keyword);
		return search(c);
	}

	static List<String> titles(PPSearchResultActivity results) {
		List<String> out = new ArrayList<String>();
		// Yields an empty list while no answer has arrived or the search failed, rather than
		// throwing.
		for (SearchItem it : results.mSearchResult == null ? new ArrayList<SearchItem>() : results.mSearchResult.itemList) {
			out.add(it.itemName);
		}
		return out;
	}

	@Test
	public void keywordListsItsItemsWithTagsAndATapOpensTheItem() {
		PPSearchResultActivity results = search("T恤");
		List<String> text = Host.visibleText(results);
		assertTrue(text.toString(), text.containsAll(List.of("T恤", "纯棉圆领短袖T恤", "￥39.00", "已售820件 | 广东 深圳市 | 免运费 | 货到付款")));

		ListView list = (ListView) results.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(V2GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("432342DA5EBACD5D1A47F202762BAD54", next.getStringExtra("itemCode"));

		// The search bar reopens SearchActivity with the current keyword, so the user can edit it.
		results.findViewById(R.id.search_bar).performClick();
		next = shadowOf(results).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("T恤", next.getStringExtra("pp_search_keyword"));
	}

	@Test
	public void priceSortsUpThenDownAndSalesSortsBySold() {
		PPSearchResultActivity results = search(new PPSearchCondition());
		// An empty condition finds six items. A condition built with 2 or 4 gets pages of that
		// many, as the paging tests show.
		assertEquals(6, titles(results).size());
		// The first tap on price sorts ascending and the second descending; after each tap the
		// test waits for the new search.
		results.findViewById(R.id.searchResultBarPrice).performClick();
		settle(results);
		assertEquals(List.of("纯棉圆领短袖T恤", "有机绿茶 250g", "休闲牛仔裤"), titles(results).subList(0, 3));
		results.findViewById(R.id.searchResultBarPrice).performClick();
		settle(results);
		assertEquals(List.of("智能手机 4G 双卡", "进口坚果礼盒", "蓝牙耳机"), titles(results).subList(0, 3));
		results.findViewById(R.id.searchResultBarSellCount).performClick();
		settle(results);
		assertEquals(List.of("智能手机 4G 双卡", "蓝牙耳机", "纯棉圆领短袖T恤"), titles(results).subList(0, 3));
		// Sales sorting selects its own button and clears the price button.
		assertTrue(results.mSellBtn.isSelected() && !results.mPriceBtn.isSelected());
	}

	@Test
	public void gridChoiceIsKeptAndItsPageTipCountsTwoItemsARow() {
		PPSearchResultActivity results = search(new PPSearchCondition(2));
		// The toggle stores grid style 2 in preferences. A fresh screen reads it back, and its
		// button then offers "列表" to switch back.
		results.findViewById(R.id.searchResultBarDisplayStyle).performClick();
		assertEquals(2, SysUtil.readDisplayStyleFromPref(results));

		PPSearchResultActivity again = search(new PPSearchCondition(2));
		assertEquals("列表", ((TextView) again.findViewById(R.id.searchResultBarDisplayStyle)).getText().toString());
		ListView list = (ListView) again.findViewById(R.id.listview);
		// 6 items in pages of 2; the third row's first item is the fifth one
		shadowOf(list).getOnScrollListener().onScroll(list, 2, 1, 3);
		// Row 2 starts with item 5; at two items a page that is page 3 of 6 / 2 = 3.
		assertEquals("3/3页", again.mPageView.getText().toString());
	}

	@Test
	public void scrollingPastTheEndLoadsTheNextPageUntilTheLast() {
		PPSearchResultActivity results = search(new PPSearchCondition(4));
		assertEquals(4, titles(results).size());
		ListView list = (ListView) results.findViewById(R.id.listview);
		long t = SystemClock.uptimeMillis();
		// A down and a move are dispatched before the scroll callbacks, as a finger drag would
		// deliver them.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Reporting rows 0 to 4 of 5 as visible puts the end in view. The touch-scroll state
		// change then starts loading page 2.
		scroll.onScroll(list, 0, 5, 5);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertTrue(Host.runUntil(() -> titles(results).size() == 6, 10000));
		assertEquals(2, results.mSearchCond.getPageNum());
		// Index 3 is still from page 1 and index 5 from page 2, so the new page is appended after
		// the rows already loaded.
		assertEquals("蓝牙耳机", titles(results).get(3));
		assertEquals("有机绿茶 250g", titles(results).get(5));
	}

	@Test
	public void rechargeKeywordShowsTheBannerWhichOpensRecharge() {
		PPSearchResultActivity results = search("手机");
		// 手机 shows the recharge banner. For 耳机 the banner view is never made, so the field stays
		// null.
		assertEquals(View.VISIBLE, results.mToRecharge.getVisibility());
		results.mToRecharge.performClick();
		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(SubChargeActivity.class.getName(), next.getComponent().getClassName());

		PPSearchResultActivity other = search("耳机");
		assertEquals(null, other.mToRecharge);
	}

	@Test
	public void nothingFoundTellsTheKeyword() {
		PPSearchCondition c = new PPSearchCondition();
		c.setKeyword("汽车");
		PPSearchResultActivity results = search(c);
		assertEquals(View.VISIBLE, results.mEmptyTips.getVisibility());
		// The tip is the no-result string with the keyword put in.
		String tip = String.format(results.getString(R.string.no_search_result), "汽车");
		assertEquals(tip, results.mEmptyTips.getText().toString());
	}

	@Test
	public void failedFirstPageHandsOverToTheNetworkScreenWithTheSearch() {
		// When the first page fails, the screen finishes and starts NetworkUnavailableActivity.
		// Its Intent carries the original search Intent under INTENT_KEY, keyword included.
		PPSearchResultActivity results = withServerUnreachable(() -> search("耳机"));
		assertTrue(results.isFinishing());
		Intent next = shadowOf(results).getNextStartedActivity();
		assertEquals(NetworkUnavailableActivity.class.getName(), next.getComponent().getClassName());
		Intent again = next.getParcelableExtra("INTENT_KEY");
		assertEquals("耳机", ((PPSearchCondition) again.getSerializableExtra("pp_search_condition")).getKeyword());
	}
}
