/*
 * Opens the developer test screen by its Intent, presses its buttons by their visible labels and
 * checks each screen they start: the native message screen, three web screens and a list layout.
 * press clicks a label and then starts the Intent the click queued, so every check runs on a live
 * screen. A second test checks the super member intro's four offers and that its top bar button
 * asks for the recharge screen.
 */
package com.qq.buy.test;

import static com.qq.buy.TestSupport.next;
import static com.qq.buy.TestSupport.textView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.qq.buy.R;
import com.qq.buy.host.Host;
import com.qq.buy.recharge.SubChargeActivity;
import com.qq.buy.superqq.SuperqqIntrActivity;
import com.qq.buy.web.WebKitActivity;

/** The developer test screens (opened by their Intents; nothing in the app routes to them) and the super member intro. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {

	/**
	 * The asset page the H5 buttons load; the plain H5 screen also shows it prefixed by "0", which
	 * the visible-text check below expects.
	 */
	private static final String ASSET_PAGE = "file:///android_asset/test/qianlonchenTest.html";

	/** Taps the button showing this text; its onClick attribute names the handler. */
	private static Activity press(Activity a, String label) {
		// next takes the Intent the click queued, and Host.start runs it as a real screen.
		textView(a, label).performClick();
		return Host.start(next(a));
	}

	/**
	 * The last URL the WebView was asked to load, read from its shadow, so no page has to render.
	 */
	private static String loaded(Activity a, int webView) {
		return shadowOf((WebView) a.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void testScreensOpenOneAnother() {
		QianlonchenActivityTest t = Host.start(new Intent(RuntimeEnvironment.getApplication(), QianlonchenActivityTest.class));
		EditText edit = (EditText) t.findViewById(R.id.editText1);
		// its request to the ad host (a placeholder host here) fails like an unreachable server; the task still
		// ends and shows the null response
		assertTrue(Host.runUntil(() -> "异步操作执行结束:null".equals(edit.getText().toString()), 20000));
		// The callback toast arrives after the task's end, so it gets its own shorter wait.
		assertTrue(Host.runUntil(() -> "回调完成[10]".equals(ShadowToast.getTextOfLatestToast()), 5000));

		// The typed text is what the native page must receive as its extra.
		edit.setText("你好");
		Activity msg = press(t, "原生页面");
		assertEquals(QianlonchenActivityTestShowMsg.class, msg.getClass());
		assertEquals("你好", msg.getIntent().getStringExtra(QianlonchenActivityTest.EXTRA_MESSAGE));
		assertEquals("界面加载完成", ShadowToast.getTextOfLatestToast());

		Activity h5 = press(t, "H5页面");
		assertTrue(Host.visibleText(h5).contains("0" + ASSET_PAGE));
		assertEquals(ASSET_PAGE, loaded(h5, R.id.webview));
		Activity shop = press(t, "拍拍");
		// The shop page hides its top bar and loads the mall's mobile address.
		assertFalse(shop.findViewById(R.id.topbar).isShown());
		assertEquals("http://m.mall.example", loaded(shop, R.id.webview));

		WebKitActivity web = (WebKitActivity) press(t, "H5页面1");
		assertEquals(ASSET_PAGE, loaded(web, R.id.webView));
		assertTrue(web.findViewById(R.id.web_navigator).isShown());
		// The navigator shows, and back is disabled on this first loaded page.
		assertFalse(web.findViewById(R.id.back_btn).isEnabled());

		Activity layout = press(t, "布局");
		// The layout button marks its Intent with comdys_type 1; the default 0 would show that the
		// extra is missing.
		assertEquals(1, layout.getIntent().getIntExtra("comdys_type", 0));
		ListView list = (ListView) layout.findViewById(R.id.listview);
		// ten rows between the two headers and the two footers
		assertEquals(14, list.getAdapter().getCount());
		// Index 2 is the first data row, right after the two headers.
		assertEquals("item 0", list.getAdapter().getItem(2));
	}

	@Test
	public void superMemberIntroListsFourOffersAndOpensRecharge() {
		SuperqqIntrActivity intro = Host.start(new Intent(RuntimeEnvironment.getApplication(), SuperqqIntrActivity.class));
		assertTrue(Host.visibleText(intro).containsAll(java.util.List.of("超Q充话费，您可独享：", "超Q充Q币，您可独享：",
				"超Q充网游，您可独享：", "超Q买电影票，您可独享：")));
		intro.findViewById(R.id.v2_top_bar_do_btn).performClick();
		// Only the queued Intent's component is checked; the recharge screen itself is not
		// started.
		assertEquals(SubChargeActivity.class.getName(), next(intro).getComponent().getClassName());
	}
}
