/*
 * Tests topic pages reached through V2CommonJumpUtils jump strings. A topic loads its template
 * from the test server and shows its modules, and its tabs load their own topics. A cached copy
 * covers offline and server-down starts. The retry screens and the "please update" screen then
 * restart or check as expected. jump() makes a bare activity, gives it the jump string and starts
 * the Intent that produced, so each test gets the screen a real jump opens. Tests that stop the
 * server or take the network offline restore it before they end.
 */
package com.qq.buy.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.cache.LocalFileCache;
import com.qq.buy.common.NetworkFailActivity;
import com.qq.buy.common.NetworkUnavailableActivity;
import com.qq.buy.host.Host;
import com.qq.buy.main.ShadowManagedDialogs;
import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.pp.search.PPSearchResultActivity;
import com.qq.buy.server.ShopServer;
import com.qq.buy.v2.common.model.V2CommonJumpUtils;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** Topic pages (NavigationActivity), the "please update" fallback and the network retry screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class TopicPageTest extends TestSupport {

	/** The screen a jump string opens from some screen, started. */
	private static Activity jump(String jump) {
		// A plain activity, taken through setup, serves as the origin any jump can start from.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		V2CommonJumpUtils.goActivity(from, jump);
		Intent next = next(from);
		// The jump string serves as the failure text when no Intent was started.
		assertNotNull(jump, next);
		return Host.start(next);
	}

	@Test
	public void topicShowsEachModuleOfItsTemplateAndItsTabsLoadTheirOwnTopics() {
		NavigationActivity topic = (NavigationActivity) jump("topic?topicId=1.100200");
		assertTrue(Host.runUntil(() -> textView(topic, "纯棉圆领短袖T恤") != null, 20000));
		List<String> shown = Host.visibleText(topic);
		// Each comment names the template module a group of texts comes from. All of them must be
		// visible at the same time.
		assertTrue(shown.toString(), shown.containsAll(List.of(
				"冬季专场", // the reply's title in the tool bar
				"冬季上新", "看上装", // 100 title
				"全场满99元包邮", // 105 rich text
				"T恤", "牛仔裤", "手机", "耳机", "坚果", // 106 keywords, two rows
				"年货节", "12月20日~12月31日", // 107 market
				"智能手机 4G 双卡", "蓝牙耳机", "￥899.00", "￥129.00", // 109 items from the catalogue
				"坚果礼盒", "￥158.00", "￥68.00", // 104 waterfall
				"分类精选", "上装", "下装"))); // 108 tabs, the first one's topic loaded below
		// 101, 102, 103 pictures: loaded from the server once the page came in
		ViewGroup container = (ViewGroup) topic.findViewById(R.id.nav_view_container);
		// The server pictures of modules 101, 102 and 103 load after the page does, so the test
		// polls until at least 6 have arrived.
		assertTrue(Host.runUntil(() -> serverPictures(container) >= 6, 10000));

		// the second tab loads its own topic
		tap(topic, "下装");
		assertTrue(Host.runUntil(() -> textView(topic, "休闲牛仔裤") != null, 10000));
		// The first tab's item disappears once the second tab's topic loads, so tab content is
		// replaced rather than added.
		assertNull(textView(topic, "纯棉圆领短袖T恤"));

		// a keyword, a picture and an item open their targets
		tap(topic, "耳机");
		Intent search = next(topic);
		assertEquals(PPSearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("耳机", ((PPSearchCondition) search.getSerializableExtra("pp_search_condition")).getKeyword());
		tap(topic, "蓝牙耳机");
		Intent item = next(topic);
		assertEquals(V2GoodsDetailActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("69155F01C097037C8E73B5E822B4E79B", item.getStringExtra("itemCode"));
	}

	/** Image views showing a picture of the server (a 32 px square) in place of the loading image. */
	private static int serverPictures(View v) {
		// An image view counts as 1 only when it holds a BitmapDrawable with a bitmap 32 px wide;
		// any other drawable counts 0.
		if (v instanceof ImageView) {
			Drawable d = ((ImageView) v).getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
					&& ((BitmapDrawable) d).getBitmap().getWidth() == 32 ? 1 : 0;
		}
		int n = 0;
		// The instanceof test in the loop condition ends the loop at once for views that are not
		// groups, so they count 0. Groups add up their children recursively.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			n += serverPictures(((ViewGroup) v).getChildAt(i));
		}
		return n;
	}

	@Test
	public void topicFallsBackToItsCachedCopy() throws Exception {
		// a device with its SD card in: the cache lives there
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The cache key is the template server URL plus template.xhtml?tid=topic id, the same form
		// the offline test deletes.
		String key = App.getApp().getEnv().getPpTemplateServerUrl() + "template.xhtml?tid=1.100202";
		Activity first = jump("topic?topicId=1.100202");
		// The test waits until the page shows the item and the cached JSON also holds it, so the
		// later offline starts have a copy to use.
		assertTrue(Host.runUntil(() -> textView(first, "休闲牛仔裤") != null && LocalFileCache.getJsonStr(key) != null
				&& LocalFileCache.getJsonStr(key).contains("休闲牛仔裤"), 20000));
		// no connection: the page opens on its cached copy instead of the retry screen
		setOnline(false);
		Activity offline = jump("topic?topicId=1.100202");
		assertFalse(offline.isFinishing());
		// No Intent was started, so the retry screen was not opened.
		assertNull(next(offline));
		assertTrue(Host.runUntil(() -> textView(offline, "休闲牛仔裤") != null, 20000));
		// connected, but the server is gone: the cached copy is shown
		setOnline(true);
		// The shared server is stopped while the network stays up. The finally block starts a new
		// one and assigns it to server, so later steps and tests have one.
		server.stop();
		try {
			Activity serverDown = jump("topic?topicId=1.100202");
			assertTrue(Host.runUntil(() -> textView(serverDown, "休闲牛仔裤") != null, 20000));
		} finally {
			server = ShopServer.start();
		}
	}

	@Test
	public void offlineWithoutCacheTheRetryScreenRestartsTheTopic() {
		// The cached copy is removed first, so going offline leaves the page nothing to show.
		LocalFileCache.delete(App.getApp().getEnv().getPpTemplateServerUrl() + "template.xhtml?tid=1.100201");
		setOnline(false);
		Activity topic = jump("topic?topicId=1.100201");
		assertTrue(topic.isFinishing());
		Intent retry = next(topic);
		assertEquals(NetworkUnavailableActivity.class.getName(), retry.getComponent().getClassName());
		Activity unavailable = Host.start(retry);
		assertTrue(Host.visibleText(unavailable).contains("网络不可用"));

		setOnline(true);
		// Back online, refresh finishes the retry screen and starts NavigationActivity again with
		// the same topic id.
		unavailable.findViewById(R.id.refreshBtn).performClick();
		assertTrue(unavailable.isFinishing());
		Intent again = next(unavailable);
		assertEquals(NavigationActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("1.100201", again.getStringExtra("topic_id"));
		Activity reopened = Host.start(again);
		assertTrue(Host.runUntil(() -> textView(reopened, "纯棉圆领短袖T恤") != null, 20000));
	}

	@Test
	public void networkFailScreenRestartsItsSavedIntentOnly() {
		Intent saved = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class).putExtra("topic_id", "1.100200");
		// The Intent to restart travels in the "intent_intent_key" extra.
		Intent fail = new Intent(RuntimeEnvironment.getApplication(), NetworkFailActivity.class).putExtra("intent_intent_key", saved);
		Activity screen = Host.start(fail);
		screen.findViewById(R.id.refreshBtn).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("1.100200", next(screen).getStringExtra("topic_id"));

		// nothing saved: refresh does nothing
		Activity empty = Host.start(new Intent(RuntimeEnvironment.getApplication(), NetworkFailActivity.class));
		empty.findViewById(R.id.refreshBtn).performClick();
		// Without a saved Intent, refresh neither finishes the screen nor starts anything.
		assertFalse(empty.isFinishing());
		assertNull(next(empty));
	}

	@Test
	public void topicNeedsAKnownTopicId() {
		Intent none = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
		assertTrue(Host.start(none).isFinishing());
		// An id made only of a space is refused just like a missing one.
		assertTrue(Host.start(new Intent(none).putExtra("topic_id", " ")).isFinishing());

		// A well-formed but unknown id keeps the page open and only shows the error toast.
		Activity unknown = Host.start(new Intent(none).putExtra("topic_id", "9.999999"));
		assertTrue(Host.runUntil(() -> "加载出错，请稍后再试！".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertFalse(unknown.isFinishing());
	}

	@Test
	public void aJumpWithoutTargetOpensNewVersionWhoseCheckAsksTheServer() {
		// With checkActivities(true), Robolectric refuses to start activities the manifest does
		// not declare.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity fallback = jump("func?funcNameA=com.qq.buy.special.SpecialListActivity&poolId=3");
		assertEquals(NewVersionActivity.class, fallback.getClass());
		assertEquals("3", fallback.getIntent().getStringExtra("poolId"));
		// The fallback keeps the jump's poolId and is started with FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, fallback.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(Host.visibleText(fallback).contains("当前版本不支持此页面，请更新到最新版本"));

		// the manual check: version 13 against the server's latest 14 → an optional update
		fallback.findViewById(R.id.updateBtn).performClick();
		// The update dialog comes after the server replies, so the test polls for an AlertDialog
		// showing the new version's message.
		assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "新版本：购物车体验优化".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())), 10000));
	}
}
