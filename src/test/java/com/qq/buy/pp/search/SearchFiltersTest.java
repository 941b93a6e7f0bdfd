/*
 * Robolectric tests open the search results, press a filter button and take the Intent it started.
 * Each test starts the filter screen from a parcelled copy of that Intent and acts on it. The
 * filter's result code and Intent are then handed back with receiveResult, and the test waits for
 * the new search. SearchResultTest supplies search, settle and titles. The tests also read the
 * activities' fields directly: mListAdapter, mSearchTask and mSearchCond.
 */
package com.qq.buy.pp.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;

/** The filters of the search results: category, properties (free mail, COD, price, location, each property) and the location picker. */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersTest extends TestSupport {

	/** The Intent as the system hands it over: its extras written out and read back. */
	static Intent parcelled(Intent intent) {
		// Writes the whole Intent into a Parcel, then rewinds to position 0 so createFromParcel
		// reads from the start rather than the end. Extras come back rebuilt from bytes, so the
		// receiving screen never shares objects with the sender. recycle hands the Parcel back to
		// its pool once the copy is made.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Hands the filter's answer back to the screen that asked, the way the system does. */
	static void answer(Activity from, Intent asked, Activity filter) {
		// Needs the filter to have set a result Intent before this is called, since it is
		// parcelled like the outgoing one.
		shadowOf(from).receiveResult(asked, shadowOf(filter).getResultCode(), parcelled(shadowOf(filter).getResultIntent()));
	}

	/** Whether the view or one inside it shows the text. */
	static boolean shows(View v, String text) {
		// Matches the whole trimmed text, so "裤子" does not match "裤子(1)". Searches the view
		// itself, then each child recursively.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static void clickRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shows(list.getChildAt(i), text)) {
				// Child i is relative to the first visible row, so adding getFirstVisiblePosition
				// gives the adapter position the click listener expects.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
				return;
			}
		}
		// Only rows that are laid out are searched, so a row scrolled out of view fails here.
		throw new AssertionError("no row " + text);
	}

	static PropertySelector property(PPPropertyFilterActivity f, String name) {
		// Looks only among unselected properties. It returns null when none has the name, and
		// callers then fail on their next dereference.
		for (PropertySelector p : f.mListAdapter.unSelChoice) {
			if (p.name.equals(name)) {
				return p;
			}
		}
		return null;
	}

	static void settle(PPPropertyFilterActivity f) {
		// Waits up to 10000 ms for the filter's search task to finish. The result is ignored, so a
		// timeout surfaces only in the asserts that follow.
		Host.runUntil(() -> f.mSearchTask.getStatus() == AsyncTask.Status.FINISHED, 10000);
	}

	@Test
	public void categoryFilterShowsTheSiblingsAndPickingOneNarrowsTheSearch() {
		PPSearchCondition c = new PPSearchCondition();
		c.setPathStr("0,1-0,101-");
		PPSearchResultActivity results = SearchResultTest.search(c);
		results.findViewById(R.id.search_result_class_cluster_btn).performClick();
		Intent asked = shadowOf(results).getNextStartedActivity();
		PPCategoryFilterActivity filter = Host.start(parcelled(asked));
		List<String> text = Host.visibleText(filter);
		// "(1)" is a count shown beside a sibling category.
		assertTrue(text.toString(), text.containsAll(List.of("服装", "T恤", "(1)", "裤子")));

		// Picking 裤子 sets RESULT_OK. Once answered, the results narrow to the jeans and the
		// category button takes the name.
		clickRow(filter.mListView, "裤子");
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		answer(results, asked, filter);
		SearchResultTest.settle(results);
		assertEquals(List.of("休闲牛仔裤"), SearchResultTest.titles(results));
		assertEquals("裤子", results.mChooseCatBtn.getText().toString());
	}

	@Test
	public void eachPropertyChangeSearchesAgainAndDoneNarrowsTheResults() {
		PPSearchResultActivity results = SearchResultTest.search(new PPSearchCondition());
		results.findViewById(R.id.search_result_prop_filter_btn).performClick();
		Intent asked = shadowOf(results).getNextStartedActivity();
		PPPropertyFilterActivity filter = Host.start(parcelled(asked));
		ExpandableListView list = filter.mListView;
		assertTrue(Host.visibleText(filter).containsAll(List.of("免运费", "货到付款", "价格区间", "所在地", "不限地区")));

		// Flat position 1 is the free-mail row. The toggle starts a new search inside the filter
		// screen.
		list.performItemClick(list.getChildAt(1), 1, 0); // 免运费
		settle(filter);
		assertTrue(filter.mSearchCond.isFreeMail());
		// the properties are rebuilt from the answer: free-mail items have one size left
		assertEquals(1, property(filter, "规格").options.size());

		PropertySelector colour = property(filter, "颜色");
		// The colour's index among the unselected properties is used as its child index in group
		// 1. Group 1 must be expanded before getFlatListPosition can map that packed position to a
		// row.
		int child = filter.mListAdapter.unSelChoice.indexOf(colour);
		list.expandGroup(1);
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, child)), 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Assumes the dialog lists the options in the same order as getOptions, so the index of 银色
		// there is its dialog row.
		int silver = List.of(colour.getOptions()).indexOf("银色");
		dialog.getListView().performItemClick(null, silver, silver);
		settle(filter);
		assertEquals("颜色/银色", filter.mListAdapter.selChoice.getFirst().getNameValue());

		// Done sets RESULT_OK with the filter's condition. The answered search leaves only the
		// phone.
		filter.findViewById(R.id.v2_top_bar_do_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
		answer(results, asked, filter);
		SearchResultTest.settle(results);
		assertEquals(List.of("智能手机 4G 双卡"), SearchResultTest.titles(results));
	}

	@Test
	public void priceRangeAndAFailedChangeKeepTheLastGoodCondition() {
		PPSearchResultActivity results = SearchResultTest.search(new PPSearchCondition());
		results.findViewById(R.id.search_result_prop_filter_btn).performClick();
		Intent asked = shadowOf(results).getNextStartedActivity();
		PPPropertyFilterActivity filter = Host.start(parcelled(asked));
		ExpandableListView list = filter.mListView;

		// The COD toggle runs with the server unreachable, so its search fails. The toast appears
		// and isCod stays false, keeping the condition from before.
		withServerUnreachable(() -> {
			list.performItemClick(list.getChildAt(2), 2, 0); // 货到付款
			settle(filter);
		});
		assertEquals(filter.getString(R.string.fail_to_update_property), ShadowToast.getTextOfLatestToast());
		assertTrue(!filter.mSearchCond.isCod());

		((TextView) list.getChildAt(3).findViewById(R.id.search_filter_price_min)).setText("100");
		((TextView) list.getChildAt(3).findViewById(R.id.search_filter_price_max)).setText("200");
		filter.findViewById(R.id.v2_top_bar_do_btn).performClick();
		answer(results, asked, filter);
		SearchResultTest.settle(results);
		assertEquals(List.of("蓝牙耳机", "进口坚果礼盒"), SearchResultTest.titles(results));
	}

	@Test
	public void locationPickerListsTheAreasAndProvincesAndItsPickNarrowsTheSearch() {
		PPSearchResultActivity results = SearchResultTest.search(new PPSearchCondition());
		results.findViewById(R.id.search_result_prop_filter_btn).performClick();
		Intent askedFilter = shadowOf(results).getNextStartedActivity();
		PPPropertyFilterActivity filter = Host.start(parcelled(askedFilter));
		ExpandableListView list = filter.mListView;
		// Row 4 is the location row. Clicking it starts the picker instead of searching.
		list.performItemClick(list.getChildAt(4), 4, 0); // 所在地
		Intent askedPlace = shadowOf(filter).getNextStartedActivity();
		ChooseSearchLocationActivity picker = Host.start(parcelled(askedPlace));
		ListView places = (ListView) picker.findViewById(R.id.mobileListView);
		List<String> text = Host.visibleText(picker);
		// Finds the frequent-areas header and checks it with the five entries after it.
		int first = text.indexOf("常用地区");
		assertEquals(List.of("常用地区", "不限地区", "北京", "上海", "广州", "深圳"), text.subList(first, first + 6));
		// Scrolls so the letter headers come into view. The 3000 ms wait's result is ignored; the
		// containsAll assert below is what fails.
		places.setSelection(9);
		Host.runUntil(() -> Host.visibleText(picker).contains("G"), 3000);
		assertTrue(Host.visibleText(picker).toString(), Host.visibleText(picker).containsAll(List.of("B", "G", "S", "广东")));

		clickRow(places, "广东");
		// The picker answers with result code 3 and the province under provinceName. The filter
		// then searches again with 广东 as its location.
		assertEquals(3, shadowOf(picker).getResultCode());
		assertEquals("广东", shadowOf(picker).getResultIntent().getStringExtra("provinceName"));
		answer(filter, askedPlace, picker);
		settle(filter);
		assertEquals("广东", filter.mSearchCond.getLocation());
		assertTrue(Host.visibleText(filter).contains("广东"));

		filter.findViewById(R.id.v2_top_bar_do_btn).performClick();
		answer(results, askedFilter, filter);
		SearchResultTest.settle(results);
		assertEquals(List.of("纯棉圆领短袖T恤", "休闲牛仔裤"), SearchResultTest.titles(results));
	}
}
