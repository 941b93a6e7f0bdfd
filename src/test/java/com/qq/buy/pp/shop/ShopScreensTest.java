package com.qq.buy.pp.shop;

import static com.qq.buy.pp.goods.Items.openItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** The shop: its home with info and items, categories, favourite, and its info screen. */
@RunWith(RobolectricTestRunner.class)
public class ShopScreensTest extends TestSupport {

	@Before
	public void loggedOut() {
		App.uk = "";
	}

	private static ShopActivity openShop(String shopId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class);
		i.putExtra("shop_id", shopId);
		ShopActivity shop = Host.start(i);
		waitText(shop, "好评率：100.0%");
		return shop;
	}

	/** From an item, the shop row opens the shop: its info and items, most visited first; an item opens its page. */
	@Test
	public void shopFromItemListsItsItems() {
		Activity page = openItem(JEANS, "休闲牛仔裤");
		waitText(page, "时尚服饰店");
		tap(page, "时尚服饰店");
		Activity shop = Host.startNext(page);
		waitText(shop, "好评率：100.0%");
		waitText(shop, "￥39.00");
		List<String> text = Host.visibleText(shop);
		assertTrue(text.toString(), text.contains("时尚服饰店") && text.indexOf("￥99.00") < text.indexOf("￥39.00"));
		tap(shop, "￥39.00");
		Intent next = shadowOf(shop).getNextStartedActivity();
		assertEquals(V2GoodsDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(TSHIRT, next.getStringExtra("itemCode"));
	}

	/** Price sorts high to low, then low to high; the list style shows titles and opens the item. */
	@Test
	public void sortAndListStyle() {
		ShopActivity shop = openShop("20001");
		shop.findViewById(R.id.order_by_price).performClick();
		assertTrue(Host.runUntil(() -> order(shop, "￥99.00", "￥39.00"), 5000));
		shop.findViewById(R.id.order_by_price).performClick();
		assertTrue(Host.runUntil(() -> order(shop, "￥39.00", "￥99.00"), 5000));
		shop.findViewById(R.id.disp_style).performClick();
		waitText(shop, "纯棉圆领短袖T恤");
		android.widget.ListView list = (android.widget.ListView) shop.findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(TSHIRT, shadowOf(shop).getNextStartedActivity().getStringExtra("itemCode"));
	}

	/** The category button lists the shop's categories; picking one lists only its items. */
	@Test
	public void categoryNarrowsTheItems() {
		ShopActivity shop = openShop("20001");
		waitText(shop, "￥39.00");
		tap(shop, "分类");
		ShadowActivity.IntentForResult asked = shadowOf(shop).getNextStartedActivityForResult();
		Activity cats = Host.start(asked.intent);
		waitText(cats, "服装");
		assertTrue(Host.visibleText(cats).containsAll(List.of("时尚服饰店", "查看全部商品")));
		ExpandableListView list = (ExpandableListView) cats.findViewById(R.id.shop_category);
		list.expandGroup(1);
		Host.runUntil(() -> false, 200);
		assertTrue(Host.visibleText(cats).toString(), Host.visibleText(cats).containsAll(List.of("T恤", "裤子")));
		int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, 0);
		assertTrue(cats.isFinishing());
		shadowOf(shop).receiveResult(asked.intent, shadowOf(cats).getResultCode(), shadowOf(cats).getResultIntent());
		// the old rows stay until the category's items come
		assertTrue(Host.visibleText(shop).toString(), Host.runUntil(() -> shows(shop, "￥99.00") && shows(shop, "裤子") && !shows(shop, "￥39.00"), 10000));
	}

	/** Logged out, favourite signs in first; then the shop is among the user's favourites on the server. */
	@Test
	public void favouriteShopSignsInFirst() {
		ShopActivity shop = openShop("20003");
		pause();
		tap(shop, "收藏");
		ShadowActivity.IntentForResult asked = shadowOf(shop).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		signInFor(shop, asked, "10031", "pw");
		assertTrue(Host.runUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.add_fav_shop_succ)
				.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		assertEquals(List.of("20003"), server.store.user("10031", "favShops", java.util.ArrayList::new));
	}

	/** The header opens the shop info: place, opening date, item count; contacting the seller goes to the messaging stand-in. */
	@Test
	public void shopInfoShowsTheDetails() {
		ShopActivity shop = openShop("20002");
		shop.findViewById(R.id.click_view).performClick();
		Activity info = Host.start(shadowOf(shop).getNextStartedActivity());
		List<String> text = Host.visibleText(info);
		assertTrue(text.toString(), text.containsAll(List.of("数码专营店", "20002", "所在地: 北京", "创店时间: 2011-07-01", "商品数量: 2")));
		info.findViewById(R.id.shop_id_copy).performClick();
		assertTrue(ShadowLog.getLogsForTag("Tencent").stream().anyMatch(l -> l.msg.contains("uin=20002")));
		// by id alone it fetches the shop; without one it closes
		Intent byId = new Intent(RuntimeEnvironment.getApplication(), ShopInfoActivity.class).putExtra("shop_id", "20003");
		Activity fetched = Host.start(byId);
		waitText(fetched, "美食特产店");
		assertTrue(Host.start(new Intent(RuntimeEnvironment.getApplication(), ShopInfoActivity.class)).isFinishing());
	}

	private static boolean order(Activity a, String first, String second) {
		List<String> text = Host.visibleText(a);
		return text.contains(first) && text.contains(second) && text.indexOf(first) < text.indexOf(second);
	}
}
