/*
 * Robolectric tests drive the favourites screen against the test server's per-user store. Each
 * test seeds a user's favourite goods or shops, signs in, opens the screen and waits for rows. It
 * then checks what the rows show, which activity a tap starts, and what a deletion leaves in the
 * store. tabList and collect find each tab's list by walking the pager's view tree.
 */
package com.qq.buy.pp.main.my.favorite;

import static com.qq.buy.pp.main.my.Mine.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.ShadowManagedDialogs;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** My favourites: goods and shops tabs, opening a row, deleting, and the login it needs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class, qualifiers = "h1600dp")
public class FavoriteTest extends TestSupport {

	/**
	 * Runs once before any test and appends to the server's shared shops array, so shop 29999
	 * exists for every test in the class. The shops test relies on it and expects the shop's
	 * credit row to be hidden.
	 */
	@BeforeClass
	public static void seedShop() throws Exception {
		// a shop that sold nothing yet: credit level 0
		server.store.array("shops").put(new JSONObject().put("sellerUin", "29999").put("shopName", "新开小店")
				.put("province", "110000").put("score", 5.0).put("logo", "shop_29999"));
	}

	/** The screen as the My tab opens it. */
	static PPMyFavoriteActivity open() {
		return Host.start(new Intent(RuntimeEnvironment.getApplication(), PPMyFavoriteActivity.class));
	}

	/**
	 * Returns the tab-th ListView found under the pager: 0 for goods, 1 for shops. If fewer lists
	 * have been created than tab + 1, get throws IndexOutOfBoundsException. This is why the shops
	 * test taps its tab before asking for list 1.
	 */
	static ListView tabList(Activity a, int tab) {
		List<ListView> lists = new java.util.ArrayList<ListView>();
		collect(a.findViewById(R.id.tab_pager), lists);
		// the pager's pages are added in order of creation: goods first
		return lists.get(tab);
	}

	/**
	 * Walks the tree depth-first, adding a view before its children, so lists come out in layout
	 * order. The loop re-checks instanceof on each pass, so a plain View ends at once. Rows inside
	 * a ListView are walked too, and any nested ListView would also be added.
	 */
	static void collect(View v, List<ListView> into) {
		if (v instanceof ListView) {
			into.add((ListView) v);
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			collect(((android.view.ViewGroup) v).getChildAt(i), into);
		}
	}

	@Test
	public void goodsOnShelfAreListedNewestFirstAndOpenTheItem() throws Exception {
		signIn("10401");
		// Three codes are saved but only two rows are awaited: the T-shirt, saved last, then the
		// jeans. Rows therefore run in reverse order of saving, and the tea never appears.
		List<String> favs = state(server, "10401", "favItems");
		favs.add(TEA);
		favs.add(JEANS);
		favs.add(TSHIRT);
		// the T-shirt was dearer when it was saved
		server.store.<Map<String, Integer>>user("10401", "favPrices", java.util.HashMap::new).put(TSHIRT, 4900);
		PPMyFavoriteActivity fav = open();
		ListView goods = tabList(fav, 0);
		waitRows(goods, 2);
		assertEquals("纯棉圆领短袖T恤", textOf(goods.getChildAt(0), R.id.comdy_title));
		assertEquals("休闲牛仔裤", textOf(goods.getChildAt(1), R.id.comdy_title));
		// The saved price of 4900 less the T-shirt's current ￥39.00 (3900) is 1000, shown as
		// ￥10.00. The jeans have no saved price, so their decline row stays GONE.
		assertEquals("￥10.00", textOf(goods.getChildAt(0), R.id.price_decline));
		assertEquals(View.VISIBLE, goods.getChildAt(0).findViewById(R.id.price_decline_ll).getVisibility());
		assertEquals(View.GONE, goods.getChildAt(1).findViewById(R.id.price_decline_ll).getVisibility());

		tapRow(goods, 1);
		Intent detail = shadowOf(fav).getNextStartedActivity();
		assertEquals(V2GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(JEANS, detail.getStringExtra("itemCode"));
	}

	@Test
	public void longPressDeletesAGoodOnTheServer() throws Exception {
		signIn("10402");
		List<String> favs = state(server, "10402", "favItems");
		favs.add(JEANS);
		favs.add(TSHIRT);
		PPMyFavoriteActivity fav = open();
		ListView goods = tabList(fav, 0);
		waitRows(goods, 2);
		// Calls the long-click listener directly on row 0, the T-shirt as the newest. The confirm
		// dialog is then answered.
		goods.getOnItemLongClickListener().onItemLongClick(goods, goods.getChildAt(0), 0, 0);
		answer("确定删除所选商品吗？", DialogInterface.BUTTON_POSITIVE);
		waitRows(goods, 1);
		assertEquals("休闲牛仔裤", textOf(goods.getChildAt(0), R.id.comdy_title));
		// Checking the server's list, not just the rows, shows that the delete reached the store.
		assertEquals(List.of(JEANS), favs);
	}

	@Test
	public void shopsTabListsOpensAndDeletesInEditMode() throws Exception {
		signIn("10403");
		List<String> shops = state(server, "10403", "favShops");
		shops.add("20001");
		shops.add("29999");
		// Because a second user saves shop 20001, its favourite heat becomes 2, as asserted below.
		state(server, "10499", "favShops").add("20001"); // another user likes it too
		PPMyFavoriteActivity fav = open();
		tap(fav, "收藏的店铺");
		ListView list = tabList(fav, 1);
		waitRows(list, 2);
		// Shop 29999 was added last, so it comes first. The newest-first order holds on this tab
		// too.
		View first = list.getChildAt(0), second = list.getChildAt(1);
		assertEquals("新开小店", textOf(first, R.id.shop_title));
		assertEquals(View.GONE, first.findViewById(R.id.shop_credit_ll).getVisibility());
		assertEquals("时尚服饰店", textOf(second, R.id.shop_title));
		assertEquals("100.0%", textOf(second, R.id.shop_good_ratio));
		assertEquals("2", textOf(second, R.id.shop_favorite_heat));
		assertEquals(View.VISIBLE, second.findViewById(R.id.shop_credit_ll).getVisibility());

		tapRow(list, 1);
		Intent shop = shadowOf(fav).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("20001", shop.getStringExtra("shop_id"));

		// edit: pick the level-0 shop, confirm; the row it leaves behind shows its level again
		click(fav, R.id.v2_top_bar_do_btn);
		list.getChildAt(0).findViewById(R.id.shop_del).performClick();
		click(fav, R.id.v2_top_bar_do_btn);
		answer("确定删除吗？", DialogInterface.BUTTON_POSITIVE);
		// Polls the store first, because the rows only shrink after the server answers.
		waitFor("deleted", () -> shops.equals(List.of("20001")));
		waitRows(list, 1);
		assertEquals("时尚服饰店", textOf(list.getChildAt(0), R.id.shop_title));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.shop_credit_ll).getVisibility());
	}

	@Test
	public void loggedOutCancellingTheLoginClosesTheScreen() {
		// An empty App.uk leaves no user signed in, so opening the screen starts LoginActivity for
		// a result. Answering RESULT_CANCELED finishes the screen.
		App.uk = "";
		PPMyFavoriteActivity fav = open();
		ShadowActivity.IntentForResult ask = shadowOf(fav).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
		shadowOf(fav).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertTrue(fav.isFinishing());
	}
}
