package com.qq.buy.pp.goods;

import static com.qq.buy.pp.goods.Items.openItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.common.ui.SpinnerPlus;
import com.qq.buy.host.AppStart;
import com.qq.buy.host.Host;
import com.qq.buy.lbs.LbsLocation;
import com.qq.buy.lbs.LbsStorageUtils;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.pp.deal.Order;
import com.qq.buy.pp.deal.PPDealConfirmActivity;
import com.qq.buy.splash.SplashActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** The item page (V2GoodsDetailActivity on PPGoodsSubActivity) against the shop server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ItemPageTest extends TestSupport {

	@Before
	public void loggedOut() {
		App.uk = "";
	}

	/** Home, then an item: title, price, shipping by the seller's template, the shop and the comment count. */
	@Test
	public void itemFromHomeShowsItsDetails() {
		guideSeen();
		Activity home = AppStart.handOver(Host.launch(SplashActivity.class));
		waitText(home, "进口坚果礼盒");
		tap(home, "进口坚果礼盒");
		Activity page = Host.startNext(home);
		assertEquals(V2GoodsDetailActivity.class, page.getClass());
		waitText(page, "美食特产店");
		List<String> text = Host.visibleText(page);
		assertTrue(text.toString(), text.containsAll(List.of("进口坚果礼盒", "￥158.00", "规格", "1kg", "剩余60件", "上海市 送至", "评价(0)")));
		// the province from the location stand-in (广东) has its own rule in the seller's template
		assertTrue(text.toString(), text.containsAll(List.of("广东", "快递:￥10.00")));
	}

	/** A SKU choice sets price and stock; a sold-out SKU leaves only a disabled cart button; the stepper stops at stock. */
	@Test
	public void skuChoiceSetsPriceStockAndQuantity() {
		V2GoodsDetailActivity page = openItem(TSHIRT, "纯棉圆领短袖T恤");
		// the first SKU with stock is chosen
		assertTrue(Host.visibleText(page).containsAll(List.of("￥39.00", "剩余30件")));
		tap(page, "黑色");
		tap(page, "L");
		assertTrue(Host.visibleText(page).toString(), Host.visibleText(page).containsAll(List.of("￥42.00", "剩余0件")));
		assertEquals(View.GONE, page.findViewById(R.id.imBuy).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.addCart).getVisibility());
		pause();
		page.findViewById(R.id.addCart).performClick();
		assertNull(shadowOf(page).getNextStartedActivity());
		tap(page, "白色");
		tap(page, "M");
		assertEquals(View.VISIBLE, page.findViewById(R.id.imBuy).getVisibility());
		for (int i = 0; i < 35; i++) {
			page.findViewById(R.id.plusAndMinusPlus).performClick();
		}
		assertEquals(30, page.goodsDetailsSku.getNum());
	}

	/** The province comes from the saved choice, then the location; the fee follows its rule and the quantity. */
	@Test
	public void provinceChoosesTheShippingRule() {
		Context app = RuntimeEnvironment.getApplication();
		LbsLocation here = new LbsLocation();
		here.region = "广东省";
		LbsStorageUtils.writeToSp(app, here);
		V2GoodsDetailActivity page = openItem(JEANS, "休闲牛仔裤");
		// the seller is in Guangdong too: its same-city rule
		waitText(page, "平邮:￥5.00 快递:￥8.00 EMS:￥15.00");
		page.findViewById(R.id.plusAndMinusPlus).performClick();
		waitText(page, "平邮:￥7.00 快递:￥11.00 EMS:￥20.00");
		// choosing Shanghai keeps the choice, which wins over the location next time
		page.findViewById(R.id.spinnerBg).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		String[] names = ((SpinnerPlus) page.findViewById(R.id.provinceSpinner)).getData();
		shadowOf(choose).clickOnItem(Arrays.asList(names).indexOf("上海"));
		waitText(page, "平邮:￥15.00 快递:￥20.00 EMS:￥30.00");
		page = openItem(JEANS, "休闲牛仔裤");
		waitText(page, "平邮:￥10.00 快递:￥15.00 EMS:￥20.00");
	}

	/** With no saved choice and no location, the province of the latest used address; else the default rule. */
	@Test
	public void provinceFromTheLatestAddress() throws Exception {
		V2GoodsDetailActivity page = openItem(JEANS, "休闲牛仔裤");
		waitText(page, "平邮:￥12.00 快递:￥18.00 EMS:￥25.00");
		signIn("10026");
		List<JSONObject> addrs = server.store.user("10026", "addresses", java.util.ArrayList::new);
		addrs.add(new JSONObject().put("addressId", 1).put("name", "王").put("address", "人民路1号").put("regionId", "110101").put("lastUsedTime", "2025-01-01 10:00:00"));
		addrs.add(new JSONObject().put("addressId", 2).put("name", "王").put("address", "南京路2号").put("regionId", "310101").put("lastUsedTime", "2025-06-01 10:00:00"));
		page = openItem(JEANS, "休闲牛仔裤");
		waitText(page, "平邮:￥10.00 快递:￥15.00 EMS:￥20.00");
		assertTrue(Host.visibleText(page).contains("上海"));
	}

	/** Add to cart puts the line into the user's cart on the server; more than the stock gets the server's message. */
	@Test
	public void addToCartPutsTheLineIntoTheServerCart() {
		signIn("10021");
		V2GoodsDetailActivity page = openItem(TSHIRT, "纯棉圆领短袖T恤");
		pause();
		page.findViewById(R.id.addCart).performClick();
		assertTrue(Host.runUntil(() -> cart(server, "10021").size() == 1, 5000));
		JSONObject line = cart(server, "10021").get(0);
		assertEquals(TSHIRT, line.optString("itemCode"));
		assertEquals("1", line.optString("skuId"));
		assertEquals(1, line.optInt("num"));
		// the "added" dialog: keep shopping, or go to the cart
		assertTrue(Host.runUntil(() -> shownAlert(app().getString(R.string.g_add_cart_success)) != null, 3000));
		shownAlert(app().getString(R.string.g_add_cart_success)).dismiss();
		for (int i = 0; i < 29; i++) {
			page.findViewById(R.id.plusAndMinusPlus).performClick();
		}
		pause();
		page.findViewById(R.id.addCart).performClick();
		assertTrue(Host.runUntil(() -> "库存不足".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		assertEquals(1, cart(server, "10021").get(0).optInt("num"));
	}

	/** Logged out, add to cart signs in first, then adds. */
	@Test
	public void addToCartLoggedOutSignsInFirst() {
		V2GoodsDetailActivity page = openItem(PHONE, "智能手机 4G 双卡");
		pause();
		page.findViewById(R.id.addCart).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), asked.intent.getComponent().getClassName());
		signInFor(page, asked, "10022", "pw");
		assertTrue(Host.runUntil(() -> cart(server, "10022").size() == 1, 5000));
		assertEquals(PHONE, cart(server, "10022").get(0).optString("itemCode"));
	}

	/** A failed call is no success: no "added" dialog, the network message instead. */
	@Test
	public void addToCartWithoutAnAnswerIsNoSuccess() {
		signIn("10023");
		V2GoodsDetailActivity page = openItem(TSHIRT, "纯棉圆领短袖T恤");
		withServerUnreachable(() -> {
			pause();
			page.findViewById(R.id.addCart).performClick();
			assertTrue(Host.runUntil(() -> app().getString(R.string.network_timeout).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		});
		assertNull(shownAlert(app().getString(R.string.g_add_cart_success)));
		assertTrue(cart(server, "10023").isEmpty());
	}

	/** Buy now on a fixed-price item opens the confirm screen with the one-deal order it accepts. */
	@Test
	public void buyNowOpensTheConfirmScreenWithTheOrder() {
		signIn("10024");
		V2GoodsDetailActivity page = openItem(TSHIRT, "纯棉圆领短袖T恤");
		page.findViewById(R.id.plusAndMinusPlus).performClick();
		pause();
		page.findViewById(R.id.imBuy).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(PPDealConfirmActivity.class.getName(), next.getComponent().getClassName());
		Order order = (Order) next.getExtras().getSerializable("order");
		assertEquals(TSHIRT, order.itemCode);
		assertEquals("颜色:白色|尺码:M", order.saleAttr);
		assertEquals(2, order.itemNum);
		assertEquals(20001L, order.sellerUin);
		assertTrue(order.isSupportCod);
		assertFalse(order.isSupportWX);
		assertEquals(7800, order.pporder.dealList.get(0).cmdyList.get(0).totalPrice);
		Activity confirm = Host.start(next);
		assertFalse(confirm.isFinishing());
		waitText(confirm, "纯棉圆领短袖T恤");
	}

	/** Favourite adds the item to the user's favourites on the server; a second time says it is there. */
	@Test
	public void favouriteAddsTheItem() {
		signIn("10025");
		V2GoodsDetailActivity page = openItem(PHONE, "智能手机 4G 双卡");
		pause();
		page.findViewById(R.id.favoriteFun).performClick();
		assertTrue(Host.runUntil(() -> app().getString(R.string.add_fav_good_succ).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		List<String> favs = server.store.user("10025", "favItems", java.util.ArrayList::new);
		assertEquals(List.of(PHONE), favs);
		pause();
		page.findViewById(R.id.favoriteFun).performClick();
		assertTrue(Host.runUntil(() -> app().getString(R.string.add_fav_good_already).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		assertEquals(1, favs.size());
	}

	/** A tap on the shown picture opens it full screen, with a page per picture. */
	@Test
	public void pictureTapShowsThemFullScreen() {
		V2GoodsDetailActivity page = openItem(PHONE, "智能手机 4G 双卡");
		android.widget.Gallery gallery = (android.widget.Gallery) page.findViewById(R.id.tGallery);
		assertEquals(3, gallery.getAdapter().getCount());
		gallery.performItemClick(gallery.getChildAt(0), 0, 0);
		android.app.Dialog pics = ShadowDialog.getLatestDialog();
		assertTrue(pics.isShowing());
		assertNotNull(pics.findViewById(R.id.showGallery));
		assertEquals(3, ((android.widget.Gallery) pics.findViewById(R.id.showGallery)).getAdapter().getCount());
		pics.findViewById(R.id.back).performClick();
		assertFalse(pics.isShowing());
	}

	/** A code that is not an item code closes the page; an unknown item shows the timeout message. */
	@Test
	public void badOrUnknownItemCode() {
		Intent i = new Intent(app(), V2GoodsDetailActivity.class);
		i.putExtra("itemCode", "not-a-code");
		assertTrue(Host.<Activity>start(i).isFinishing());
		i.putExtra("itemCode", "0123456789ABCDEF0123456789ABCDEF");
		Activity page = Host.start(i);
		assertTrue(Host.runUntil(() -> app().getString(R.string.network_timeout).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
		assertFalse(page.isFinishing());
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
