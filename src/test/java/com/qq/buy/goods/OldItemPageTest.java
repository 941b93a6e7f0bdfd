/*
 * Exercises the old GoodsDetailsActivity against the shop server: opened from a pushed message,
 * through its SKU and province choices and a recommendation, and through cart adds the server
 * accepts or refuses. The last test checks the item JSON parser alone. Pages are built with
 * ActivityController so a test can pause them or hand them a new Intent. The cart is checked on
 * the server through cartLines, not in the page.
 */
package com.qq.buy.goods;

import static com.qq.buy.goods.OldItems.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.history.contentprovider.BrowseHistoryContentProvider;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.main.MainHomeActivity;
import com.qq.buy.message.MessageBean;
import com.qq.buy.util.CartCounter;

/** The old item page (goods.GoodsDetailsActivity) against the plain base of the shop server replacement. */
@RunWith(RobolectricTestRunner.class)
public class OldItemPageTest extends TestSupport {

	/**
	 * A pushed message with route "3" opens the page, which shows the item, its running promotion
	 * and stock; the add, interrupted by the login, goes on after it; leaving records the visit.
	 */
	@Test
	public void routeThreeOpensThePageThatAddsToTheCartAfterLogin() {
		App.uk = "";
		MessageBean m = new MessageBean();
		m.setId(1201);
		m.setType(1);
		m.setTitle("通知");
		m.setContent("上新");
		// Route "3" with the commodityId parameter is what makes the home start the old item page
		// for TSHIRT.
		m.setToActivityClsName("3");
		m.setActivityParams("commodityId=" + TSHIRT + "&areaId=440000");
		Intent push = new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class);
		push.putExtra("_message_service_data_intent_key", m);
		MainHomeActivity home = Host.start(push);
		Intent[] asked = new Intent[1];
		// Each poll drains every Intent the home has started and keeps one aimed at
		// GoodsDetailsActivity, so other screens started first don't stop the search.
		assertTrue(Host.runUntil(() -> {
			for (Intent i = next(home); i != null; i = next(home)) {
				if (i.getComponent().getClassName().equals(GoodsDetailsActivity.class.getName())) {
					asked[0] = i;
				}
			}
			return asked[0] != null;
		}, 20000));
		forgetLastClick();
		// Built from the captured Intent through a controller rather than Host.start, so the same
		// page can be paused later.
		ActivityController<GoodsDetailsActivity> c = org.robolectric.Robolectric
				.buildActivity(GoodsDetailsActivity.class, asked[0]).setup();
		GoodsDetailsActivity page = c.get();
		waitText(page, "纯棉圆领短袖T恤");
		List<String> text = Host.visibleText(page);
		assertTrue(text.toString(), text.containsAll(List.of("促销价：", "￥29.00", "￥39.00", "现货，下单即发货", "剩余30件")));
		// The promotion's countdown changes with time, so only its start and end are matched.
		assertTrue(text.toString(), text.stream().anyMatch(t -> t.startsWith("剩余") && t.endsWith("结束")));

		// One plus takes the quantity from 1 to 2, which is why the cart line and CartCounter both
		// expect 2.
		page.findViewById(R.id.plusAndMinusPlus).performClick();
		int counted = CartCounter.count;
		page.findViewById(R.id.addCart).performClick();
		ShadowActivity.IntentForResult login = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertTrue("the login's result comes back", login.requestCode >= 0);
		signInFor(page, login, "12001", "secret");

		// Lines read "itemCode/skuId xnum": the add sent after login arrives as SKU 1 with
		// quantity 2, and the local counter rises by the same 2.
		assertTrue(Host.runUntil(() -> cartLines(server, "12001").equals(List.of(TSHIRT + "/1 x2")), 10000));
		assertTrue(Host.runUntil(() -> CartCounter.count == counted + 2, 5000));

		// The history row is looked up only after pause, since leaving the page is when the visit
		// is expected to be stored.
		c.pause();
		try (Cursor h = page.getContentResolver().query(BrowseHistoryContentProvider.BrowseHistoryColumns.CONTENT_URI,
				null, "Fitem_code=?", new String[] { TSHIRT }, null)) {
			assertTrue(h.moveToFirst());
			assertEquals("纯棉圆领短袖T恤", h.getString(h.getColumnIndex("Fitem_title")));
		}
	}

	/**
	 * SKU values pick the SKU by its attributes (a missing or empty one shows sold out and stops
	 * the add, an in-stock one after it allows the add again); the province choice is kept; a recommendation opens in the same screen with only
	 * its own SKU rows.
	 */
	@Test
	public void skuProvinceAndRecommendation() {
		ActivityController<GoodsDetailsActivity> c = open(TSHIRT, "纯棉圆领短袖T恤");
		GoodsDetailsActivity page = c.get();
		tap(page.findViewById(R.id.goodsDetailsSku), "黑色");
		// Black is combined with the size already chosen, M, which has no stock, so the add button
		// loses its listener instead of merely failing.
		assertTrue(Host.visibleText(page).contains("黑色、M 已售完"));
		assertFalse(page.findViewById(R.id.addCart).hasOnClickListeners());
		tap(page.findViewById(R.id.goodsDetailsSku), "L");
		assertTrue(Host.visibleText(page).contains("黑色、L 已售完"));
		assertTrue(Host.visibleText(page).contains("剩余0件"));
		// White first and then M land on a stocked SKU, which restores the add listener.
		tap(page.findViewById(R.id.goodsDetailsSku), "白色");
		tap(page.findViewById(R.id.goodsDetailsSku), "M");
		assertTrue(Host.visibleText(page).contains("现货，下单即发货"));
		assertTrue(page.findViewById(R.id.addCart).hasOnClickListeners());

		page.findViewById(R.id.goodsDetailsSku).findViewById(R.id.spinnerBg).performClick();
		ShadowAlertDialog regions = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		List<CharSequence> names = List.of(regions.getItems());
		// Chosen by label rather than position; the province id from the app's address manager
		// must equal what LastSelectRegionIdStorageUtils saved.
		regions.clickOnItem(names.indexOf("北京"));
		String beijing = ((App) page.getApplication()).getAddrMgr().getProvinceId("北京");
		assertEquals(beijing, LastSelectRegionIdStorageUtils.readFromSp(page));

		waitText(page, "休闲牛仔裤");
		tap(page.findViewById(R.id.recommend_layout), "休闲牛仔裤");
		Intent rec = next(page);
		assertEquals(JEANS, rec.getStringExtra("itemCode"));
		// With FLAG_ACTIVITY_SINGLE_TOP set, the Intent is delivered through c.newIntent to the
		// running page instead of starting a second one.
		assertTrue((rec.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		c.newIntent(rec);
		waitText(page, "32");
		List<String> text = Host.visibleText(page);
		assertTrue(text.toString(), text.containsAll(List.of("尺码", "30", "32")));
		// Any leftover colour row or white/M value from the T-shirt would fail this.
		assertFalse(text.toString(), text.contains("白色") || text.contains("M") || text.contains("颜色"));
	}

	/** The server's refusals: over the item's buy limit, more than the stock; no comments to open. */
	@Test
	public void cartRefusalsAndNoComments() {
		signIn("12002");
		GoodsDetailsActivity tshirt = open(TSHIRT, "纯棉圆领短袖T恤").get();
		// Five taps take the T-shirt from 1 to 6, over its buy limit, so the server refuses with a
		// toast and adds no line.
		for (int i = 0; i < 5; i++) {
			tshirt.findViewById(R.id.plusAndMinusPlus).performClick();
		}
		tshirt.findViewById(R.id.addCart).performClick();
		assertTrue(Host.runUntil(() -> "购买超过限制".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(cartLines(server, "12002").isEmpty());

		GoodsDetailsActivity jeans = open(JEANS, "休闲牛仔裤").get();
		tap(jeans.findViewById(R.id.goodsDetailsSku), "32");
		for (int i = 0; i < 5; i++) {
			jeans.findViewById(R.id.plusAndMinusPlus).performClick();
		}
		jeans.findViewById(R.id.addCart).performClick();
		// Five taps here leave the count at 5, as the x5 line and the later minus to 4 both show.
		assertTrue(Host.runUntil(() -> cartLines(server, "12002").equals(List.of(JEANS + "/2 x5")), 10000));
		forgetLastClick();
		jeans.findViewById(R.id.plusAndMinusMinus).performClick();
		assertEquals(4, ((com.qq.buy.common.ui.PlusAndMinus) jeans.findViewById(R.id.plusAndMinus)).getText());
		jeans.findViewById(R.id.addCart).performClick();
		// Adding 4 on top of the 5 already in the cart is refused for stock, and the line stays at
		// x5.
		assertTrue(Host.runUntil(() -> "库存不足".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(List.of(JEANS + "/2 x5"), cartLines(server, "12002"));

		jeans.findViewById(R.id.comment).performClick();
		assertEquals("评论数为0", ShadowToast.getTextOfLatestToast());
		assertEquals(null, next(jeans));
	}

	/** A SKU without stock entries still parses (it counts as out of stock) instead of failing the whole item. */
	@Test
	public void skuWithoutStockStillParses() throws Exception {
		com.qq.buy.goods.json.GoodsDetailsJsonResult r = new com.qq.buy.goods.json.GoodsDetailsJsonResult();
		r.setJsonObj(new JSONObject("{\"errCode\":0,\"data\":{\"SpuPo\":{\"spuId\":\"s\",\"viewSkuPo\":["
				+ "{\"skuId\":\"7\",\"skuReferPrice\":\"900\",\"viewStockPo\":[{\"stockPrice\":\"800\",\"stockRealNum\":3}]},"
				+ "{\"skuId\":\"8\",\"skuReferPrice\":\"900\"}]}}}"));
		// SKU "8" has no viewStockPo; parsing still succeeds, keeps both SKUs and makes SKU 8
		// current with an empty stock list, which existStock reports as out of stock.
		assertTrue(r.parseJsonObj("8"));
		assertEquals(2, r.skuPos.size());
		assertEquals(3, r.skuPos.get(0).stocks.get(0).realNum);
		assertTrue(r.currentViewSkuPo.stocks.isEmpty());
		assertFalse(com.qq.buy.goods.po.GoodConstant.existStock(r.currentViewSkuPo));
	}
}
