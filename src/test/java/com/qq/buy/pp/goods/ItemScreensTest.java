/*
 * Each test opens the item page with openItem, which waits for the item's title, and taps a row by
 * its shown text. The test then takes the intent the tap started from the Robolectric shadow and
 * checks its extras. Where a screen follows, it starts that intent with Host.start and checks what
 * the screen shows. The items, comments and shops come from the shop server's data that
 * TestSupport provides.
 */
package com.qq.buy.pp.goods;

import static com.qq.buy.pp.goods.Items.openItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.host.Host;
import com.qq.buy.pp.shop.ShopActivity;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** The screens the item page's rows open: comments, picture-and-text detail, properties, shop. */
@RunWith(RobolectricTestRunner.class)
public class ItemScreensTest extends TestSupport {

	/** The comment row shows the first comment and the count; it opens all comments, newest first. */
	@Test
	public void commentsRowOpensTheComments() {
		V2GoodsDetailActivity page = openItem(PHONE, "智能手机 4G 双卡");
		// openItem waits only for the title, so the comment count is waited for on its own before
		// the row is tapped.
		waitText(page, "评价(2)");
		assertTrue(Host.visibleText(page).containsAll(List.of("阿明", "运行流畅")));
		tap(page, "评价(2)");
		// getNextStartedActivity takes the intent the tap started; the seller's number travels as
		// a string extra, not a long.
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(PHONE, next.getStringExtra("itemCode"));
		assertEquals("20002", next.getStringExtra("sellerUin"));
		Activity comments = Host.start(next);
		// The comments screen loads on its own, so its header count is awaited before any text is
		// read.
		waitText(comments, "2人参与评论");
		List<String> text = Host.visibleText(comments);
		// Newest first is checked by order alone: the first commenter's name must come before the
		// second's in the visible text.
		assertTrue(text.toString(), text.indexOf("阿明") < text.indexOf("Lily"));
		assertTrue(text.toString(), text.containsAll(List.of("运行流畅", "发货快", "2025-12-14 16:13")));
	}

	/** Without comments the row says so and opens nothing. */
	@Test
	public void noCommentsOpensNothing() {
		V2GoodsDetailActivity page = openItem(JEANS, "休闲牛仔裤");
		waitText(page, "评价(0)");
		tap(page, "评价(0)");
		// The toast is read straight after the tap, with no wait.
		assertEquals("评论为空", String.valueOf(ShadowToast.getTextOfLatestToast()));
		// A null here shows that the tap started no screen.
		assertNull(shadowOf(page).getNextStartedActivity());
	}

	/** Detail shows the item's picture-and-text page; properties list the code and the attributes. */
	@Test
	public void detailAndPropertiesRows() {
		V2GoodsDetailActivity page = openItem(TSHIRT, "纯棉圆领短袖T恤");
		tap(page, "图文详情");
		Activity detail = Host.start(shadowOf(page).getNextStartedActivity());
		WebView web = (WebView) detail.findViewById(R.id.detailsWebView);
		// The detail screen fills its WebView with loadDataWithBaseURL; the shadow records the
		// last such call, which is polled for up to 5000 ms.
		assertTrue(Host.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000));
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The HTML must hold both the title paragraph and the second picture's file name.
		assertTrue(html, html.contains("<p>纯棉圆领短袖T恤</p>") && html.contains("tshirt_2.png"));

		// The item page still answers taps after the detail screen started, and each tap's intent
		// is taken in turn from the shadow.
		tap(page, "商品属性");
		Activity props = Host.start(shadowOf(page).getNextStartedActivity());
		// subList(1, 4) skips the first visible text and takes the next three lines; an
		// attribute's values are joined by commas.
		assertEquals(List.of("商家编码：432342DA", "颜色：白色,黑色", "尺码：M,L"), Host.visibleText(props).subList(1, 4));
	}

	/** The shop row opens the seller's shop. */
	@Test
	public void shopRowOpensTheShop() {
		V2GoodsDetailActivity page = openItem(NUTS, "进口坚果礼盒");
		waitText(page, "美食特产店");
		tap(page, "美食特产店");
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), next.getComponent().getClassName());
		// The shop is opened by the seller's number, given as a string under shop_id.
		assertEquals("20003", next.getStringExtra("shop_id"));
	}
}
