package com.qq.buy.pp.cart;

import static com.qq.buy.pp.dealfromcart.Orders.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderActivity;
import com.qq.buy.pp.dealfromcart.PPCartMakeOrderV2Activity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** The cart tab: list, quantities, remove, favourites, selection and checkout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CartTest extends TestSupport {

	/** The cart tab as the bottom bar opens it, once the cart has loaded. */
	static PPCartActivity openCart(String waitFor) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PPCartActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PPCartActivity cart = Host.start(i);
		waitText(cart, waitFor);
		return cart;
	}

	/** Clicks the view with this id in the list row that shows the text. */
	static void clickInRow(Activity a, String text, int id) {
		View v = textView(a, text);
		while (v.findViewById(id) == null) {
			v = (View) v.getParent();
		}
		v.findViewById(id).performClick();
	}

	/** Job: the user's lines by shop, problem lines apart; select all totals them; checkout hands them on. */
	@Test
	public void listsSelectsAllAndChecksOut() throws Exception {
		signIn("10021");
		addLine(server, "10021", TSHIRT, "1", 2);
		addLine(server, "10021", PHONE, "1", 1);
		addLine(server, "10021", TEA, "1", 1);
		PPCartActivity cart = openCart("时尚服饰店");
		assertTrue(shows(cart, "数码专营店") && shows(cart, "以下商品暂时无法购买") && shows(cart, "有机绿茶 250g"));
		tap(cart, "全选");
		waitText(cart, "全不选");
		assertTrue(shows(cart, "￥977.00")); // 2 × 39.00 + 899.00; the problem line is not counted
		tap(cart, "结算");
		Intent next = shadowOf(cart).getNextStartedActivity();
		assertEquals(PPCartMakeOrderV2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals(TSHIRT + "$颜色:白色|尺码:M$2~" + PHONE + "$颜色:银色$1~", next.getStringExtra("item_list_str"));
		assertEquals(3, next.getIntExtra("comdys_type", 0)); // one line with, one without cash on delivery
		assertEquals(1, next.getIntExtra("order_from_type", 0));
		assertFalse(next.getBooleanExtra("is_support_wx", true));
		tap(cart, "全不选");
		waitText(cart, "全选");
		assertFalse(shows(cart, "结算"));
	}

	/** From the item page: add to cart, go to the cart, check out, place the order. */
	@Test
	public void fromTheItemPageToAnOrder() throws Exception {
		signIn("10027");
		addAddress(server, "10027", 3);
		Intent item = new Intent(RuntimeEnvironment.getApplication(), V2GoodsDetailActivity.class).putExtra("itemCode", TSHIRT);
		V2GoodsDetailActivity page = Host.start(item);
		waitText(page, "纯棉圆领短袖T恤");
		pause(); // the page's guard against double taps
		page.findViewById(R.id.addCart).performClick();
		AlertDialog added = waitAlert(RuntimeEnvironment.getApplication().getString(R.string.g_add_cart_success));
		added.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.runUntil(() -> shadowOf(page).peekNextStartedActivity() != null, 5000));
		PPCartActivity cart = (PPCartActivity) Host.startNext(page);
		waitText(cart, "时尚服饰店");
		tap(cart, "全选");
		tap(cart, "结算");
		PPCartMakeOrderV2Activity confirm = (PPCartMakeOrderV2Activity) Host.startNext(cart);
		waitText(confirm, "张三  13800138000");
		pause(); // the double-tap guard, shared with the item page
		tap(confirm, "在线支付");
		// the server makes the deal, then takes its lines out of the cart
		assertTrue(Host.runUntil(() -> !deals(server, "10027").isEmpty() && cart(server, "10027").isEmpty(), 10000));
		assertEquals(TSHIRT, deals(server, "10027").get(0).getJSONArray("itemList").getJSONObject(0).getString("itemCode"));
	}

	/** Checkout: a shop's own checkbox selects its lines; WX support and the old screen by funProperty. */
	@Test
	public void checkoutHandsOnWxSupportAndHonoursTheOldScreenSwitch() throws Exception {
		signIn("10022");
		addLine(server, "10022", EARPHONE, "1", 1);
		addLine(server, "10022", TSHIRT, "1", 1);
		PPCartActivity cart = openCart("数码专营店");
		clickInRow(cart, "数码专营店", R.id.checkbox_shop);
		waitText(cart, "￥129.00");
		tap(cart, "结算");
		Intent next = shadowOf(cart).getNextStartedActivity();
		assertEquals(EARPHONE + "$颜色:白色$1~", next.getStringExtra("item_list_str"));
		assertTrue(next.getBooleanExtra("is_support_wx", false));
		assertEquals(1, next.getIntExtra("comdys_type", 0));

		((App) RuntimeEnvironment.getApplication()).setFunProperty("0001"); // as user info hands it to 10001
		tap(cart, "结算");
		assertEquals(PPCartMakeOrderActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
	}

	/** Quantity: the dialog keeps 1..stock and the server's cart takes the new number. */
	@Test
	public void changesQuantityWithinStock() throws Exception {
		signIn("10023");
		addLine(server, "10023", JEANS, "2", 4); // stock 5
		PPCartActivity cart = openCart("休闲牛仔裤");
		tap(cart, "4");
		AlertDialog d = shownAlert();
		d.findViewById(R.id.plus_btn).performClick();
		d.findViewById(R.id.plus_btn).performClick();
		assertEquals("本商品仅剩5件", ShadowToast.getTextOfLatestToast());
		assertEquals("5", ((TextView) d.findViewById(R.id.modified_cmdy_num)).getText().toString());
		assertEquals("￥495.00", ((TextView) d.findViewById(R.id.modified_cmdy_price)).getText().toString());
		d.findViewById(R.id.ok).performClick();
		waitText(cart, "5");
		assertEquals(5, cart(server, "10023").get(0).optInt("num"));

		tap(cart, "5");
		for (int i = 0; i < 5; i++) {
			d.findViewById(R.id.minus_btn).performClick();
		}
		assertEquals("数量不能设置为0件", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.cancel).performClick();
		assertEquals(5, cart(server, "10023").get(0).optInt("num"));
	}

	/** A line above its stock is set down to the stock by itself after loading. */
	@Test
	public void bringsALineAboveStockDownToIt() throws Exception {
		signIn("10024");
		addLine(server, "10024", JEANS, "2", 7);
		openCart("休闲牛仔裤");
		assertTrue(Host.runUntil(() -> cart(server, "10024").get(0).optInt("num") == 5, 10000));
		assertTrue(ShadowToast.showedToast("购买数量有误"));
	}

	/** Remove after the confirm dialog, problem lines too; favourites take the buyable selection. */
	@Test
	public void removesAndFavouritesSelectedLines() throws Exception {
		signIn("10025");
		addLine(server, "10025", TSHIRT, "1", 1);
		addLine(server, "10025", TEA, "1", 1);
		PPCartActivity cart = openCart("有机绿茶 250g");
		clickInRow(cart, "纯棉圆领短袖T恤", R.id.checkbox_cmdy);
		tap(cart, "收藏");
		assertTrue(Host.runUntil(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(server.store.<java.util.List<String>>user("10025", "favItems", java.util.ArrayList::new).contains(TSHIRT));

		clickInRow(cart, "纯棉圆领短袖T恤", R.id.checkbox_cmdy);
		clickInRow(cart, "有机绿茶 250g", R.id.checkbox_cmdy);
		tap(cart, "删除");
		AlertDialog confirm = shownAlert();
		assertEquals("确定删除所选商品吗？", message(confirm));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(() -> !shows(cart, "有机绿茶 250g"), 10000));
		assertEquals(1, cart(server, "10025").size());
		assertEquals(TSHIRT, cart(server, "10025").get(0).optString("itemCode"));
	}

	/** Logged out: the login prompt, and giving up the login closes the cart. */
	@Test
	public void loggedOutAsksForLogin() {
		App.uk = "";
		PPCartActivity cart = openCart("您还未登录");
		tap(cart, "点击登录");
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(cart).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(115, login.requestCode);
		shadowOf(cart).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertTrue(cart.isFinishing());
	}

	/** An empty cart offers "go buy", which opens the categories. */
	@Test
	public void emptyCartOffersGoBuy() {
		signIn("10026");
		PPCartActivity cart = openCart("购物车还是空的");
		tap(cart, "去逛逛");
		Intent next = shadowOf(cart).getNextStartedActivity();
		assertEquals(NewCategoryListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
