package com.qq.buy.goods;

import static com.qq.buy.goods.OldItems.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.common.ui.ScrollToRefreshListView;
import com.qq.buy.host.Host;
import com.qq.buy.login.LoginActivity;
import com.qq.buy.pp.cart.PPCartActivity;

/** The old item page's screens: picture-and-text detail, properties, comments, packages and a package's item. */
@RunWith(RobolectricTestRunner.class)
public class OldItemScreensTest extends TestSupport {

	/** The detail row opens the sections as HTML; a link to another item opens that item's page. */
	@Test
	public void pictureAndTextDetail() throws Exception {
		App.uk = "";
		GoodsDetailsActivity page = open(PHONE, "智能手机 4G 双卡").get();
		page.findViewById(R.id.details).performClick();
		GoodsDetailsDetailsActivity detail = Host.start(next(page));
		WebView web = (WebView) detail.findViewById(R.id.detailsWebView);
		ShadowWebView shadow = shadowOf(web);
		assertTrue(Host.runUntil(() -> shadow.getLastLoadDataWithBaseURL() != null, 10000));
		String html = shadow.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>详情说明</h3><p>智能手机 4G 双卡</p>") && html.contains("<h3>保修条款</h3>整机保修一年")
				&& html.contains("<h3>备注</h3>暂无相关说明"));
		assertTrue(html, html.contains("onclick='alert(this.href);return false;' href=\"http://item.buy.qq.com/item/" + NUTS + ".html\""));

		// The WebView runs the rewritten link's alert; the page hands it to the app.
		Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
		JsResult result = ReflectionHelpers.callConstructor(JsResult.class, ClassParameter.from(receiver,
				Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[] { receiver }, (p, m, a) -> null)));
		shadow.getWebChromeClient().onJsAlert(web, "", "http://item.buy.qq.com/item/" + NUTS + ".html", result);
		Intent item = next(detail);
		assertEquals(GoodsDetailsActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(NUTS, item.getStringExtra("itemCode"));
		waitText(Host.start(item), "进口坚果礼盒");
	}

	/** The property row lists the spu's key attributes and the SKU's, then who provides the item. */
	@Test
	public void properties() {
		GoodsDetailsActivity page = open(PHONE, "智能手机 4G 双卡").get();
		page.findViewById(R.id.property).performClick();
		List<String> text = Host.visibleText(Host.start(next(page)));
		assertTrue(text.toString(), text.containsAll(List.of("店铺：数码专营店", "类目：手机", "颜色：银色", "*本商品及服务由数码专营店提供")));
	}

	/** The comment row opens the comments with rate and count; they come in pages until all are loaded. */
	@Test
	public void pagedComments() {
		GoodsDetailsActivity page = open(PHONE, "智能手机 4G 双卡").get();
		assertTrue(Host.runUntil(() -> Host.visibleText(page).contains("评价(12)"), 10000));
		page.findViewById(R.id.comment).performClick();
		Activity comments = Host.start(next(page));
		ScrollToRefreshListView list = (ScrollToRefreshListView) comments.findViewById(R.id.listview);
		assertTrue(Host.runUntil(() -> rows(list) == 10, 10000));
		List<String> text = Host.visibleText(comments);
		assertTrue(text.toString(), text.containsAll(List.of("83%", "共12人评价", "阿明")));
		View third = list.getAdapter().getView(2, null, list);
		assertEquals("心得：屏幕清晰\n优点：拍照好\n缺点：略重", ((TextView) third.findViewById(R.id.commentContent)).getText().toString());
		assertTrue(texts(third).toString(), texts(third).contains("掌柜回复：谢谢支持"));

		// The user scrolls to the end: the next page comes, and then there is none.
		list.onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 5, 6, 11);
		assertTrue(Host.runUntil(() -> rows(list) == 12, 10000));
		assertTrue(!list.getLatestPageInfo().isHasNexPage());
	}

	/**
	 * The package row opens the selection with the item's packages: toggling shows count, saving
	 * and total; a package's row opens its item with both prices; the add, after the login, sends
	 * the item, its gift and the chosen package once, and "去结算" goes to the cart.
	 */
	@Test
	public void packageSelectionAddsOnceAndGoesToTheCart() {
		App.uk = "";
		GoodsDetailsActivity page = open(PHONE, "智能手机 4G 双卡").get();
		waitText(page, "价值￥199.00");
		page.findViewById(R.id.packageLabelOutter).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(10, asked.requestCode);
		PackageSelectActivity select = Host.start(asked.intent);
		List<String> text = Host.visibleText(select);
		assertTrue(text.toString(), text.containsAll(List.of("智能手机 4G 双卡", "进口坚果礼盒", "￥128.00", "已选1个", "共节省￥0.00", "￥899.00")));

		ListView packages = (ListView) select.findViewById(R.id.packageListView);
		row(packages, 0).findViewById(R.id.package_select_layout).performClick();
		text = Host.visibleText(select);
		assertTrue(text.toString(), text.containsAll(List.of("已选2个", "共节省￥30.00", "￥1027.00")));

		row(packages, 0).findViewById(R.id.packageInfoOutter).performClick();
		Intent pkgItem = next(select);
		assertEquals(12800L, pkgItem.getLongExtra("collocationPrice", 0));
		PackageDetailsActivity pkgPage = Host.start(pkgItem);
		waitText(pkgPage, "进口坚果礼盒");
		text = Host.visibleText(pkgPage);
		assertEquals(text.toString(), "￥158.00", text.get(text.indexOf("单卖价：") + 1));
		assertEquals(text.toString(), "￥128.00", text.get(text.indexOf("搭配价：") + 1));

		select.findViewById(R.id.addCart).performClick();
		ShadowActivity.IntentForResult login = shadowOf(select).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertTrue("the login's result comes back", login.requestCode >= 0);
		signInFor(select, login, "12101", "secret");

		List<String> bought = List.of(EARPHONE + "/1 x1 @0", PHONE + "/1 x1", NUTS + "/1 x1 @12800");
		assertTrue(Host.runUntil(() -> cartLines(server, "12101").equals(bought), 10000));
		assertTrue(Host.runUntil(() -> "去结算".equals(negative().getText().toString()), 5000));
		shadowOf(select).clearNextStartedActivities();
		negative().performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(PPCartActivity.class.getName(), next(select).getComponent().getClassName());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		// The item page gets the selection's OK and adds nothing more.
		shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, null);
		Host.runUntil(() -> false, 1500);
		assertEquals(bought, cartLines(server, "12101"));
	}

	/** "完成" hands the chosen packages back to the item page, whose own add sends them with the gift. */
	@Test
	public void doneReturnsTheChoiceToTheItemPage() {
		signIn("12102");
		GoodsDetailsActivity page = open(PHONE, "智能手机 4G 双卡").get();
		waitText(page, "价值￥199.00");
		page.findViewById(R.id.packageLabelOutter).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		PackageSelectActivity select = Host.start(asked.intent);
		row((ListView) select.findViewById(R.id.packageListView), 1).findViewById(R.id.package_select_layout).performClick();
		select.findViewById(R.id.v2_top_bar_do_btn).performClick();
		assertTrue(select.isFinishing());
		shadowOf(page).receiveResult(asked.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertNotNull(textView(page.findViewById(R.id.goodsDetailsCollocation), "休闲牛仔裤"));

		page.findViewById(R.id.addCart).performClick();
		assertTrue(Host.runUntil(() -> cartLines(server, "12102")
				.equals(List.of(EARPHONE + "/1 x1 @0", JEANS + "/1 x1 @8400", PHONE + "/1 x1")), 10000));
	}

	/** The negative button of the dialog shown last. */
	private static android.widget.Button negative() {
		android.widget.Button none = new android.widget.Button(org.robolectric.RuntimeEnvironment.getApplication());
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing() || ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE) == null) {
			return none;
		}
		return ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE);
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
