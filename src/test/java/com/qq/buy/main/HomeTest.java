/*
 * Tests MainHomeActivity under Robolectric against the test server that TestSupport supplies,
 * checking what the home shows, what its taps start and what it reports back. Most tests go
 * through home(), which returns only once the favor topics, a floor item and the update check are
 * all in, so each test acts on a fully loaded screen. Tests that must steer the lifecycle, deliver
 * new intents or hold back background work build the activity with an ActivityController instead.
 * Server-side effects are read from server.store, keyed by a signed-in uin or by "visitor:" plus
 * the saved visitkey. The offline banner tests seed "banner.json" in DynamicCache and delete it at
 * their end.
 */
package com.qq.buy.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.qq.buy.R;
import com.qq.buy.TestSupport;
import com.qq.buy.cache.DynamicCache;
import com.qq.buy.category.NewCategoryListActivity;
import com.qq.buy.host.Host;
import com.qq.buy.message.MessageBean;
import com.qq.buy.navigation.NavigationActivity;
import com.qq.buy.pp.cart.PPCartActivity;
import com.qq.buy.pp.search.PPSearchCondition;
import com.qq.buy.pp.search.PPSearchResultActivity;
import com.qq.buy.search.SearchActivity;
import com.qq.buy.snap_up.SnapManager;
import com.qq.buy.util.CartCounter;
import com.qq.buy.v2.goods.V2GoodsDetailActivity;

/** The home screen against the shop server replacement: its blocks, taps, badge, clock, exit and push messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class HomeTest extends TestSupport {

	/** The home as the splash starts it (no extras), with the server's topics and floors in. */
	private static MainHomeActivity home() {
		return home(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class));
	}

	private static MainHomeActivity home(Intent intent) {
		MainHomeActivity home = Host.start(intent);
		// Both texts are needed because the topics and the floor arrive from different server
		// calls. Waiting for issUpdateChecked as well means the update check's answer is already
		// in before the test starts tapping. The 20000 ms limit covers all three loads.
		assertTrue(Host.runUntil(() -> textView(home, "智能手机 4G 双卡") != null && textView(home, "进口坚果礼盒") != null
				&& home.issUpdateChecked(), 20000));
		return home;
	}

	@Test
	public void showsTheServersRecommendedTopicsAndSetsTheServerClock() {
		// Setting the clock to 1 lets the test tell the server's answer apart from the starting
		// value. Any real epoch-seconds time is far above 1000000000, and the second check allows
		// 60 seconds of drift, measured in seconds as currentTimeMillis() / 1000.
		SnapManager.getInstantce().setCurrentTime(1);
		MainHomeActivity home = home();
		// home/favor.xhtml: the four best sellers, in place of the asset's two
		List<String> shown = Host.visibleText(home);
		assertTrue(shown.toString(), shown.containsAll(List.of("智能手机 4G 双卡", "蓝牙耳机", "纯棉圆领短袖T恤", "休闲牛仔裤")));
		assertFalse(shown.contains("纯棉T恤"));
		// snapup/getTime.xhtml
		assertTrue(Host.runUntil(() -> SnapManager.getInstantce().getCurrentTime() > 1000000000L, 10000));
		assertTrue(Math.abs(SnapManager.getInstantce().getCurrentTime() - System.currentTimeMillis() / 1000) < 60);
	}

	@Test
	public void tappingATopicReportsTheClickSavesTheVisitkeyAndOpensTheItem() {
		MainHomeActivity home = home();
		tap(home, "智能手机 4G 双卡");
		Intent detail = next(home);
		assertEquals(V2GoodsDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(PHONE, detail.getStringExtra("itemCode"));
		// the key the server handed out is kept, and the server holds the click under it
		assertTrue(Host.runUntil(() -> !visitkey().isEmpty(), 10000));
		String key = visitkey();
		// Each click is stored as the block name and the item code joined by a colon, in the list
		// kept under that visitor.
		assertEquals(List.of("favor:" + PHONE), clicks(key));
		// the next report sends the kept key
		tap(home, "蓝牙耳机");
		// A second entry under the same key, with the key unchanged afterwards, shows that the
		// second report sent the saved key and was not given a new one.
		assertTrue(Host.runUntil(() -> clicks(key).size() == 2, 10000));
		assertEquals("favor:" + EARPHONE, clicks(key).get(1));
		assertEquals(key, visitkey());
		// the comment strip opens the item's comments
		forgetLastClick();
		home.findViewById(R.id.commentLayout).performClick();
		Intent comments = next(home);
		assertEquals(com.qq.buy.pp.goods.PPGoodsDetailsCommentsActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(PHONE, comments.getStringExtra("itemCode"));
		assertEquals("20002", comments.getStringExtra("sellerUin"));
	}

	private static String visitkey() {
		// The default "" lets callers use isEmpty() as "no key yet".
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.qq.buy.user", Context.MODE_PRIVATE)
				.getString("qqbuy_login_visitkey_d", "");
	}

	private static List<Object> clicks(String visitkey) {
		return server.store.user("visitor:" + visitkey, "clicks", ArrayList::new);
	}

	@Test
	public void cartBadgeShowsTheServersCountOnlyWhenSignedIn() throws Exception {
		// Two server cart lines of 3 and 2 make 5. CartCounter.count is set to the different value
		// 7, so the final check can only pass if the badge shows the server's count. Before
		// sign-in the badge must stay at 0 despite the 7.
		List<JSONObject> cart = server.store.user("10001", "cart", ArrayList::new);
		cart.add(new JSONObject().put("itemCode", PHONE).put("skuId", "1").put("num", 3));
		cart.add(new JSONObject().put("itemCode", EARPHONE).put("skuId", "1").put("num", 2));
		CartCounter.count = 7;
		ActivityController<MainHomeActivity> c = Robolectric
				.buildActivity(MainHomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class))
				.setup();
		View badge = c.get().findViewById(R.id.counter);
		assertEquals(0, (int) ReflectionHelpers.getField(badge, "count"));

		signIn("10001");
		// pause().resume() runs the activity's resume path again after sign-in, and that is where
		// the badge picks up the server's total.
		c.pause().resume();
		assertTrue(Host.runUntil(() -> (int) ReflectionHelpers.getField(badge, "count") == 5, 10000));
	}

	@Test
	public void bannerTileFloorSearchBoxAndTabsOpenTheirScreens() {
		MainHomeActivity home = home();
		// a banner: the first of template banner_android (three, after the asset's two), "search?keyword=T恤"
		ViewPager pager = pager(home.findViewById(R.id.qgallery));
		assertTrue(Host.runUntil(() -> textView(home, "冬季专场") != null && pager.getAdapter().getCount() == 3, 10000));
		pager.setCurrentItem(0);
		tap(pager);
		// The condition never holds, so this simply runs the main looper for 500 ms, letting the
		// pager's tap handling finish before next() is read.
		Host.runUntil(() -> false, 500);
		Intent search = next(home);
		assertEquals(PPSearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("T恤", ((PPSearchCondition) search.getSerializableExtra("pp_search_condition")).getKeyword());
		// a tile of template moreTopic_android_v2: "topic?topicId=1.100200"
		tap(home, "冬季专场");
		Intent topic = next(home);
		assertEquals(NavigationActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("1.100200", topic.getStringExtra("topic_id"));
		// a floor item of home/martc.xhtml
		tap(home, "进口坚果礼盒");
		Intent item = next(home);
		assertEquals(V2GoodsDetailActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("CE9982A69BB5481E079852075598D7A8", item.getStringExtra("itemCode"));
		// the search box
		home.findViewById(R.id.searchText).performClick();
		assertEquals(SearchActivity.class.getName(), next(home).getComponent().getClassName());
		// the bottom tabs; home's own tab stays
		int[] tabs = { R.id.bottomBarHomeBtn, R.id.bottomBarCategoryBtn, R.id.bottomBarCartBtn, R.id.bottomBarMyBtn };
		// A null entry means no screen is expected. The home tab's click must start nothing, and
		// the comparison below maps a null intent to null.
		Class<?>[] screens = { null, NewCategoryListActivity.class, PPCartActivity.class, MainMyActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			Intent tab = next(home);
			assertEquals(screens[i] == null ? null : screens[i].getName(), tab == null ? null : tab.getComponent().getClassName());
		}
	}

	@Test
	public void backAsksThenExits() {
		MainHomeActivity home = home();
		home.onBackPressed();
		AlertDialog ask = dialog(home.getString(R.string.qgo_exitMsg));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Looping for 300 ms gives any delayed finish a chance to happen before the check that the
		// home is still open.
		Host.runUntil(() -> false, 300);
		assertFalse(home.isFinishing());

		home.onBackPressed();
		dialog(home.getString(R.string.qgo_exitMsg)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(home::isFinishing, 5000));
	}

	/** A short tap on the banner pager, which its gesture listener takes as a single tap. */
	private static void tap(ViewPager pager) {
		// Both events share the down time t and the point (10, 10), so there is no movement, and
		// they are 50 ms apart.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The shown dialog with this message. */
	private static AlertDialog dialog(String message) {
		// If no dialog matches, the failure message lists every shown dialog's class, whether it
		// is showing, and the message of each AlertDialog.
		AlertDialog found = shownAlert(message);
		if (found != null) {
			return found;
		}
		StringBuilder all = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			all.append(d.getClass().getSimpleName()).append(d.isShowing()).append(':')
					.append(d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : "").append(", ");
		}
		throw new AssertionError("no dialog shows " + message + " in " + all);
	}

	@Test
	public void pushMessagesAreShownOrFollowedAndReported() {
		// a message with a dialog and no target: shown as an alert, reported as not followed
		ActivityController<MainHomeActivity> c = Robolectric.buildActivity(MainHomeActivity.class, message(501, true, "", ""))
				.setup();
		MainHomeActivity home = c.get();
		// With a message extra the favor texts are not awaited. Only the update check is, since it
		// runs alongside the message handling.
		assertTrue(Host.runUntil(home::issUpdateChecked, 20000));
		dialog("冬季大促");
		assertTrue(Host.runUntil(() -> reports(501).size() == 1, 10000));
		// A message shown only as a dialog with an empty target is reported with isJump false.
		assertFalse(((JSONObject) reports(501).get(0)).optBoolean("isJump"));

		// without a dialog, code "1" opens the topic at once (CommonClickEventUtil)
		c.newIntent(message(502, false, "1", "topicId=1.100200"));
		Host.runUntil(() -> false, 300);
		Intent topic = next(home);
		assertEquals(NavigationActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals("1.100200", topic.getStringExtra("topic_id"));
		assertTrue(Host.runUntil(() -> reports(502).size() == 1, 10000));
		assertTrue(((JSONObject) reports(502).get(0)).optBoolean("isJump"));

		// with a dialog, a "jump:" target asks first and then goes through CommonJumpUtils
		c.newIntent(message(503, true, "jump:topic", "topicId=1.100201"));
		Host.runUntil(() -> false, 300);
		// Nothing starts before the positive button is pressed, so the jump waits for the user's
		// answer.
		assertNull(next(home));
		dialog("冬季大促").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.runUntil(() -> false, 300);
		topic = next(home);
		assertNotNull(topic);
		assertEquals("1.100201", topic.getStringExtra("topic_id"));
	}

	private static Intent message(int id, boolean dialog, String target, String params) {
		MessageBean m = new MessageBean();
		m.setId(id);
		m.setType(1);
		m.setTitle("通知");
		m.setContent("冬季大促");
		m.setNeedShowDialog(dialog);
		m.setToActivityClsName(target);
		m.setActivityParams(params);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class);
		// The activity reads the message from this extra key, and FLAG_ACTIVITY_CLEAR_TOP matches
		// how such intents reach an existing home.
		intent.putExtra("_message_service_data_intent_key", m);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Test
	public void cachedBannersAreFilteredForThisVersionAndChannel() {
		// version 1.3.0 → 130, no channel → 0; offline, so only the cached banners show
		setOnline(false);
		// Traced for version 130 and channel 0: a lists 130 and is kept; b is "0,-130", meaning
		// every version except 130, and is dropped; c is "0" and is kept; d is in version and has
		// channel "0,-5", which excludes only channel 5, so it is kept. That gives 3 pages.
		new DynamicCache().add("banner.json", "{\"errCode\":0,\"data\":{\"moduleList\":["
				+ "{\"version\":\"130\",\"channel\":\"0\",\"imageUrl\":\"a\"},"
				+ "{\"version\":\"0,-130\",\"channel\":\"0\",\"imageUrl\":\"b\"},"
				+ "{\"version\":\"0\",\"channel\":\"0\",\"imageUrl\":\"c\"},"
				+ "{\"version\":\"130\",\"channel\":\"0,-5\",\"imageUrl\":\"d\"}]}}");
		MainHomeActivity home = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class));
		assertEquals(3, pager(home.findViewById(R.id.qgallery)).getAdapter().getCount());
		// Deleting the entry keeps later tests from loading these banners. It only runs if the
		// assertion above passed.
		new DynamicCache().delete("banner.json");
	}

	/** With no banner for this version the pager shows its default picture, and a tap on it opens nothing. */
	@Test
	public void tapOnTheDefaultBannerOpensNothing() {
		setOnline(false);
		// Version 999 never matches 130, so no banner survives the filter and the pager falls back
		// to its default picture.
		new DynamicCache().add("banner.json", "{\"errCode\":0,\"data\":{\"moduleList\":["
				+ "{\"version\":\"999\",\"channel\":\"0\",\"imageUrl\":\"a\",\"jump\":\"search?keyword=a\"}]}}");
		MainHomeActivity home = Host.start(new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class));
		tap(pager(home.findViewById(R.id.qgallery)));
		Host.runUntil(() -> false, 500);
		assertNull(next(home));
		new DynamicCache().delete("banner.json");
	}

	/** Leaving the home before its update check ends drops the check: no notice opens on the closed screen. */
	@Test
	public void updateNoticeIsDroppedWhenTheHomeCloses() {
		// the home's background work waits until the home has closed
		List<Runnable> held = new ArrayList<Runnable>();
		// Each AsyncTask's work is put into the held list instead of running, so the update check
		// cannot finish while the home is open.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<MainHomeActivity> c = Robolectric.buildActivity(MainHomeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainHomeActivity.class)).setup();
		c.pause().stop().destroy();
		// The held work runs only after destroy, and idling the main looper then delivers its
		// results, so any notice would try to open on the closed screen.
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.findViewById(R.id.download_new_app_btn) != null));
	}

	@Test
	public void bannerRulesKeepWhatTargetsThisVersionAndChannel() throws Exception {
		// The constructor takes this app's version (130) and channel (7). Traced: "all" has no
		// rules and is kept; "mine" lists 130 and channel 7 and is kept; "other version" lists
		// only 12; "not my version" and "not my channel" exclude 130 and 7; a blank version
		// matches nothing; " 130" with a leading space does not match 130. So only two names
		// remain.
		com.qq.buy.main.po.MainBannerJsonResult r = new com.qq.buy.main.po.MainBannerJsonResult(130, 7);
		r.setJsonObj(new JSONObject("{\"errCode\":0,\"data\":{\"moduleList\":["
				+ "{\"bannerName\":\"all\"},"
				+ "{\"bannerName\":\"mine\",\"version\":\"12,130\",\"channel\":\"7\"},"
				+ "{\"bannerName\":\"other version\",\"version\":\"12\"},"
				+ "{\"bannerName\":\"not my version\",\"version\":\"0,-130\"},"
				+ "{\"bannerName\":\"not my channel\",\"channel\":\"0,-7\"},"
				+ "{\"bannerName\":\"blank\",\"version\":\"\"},"
				+ "{\"bannerName\":\"spaced\",\"version\":\" 130\"}]}}"));
		assertTrue(r.parseJsonObj());
		List<String> names = new ArrayList<String>();
		for (com.qq.buy.main.po.MainBannerJsonResult.MainBanner b : r.bannerList) {
			names.add(b.bannerName);
		}
		assertEquals(List.of("all", "mine"), names);
	}
}
