/*
 * Checks browse history: records written by viewing an item, or saved directly through
 * BrowseHistoryHelper, are read back on BrowseHistoryActivity and straight from the content
 * provider through stored(). Deletions made on the screen are expected in the provider only after
 * the activity pauses, so every store check follows c.pause().
 */
package com.qq.buy.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.history.contentprovider.BrowseHistoryContentProvider.BrowseHistoryColumns;
import com.qq.buy.host.Host;
import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.pp.search.PPSearchResultActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** Browse history: items viewed on the item page are listed, opened, deleted one by one or cleared. */
@RunWith(RobolectricTestRunner.class)
public class BrowseHistoryTest extends TestSupport {

	/**
	 * Built through a controller so tests can pause and resume it; the condition that never holds
	 * just lets 500 pass while the list loads.
	 */
	static ActivityController<BrowseHistoryActivity> openHistory() {
		ActivityController<BrowseHistoryActivity> c = Robolectric.buildActivity(BrowseHistoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BrowseHistoryActivity.class)).setup();
		Host.runUntil(() -> false, 500);
		return c;
	}

	/** The item codes the provider holds, newest first. */
	static List<String> stored() {
		// Reads the provider directly, so it shows what has actually been written, newest by
		// Flast_modify_time first.
		List<String> out = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BrowseHistoryColumns.CONTENT_URI,
				new String[] { "Fitem_code" }, null, null, "Flast_modify_time DESC");
		while (c.moveToNext()) {
			out.add(c.getString(0));
		}
		c.close();
		return out;
	}

	/**
	 * Type and time come from the caller, so a test decides which page a record belongs to and
	 * where it sorts.
	 */
	static void save(String code, String title, String type, long time) {
		BrowseHistoryBean b = new BrowseHistoryBean();
		b.itemCode = code;
		b.itemTitle = title;
		b.imgUrl = server.url() + "/static/img/" + code + ".png";
		b.qqPrice = "1000";
		b.saleAttrDesc = "";
		b.itemType = type;
		b.lastModifyTime = time;
		new BrowseHistoryHelper(RuntimeEnvironment.getApplication()).saveGoodInfoToDB(b);
	}

	static void confirm() {
		press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void itemViewedFromTheResultsIsListedAndOpens() {
		PPSearchCondition c = new PPSearchCondition();
		c.setKeyword("耳机");
		c.setPositive(true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPSearchResultActivity.class);
		intent.putExtra("pp_search_condition", c);
		PPSearchResultActivity results = Host.start(intent);
		Host.runUntil(() -> Host.visibleText(results).contains("蓝牙耳机"), 10000);
		ListView list = (ListView) results.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(1), 1, 1);

		ActivityController<V2GoodsDetailActivity> item = Robolectric.buildActivity(V2GoodsDetailActivity.class,
				shadowOf(results).getNextStartedActivity()).setup();
		assertTrue(Host.runUntil(() -> Host.visibleText(item.get()).contains("蓝牙耳机"), 10000));
		// Pausing and stopping the item page is when the visit is expected to be recorded, before
		// the history opens.
		item.pause().stop();

		BrowseHistoryActivity history = openHistory().get();
		assertTrue(Host.runUntil(() -> Host.visibleText(history).containsAll(List.of("蓝牙耳机", "￥129.00")), 5000));
		ListView rows = (ListView) history.findViewById(R.id.historyListView);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent next = shadowOf(history).getNextStartedActivity();
		assertEquals(V2GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("69155F01C097037C8E73B5E822B4E79B", next.getStringExtra("itemCode"));
	}

	@Test
	public void deleteAndClearReachTheStoreOnPause() {
		// B2, at 2000, is the newest of the type "2" records; C3, newest of all at 3000, is type
		// "1" and not shown.
		save("A1", "旧记录", "2", 1000);
		save("B2", "新记录", "2", 2000);
		save("C3", "旧商品页的记录", "1", 3000);
		ActivityController<BrowseHistoryActivity> c = openHistory();
		BrowseHistoryActivity history = c.get();
		List<String> text = Host.visibleText(history);
		// only the PP item page's records, newest first
		assertTrue(text.indexOf("新记录") >= 0 && text.indexOf("新记录") < text.indexOf("旧记录"));
		assertTrue(!text.contains("旧商品页的记录"));

		ListView rows = (ListView) history.findViewById(R.id.historyListView);
		// Long-pressing row 0 targets B2, the newest record shown, and the confirm deletes it.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		confirm();
		// kept in memory until the screen pauses
		assertEquals(3, stored().size());
		c.pause();
		// the old item page's record is not the screen's to rewrite
		Host.runUntil(() -> stored().equals(List.of("C3", "A1")), 5000);
		// B2 is gone and C3 kept, newest first.
		assertEquals(List.of("C3", "A1"), stored());
		c.resume();
		Host.runUntil(() -> false, 500);

		// The top bar's button clears the list after confirmation and shows the empty layout;
		// after the next pause only C3, the type "1" record, remains.
		history.findViewById(R.id.v2_top_bar_do_btn).performClick();
		confirm();
		assertEquals(View.VISIBLE, history.findViewById(R.id.noListLayout).getVisibility());
		c.pause();
		assertTrue(Host.runUntil(() -> stored().equals(List.of("C3")), 5000));
	}
}
